/*
 * Drives the app's real activities under Robolectric: each test builds screens with open, fills
 * fields, clicks, then waits for a toast, list rows or the finishing state, because server answers
 * arrive asynchronously. Server-side state is arranged through StandInServer's static calls
 * (registered codes, purchases, a one-off answer). EMAIL, PASSWORD, logIn and waitUntil are
 * inherited. Results that a started activity returns are handed to its caller with receiveResult.
 */
package tv.quavetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Notices, login and logout, password change, code entry, purchase history and refund, each
 * through the app's own screens against the stand-in server.
 */
public class AccountTest extends ServerTestCase {

	/**
	 * The server's refusal message for a bad login; toasts are compared with it word for word.
	 */
	private static final String LOGIN_REFUSED = "The e-mail address or the password is not correct.";

	@Test
	public void noticeListOpensNoticeDetail() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_notice).performClick();
		// The click records the intent; building the next screen from it keeps its extras.
		NoticeActivity notices = open(NoticeActivity.class, shadowOf(setting).getNextStartedActivity());
		final ListView list = (ListView) notices.findViewById(R.id.notice_list);
		// Rows exist only after the notice list answer arrives, so the test waits for all four.
		waitUntil(() -> list.getChildCount() == 4);
		assertEquals("Night two stream times", rowTitle(list, 0));
		assertEquals("Welcome", rowTitle(list, 2));
		// a date not in the server's pattern shows no date, on the list and in the detail
		assertEquals("Service hours", rowTitle(list, 3));
		assertEquals("", ((TextView) list.getChildAt(3).findViewById(R.id.date)).getText().toString());
		// Row 3 is the notice whose date does not parse; its detail must show an empty date as
		// well.
		list.performItemClick(list.getChildAt(3), 3, 0);
		NoticeViewActivity undated = open(NoticeViewActivity.class, shadowOf(notices).getNextStartedActivity());
		waitUntil(() -> text(undated, R.id.notice_title).length() > 0);
		assertEquals("", text(undated, R.id.notice_date));

		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent next = shadowOf(notices).getNextStartedActivity();
		assertEquals(NoticeViewActivity.class.getName(), next.getComponent().getClassName());
		NoticeViewActivity view = open(NoticeViewActivity.class, next);
		final TextView title = (TextView) view.findViewById(R.id.notice_title);
		waitUntil(() -> title.getText().length() > 0);
		assertEquals("Refunds for unused tickets", title.getText().toString());
		assertTrue(text(view, R.id.notice_content).startsWith("A ticket that has not been watched"));
	}

	@Test
	public void loginFromHomeThenLogoutFromProfile() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ShadowActivity shadowHome = shadowOf(home);
		home.findViewById(R.id.btn_login).performClick();
		// HomeActivity starts the login for a result, so the intent is read from the for-result
		// queue.
		ShadowActivity.IntentForResult toLogin = shadowHome.getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
		LoginActivity login = open(LoginActivity.class, toLogin.intent);

		// a wrong password: the server's message, still logged out
		fill(login, R.id.et_email, EMAIL);
		// "wrong-pass1" passes the local checks, so the refusal toast comes from the server's
		// ERROR message.
		fill(login, R.id.et_password, "wrong-pass1");
		assertEquals(LOGIN_REFUSED, clickForToast(login.findViewById(R.id.btn_send)));
		assertNull(ApplicationImpl.mUserData);
		assertFalse(login.isFinishing());

		fill(login, R.id.et_password, PASSWORD);
		login.findViewById(R.id.btn_send).performClick();
		// finish runs inside the asynchronous success callback, hence the wait.
		waitUntil(login::isFinishing);
		assertEquals("Mina Park", ApplicationImpl.mUserData.getName());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Returning the result by hand lets HomeActivity relabel its button with the user's name.
		shadowHome.receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("Mina Park", text(home, R.id.btn_login));

		// logged in, the same button opens the profile, whose logout ends the session
		List<Cookie> session = ApplicationImpl.mCookieStore.getCookies();
		// The session cookies are kept to be put back after logout.
		assertFalse(session.isEmpty());
		home.findViewById(R.id.btn_login).performClick();
		ShadowActivity.IntentForResult toProfile = shadowHome.getNextStartedActivityForResult();
		assertEquals(ProfileActivity.class.getName(), toProfile.intent.getComponent().getClassName());
		ProfileActivity profile = open(ProfileActivity.class, toProfile.intent);
		assertEquals(home.getString(R.string.toast_logout), clickForToast(profile.findViewById(R.id.btn_logout)));
		waitUntil(profile::isFinishing);
		assertNull(ApplicationImpl.mUserData);
		// Logout clears the user and every cookie on the client side.
		assertTrue(ApplicationImpl.mCookieStore.getCookies().isEmpty());
		shadowHome.receiveResult(toProfile.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		assertEquals(home.getString(R.string.btn_login), text(home, R.id.btn_login));

		// the server has ended that session too: its old cookie no longer counts as logged in
		for (Cookie c : session) {
			// Putting the old cookies back proves the refusal below comes from the server, not
			// from a missing cookie.
			ApplicationImpl.mCookieStore.addCookie(c);
		}
		PasswordChangeActivity change = open(PasswordChangeActivity.class, null);
		// "harbor2025!" must pass Regex.isPassword and match its confirmation, or a local toast
		// would come first and no request would be sent.
		fillPasswords(change, PASSWORD, "harbor2025!");
		assertEquals("Please log in first.", clickForToast(change.findViewById(R.id.btn_send)));
	}

	@Test
	public void passwordChangeNeedsCurrentPasswordAndTakesNewOne() throws Exception {
		logIn(EMAIL, PASSWORD);
		ProfileActivity profile = open(ProfileActivity.class, null);
		profile.findViewById(R.id.profile_change_password).performClick();
		PasswordChangeActivity change = open(PasswordChangeActivity.class, shadowOf(profile).getNextStartedActivity());

		fillPasswords(change, "not-my-pass1", "harbor2025!");
		// A wrong current password passes the local checks and is refused by the server; the
		// screen stays open.
		assertEquals("The current password is not correct.", clickForToast(change.findViewById(R.id.btn_send)));
		assertFalse(change.isFinishing());

		// Only the current password changes; the new password and confirmation fields keep their
		// values from fillPasswords.
		fill(change, R.id.et_password, PASSWORD);
		assertEquals(change.getString(R.string.password_change_ok), clickForToast(change.findViewById(R.id.btn_send)));
		assertTrue(change.isFinishing());
		// A successful change keeps the user logged in.
		assertNotNull(ApplicationImpl.mUserData);

		// a new login: the old password is refused, the new one is taken
		ApplicationImpl.mUserData = null;
		LoginActivity login = open(LoginActivity.class, null);
		fill(login, R.id.et_email, EMAIL);
		fill(login, R.id.et_password, PASSWORD);
		assertEquals(LOGIN_REFUSED, clickForToast(login.findViewById(R.id.btn_send)));
		assertNull(ApplicationImpl.mUserData);
		fill(login, R.id.et_password, "harbor2025!");
		login.findViewById(R.id.btn_send).performClick();
		waitUntil(login::isFinishing);
		assertEquals(EMAIL, ApplicationImpl.mUserData.getEmail());
	}

	@Test
	public void codeEntryFromMarketRefusesUntilCodeIsRegistered() throws Exception {
		// logged out, the server refuses with its message
		CodeAuthenticationActivity loggedOut = open(CodeAuthenticationActivity.class, null);
		// The two fields together make the code that is registered below as "QV1234".
		fill(loggedOut, R.id.et_orderid, "QV");
		fill(loggedOut, R.id.et_digit, "1234");
		assertEquals("Please log in first.", clickForToast(loggedOut.findViewById(R.id.btn_send)));

		logIn(EMAIL, PASSWORD);
		// CONCERT_IDX "11" must reach MarketActivity through the buy button.
		Intent concert = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("CONCERT_IDX", "11");
		MainActivity main = open(MainActivity.class, concert);
		final View buy = main.findViewById(R.id.btn_fab);
		// The buy button appears only once the concert answer has loaded.
		waitUntil(() -> buy.getVisibility() == View.VISIBLE);
		buy.performClick();
		Intent toMarket = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("11", toMarket.getStringExtra("CONCERT_IDX"));
		MarketActivity market = open(MarketActivity.class, toMarket);
		market.findViewById(R.id.btn_qr).performClick();
		ShadowActivity.IntentForResult toCode = shadowOf(market).getNextStartedActivityForResult();
		assertEquals(CodeAuthenticationActivity.class.getName(), toCode.intent.getComponent().getClassName());

		CodeAuthenticationActivity code = open(CodeAuthenticationActivity.class, toCode.intent);
		fill(code, R.id.et_orderid, "QV");
		fill(code, R.id.et_digit, "1234");
		assertTrue(code.findViewById(R.id.btn_send).isEnabled());
		// Logged in, an unregistered code gives the first failure toast and keeps the screen open.
		assertEquals(code.getString(R.string.codeauth_fail_toast1), clickForToast(code.findViewById(R.id.btn_send)));
		assertFalse(code.isFinishing());

		StandInServer.registerCode("QV1234");
		assertEquals(code.getString(R.string.codeauth_success), clickForToast(code.findViewById(R.id.btn_send)));
		assertTrue(code.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
		// RESULT_OK handed back makes the market finish and broadcast ACTION_REFRESH_VIEW.
		shadowOf(market).receiveResult(toCode.intent, Activity.RESULT_OK, null);
		assertTrue(market.isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> ApplicationImpl.ACTION_REFRESH_VIEW.equals(i.getAction())));

		// the same code a second time: already used
		CodeAuthenticationActivity again = open(CodeAuthenticationActivity.class, toCode.intent);
		fill(again, R.id.et_orderid, "QV");
		fill(again, R.id.et_digit, "1234");
		// A code already used gives the second failure toast, not the first.
		assertEquals(code.getString(R.string.codeauth_fail_toast2), clickForToast(again.findViewById(R.id.btn_send)));
	}

	@Test
	public void purchaseHistoryListsPurchaseAndRefundIsTakenOnce() throws Exception {
		logIn(EMAIL, PASSWORD);
		ProfileActivity profile = open(ProfileActivity.class, null);

		// nothing bought: the history stays empty
		final Dialog before = ShadowDialog.getLatestDialog();
		profile.findViewById(R.id.profile_purchase_history).performClick();
		Intent toHistory = shadowOf(profile).getNextStartedActivity();
		PurchaseHistoryActivity empty = open(PurchaseHistoryActivity.class, toHistory);
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		// R.id.notice_list is the list id this screen uses too.
		assertEquals(0, ((ListView) empty.findViewById(R.id.notice_list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());

		Map<String, String> purchase = new HashMap<String, String>();
		purchase.put("CONKET_ID", "CK-1001");
		purchase.put("CONKET_TYPE", "2");
		purchase.put("PRODUCT_NAME", "Harbor Lights night one");
		purchase.put("MARKET", "1");
		purchase.put("CONTENT", "Live stream ticket");
		purchase.put("PRICE", "9.90");
		// The purchase is added after the empty check, so only the reopened screen lists it.
		StandInServer.registerPurchase(EMAIL, purchase);
		// Opening again from the same intent sends a new history request.
		PurchaseHistoryActivity history = open(PurchaseHistoryActivity.class, toHistory);
		final ListView list = (ListView) history.findViewById(R.id.notice_list);
		waitUntil(() -> list.getChildCount() == 1);
		assertEquals("Harbor Lights night one", rowTitle(list, 0));

		list.getChildAt(0).performClick();
		Intent toRefund = shadowOf(history).getNextStartedActivity();
		// The row's CONKET_ID travels to the refund screen as an extra.
		assertEquals("CK-1001", toRefund.getStringExtra("CONKET_ID"));
		RefundActivity refund = refundScreen(toRefund);
		// Only the next answer is replaced; a body that is not JSON gives the network toast and
		// the screen stays open.
		StandInServer.answerNextWith("<html><body>Service unavailable</body></html>");
		assertEquals(refund.getString(R.string.logo_fail_network), clickForToast(refund.findViewById(R.id.btn_send)));
		assertFalse(refund.isFinishing());
		// The retry gets the normal answer and the refund is accepted.
		assertEquals(refund.getString(R.string.refund_request_ok), clickForToast(refund.findViewById(R.id.btn_send)));
		assertTrue(refund.isFinishing());

		RefundActivity second = refundScreen(toRefund);
		// A second refund for the same purchase is refused as already in progress.
		assertEquals(second.getString(R.string.refund_already_processing), clickForToast(second.findViewById(R.id.btn_send)));
		assertFalse(second.isFinishing());
	}

	/** The refund screen with the agreement ticked and the order id and reason filled. */
	private static RefundActivity refundScreen(Intent intent) {
		RefundActivity refund = open(RefundActivity.class, intent);
		assertEquals("Harbor Lights night one", text(refund, R.id.tv_product));
		refund.findViewById(R.id.cb_agree_online).performClick();
		fill(refund, R.id.et_orderid, "GPA.1234-5678");
		fill(refund, R.id.et_reason, "Bought twice by mistake.");
		return refund;
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// With no intent, Robolectric builds the activity with a default one.
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
		// setup runs the activity through create, start and resume, so its views and first
		// requests exist.
		return controller.setup().get();
	}

	private static void fill(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	private static void fillPasswords(PasswordChangeActivity change, String current, String next) {
		fill(change, R.id.et_password, current);
		fill(change, R.id.et_new_password, next);
		fill(change, R.id.et_confirm_password, next);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String rowTitle(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
	}

	/** Clicks and waits for the next toast; returns its text. */
	private static String clickForToast(View view) throws InterruptedException {
		// Counting before the click keeps an earlier toast from being taken as this click's
		// answer.
		final int shown = ShadowToast.shownToastCount();
		view.performClick();
		waitUntil(() -> ShadowToast.shownToastCount() > shown);
		// The newest toast is returned, so any later toast would replace it.
		return ShadowToast.getTextOfLatestToast();
	}
}
