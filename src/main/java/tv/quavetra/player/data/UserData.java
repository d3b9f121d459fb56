package tv.quavetra.player.data;

/**
 * The logged-in user, as the start-up request returns it (USER_IDX, USER_ID, USER_NAME,
 * USER_EMAIL, PHOTO_URL).
 */
public class UserData {

	private String userIdx;
	private String userId;
	private String userName;
	private String userEmail;
	private String profileImage;

	public UserData(String userIdx, String userId, String userName, String userEmail, String profileImage) {
		this.userIdx = userIdx;
		this.userId = userId;
		this.userName = userName;
		this.userEmail = userEmail;
		this.profileImage = profileImage;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return userName;
	}

	public String getEmail() {
		return userEmail;
	}
}
