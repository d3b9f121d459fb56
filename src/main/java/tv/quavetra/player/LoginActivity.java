package tv.quavetra.player;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import tv.quavetra.player.common.Regex;
import tv.quavetra.player.data.UserData;

/**
 * Login screen opened by HomeActivity with LOGIN_RESPONSE. A successful login stores the user
 * in ApplicationImpl.mUserData and returns RESULT_OK, so the home screen relabels its button.
 */
public class LoginActivity extends BaseActivity {
	EditText mEmail;
	EditText mPassword;
	Button mBtnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		setCapturedBackground();
		setBackButton();

		mEmail = (EditText) findViewById(R.id.et_email);
		mPassword = (EditText) findViewById(R.id.et_password);
		mBtnLogin = (Button) findViewById(R.id.btn_send);
		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = mEmail.getText().toString().trim();
				String password = mPassword.getText().toString();
				// Both fields are checked here, so a refused entry sends no request.
				if (!Regex.isEmail(email)) {
					ApplicationImpl.showToast(R.string.login_email_toast);
					return;
				}
				if (password.isEmpty()) {
					ApplicationImpl.showToast(R.string.login_password_toast);
					return;
				}
				httpUserLogin(email, password);
			}
		});
	}

	/**
	 * Sends the device fields as LogoActivity does for playerInit. On SUCCESS, DATA.USER holds the
	 * same keys as playerInit's USER.
	 */
	final void httpUserLogin(String email, String password) {
		RequestParams params = new RequestParams();
		params.put("user_id", email);
		params.put("password", password);
		params.put("model", Build.MODEL);
		params.put("os", "android");
		params.put("language", Locale.getDefault().getLanguage());
		params.put("app_idx", ApplicationImpl.APP_IDX);

		ApplicationImpl.mHttpClient.post(ApplicationImpl.SERVER + "/playerUserLogin.action", params, new AsyncHttpResponseHandler() {
			ProgressDialog mDialog;

			@Override
			public void onStart() {
				mDialog = new ProgressDialog(LoginActivity.this);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				mDialog.show();
				// The content is set after show(), which builds the dialog's default content.
				mDialog.setContentView(R.layout.custom_progressdialog);
			}

			@Override
			public void onFinish() {
				mDialog.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				ApplicationImpl.showToast(R.string.logo_fail_network);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String text = new String(response);
				Gson gson = new Gson();
				Map result = gson.fromJson(text, HashMap.class);

				// A body that does not parse is reported like a network failure.
				if (result == null) {
					ApplicationImpl.showToast(R.string.logo_fail_network);
					return;
				}

				String code = (String) result.get("CODE");
				if ("SUCCESS".equals(code)) {
					Map userMap = (Map) ((Map) result.get("DATA")).get("USER");
					String userIdx = (String) userMap.get("USER_IDX");
					String userId = (String) userMap.get("USER_ID");
					String userName = (String) userMap.get("USER_NAME");
					String userEmail = (String) userMap.get("USER_EMAIL");
					String profileImage = (String) userMap.get("PHOTO_URL");
					ApplicationImpl.mUserData = new UserData(userIdx, userId, userName, userEmail, profileImage);
					setResult(RESULT_OK);
					finish();
				} else if ("ERROR".equals(code)) {
					ApplicationImpl.showToast((String) result.get("MESSAGE"));
				}
			}
		});
	}

}
