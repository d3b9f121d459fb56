/*
 * Takes the current password and a new one typed twice, checks the new one locally with
 * Regex.isPassword and against its confirmation, and only then posts both to
 * playerUserPasswordChange.action. The answer's LOGIN value goes to
 * ApplicationImpl.revalidateLogin before CODE is read. SUCCESS shows a toast and closes the
 * screen, ERROR shows the server's MESSAGE and keeps it open, and a network failure shows the
 * network toast. The current password is not checked locally; the server decides whether it is
 * right.
 */
package tv.quavetra.player;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import tv.quavetra.player.common.Regex;

/**
 * Password change, opened from ProfileActivity: current password, new password and its
 * confirmation.
 */
public class PasswordChangeActivity extends BaseActivity {
	EditText mPassword;
	EditText mNewPassword;
	EditText mConfirmPassword;
	Button mBtnChange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_change);

		setCapturedBackground();
		setBackButton();

		mPassword = (EditText) findViewById(R.id.et_password);
		mNewPassword = (EditText) findViewById(R.id.et_new_password);
		mConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
		mBtnChange = (Button) findViewById(R.id.btn_send);
		mBtnChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passwords are taken as typed, without trim, unlike the e-mail on the login
				// screen.
				String password = mPassword.getText().toString();
				String newPassword = mNewPassword.getText().toString();
				// 비밀번호 : 8자~12자/영문/숫자/특수문자 중 2가지 조합
				if (!Regex.isPassword(newPassword)) {
					ApplicationImpl.showToast(R.string.password_rule_toast);
					return;
				}
				// The comparison is exact, so any difference in case or spacing counts as a
				// mismatch and no request is sent.
				if (!newPassword.equals(mConfirmPassword.getText().toString())) {
					ApplicationImpl.showToast(R.string.password_mismatch_toast);
					return;
				}
				httpPasswordChange(password, newPassword);
			}
		});
	}

	/**
	 * No user id is sent: the server takes the account from the logged-in session, and without one
	 * it answers ERROR with its own message.
	 */
	final void httpPasswordChange(String password, String newPassword) {
		RequestParams params = new RequestParams();
		params.put("password", password);
		params.put("new_password", newPassword);
		params.put("app_idx", ApplicationImpl.APP_IDX);

		ApplicationImpl.mHttpClient.post(ApplicationImpl.SERVER + "/playerUserPasswordChange.action", params, new AsyncHttpResponseHandler() {
			ProgressDialog mDialog;

			@Override
			public void onStart() {
				mDialog = new ProgressDialog(PasswordChangeActivity.this);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				mDialog.show();
				// The content is set after show(), which builds the dialog's default content.
				mDialog.setContentView(R.layout.custom_progressdialog);
			}

			@Override
			public void onFinish() {
				// The library calls onFinish after success and failure alike, so the dialog closes
				// in both cases.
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

				// Gson gives null for an empty body; then nothing is shown and the screen stays
				// open.
				if (result != null) {
					// LOGIN "false" forces a logout, which also finishes this screen.
					String login = (String) result.get("LOGIN");
					((ApplicationImpl) getApplication()).revalidateLogin(login);

					// A CODE other than SUCCESS or ERROR shows nothing.
					String code = (String) result.get("CODE");
					if ("SUCCESS".equals(code)) {
						ApplicationImpl.showToast(R.string.password_change_ok);
						// The logged-in user is left as it is; the change does not log out.
						finish();
					} else if ("ERROR".equals(code)) {
						ApplicationImpl.showToast((String) result.get("MESSAGE"));
					}
				}
			}
		});
	}

}
