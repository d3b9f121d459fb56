/*
 * Robolectric tests that drive the login, password change, settings, close and browser screens by
 * clicking their buttons, then check the toast, the started intent, the finishing state or the
 * loaded URL. Before each test the static ApplicationImpl.mHttpClient is swapped for a client
 * whose post only records the URL. A validation test can then assert that the screen refused the
 * input before any request. Because the field is shared with later tests, the saved client is put
 * back after each test.
 */
package tv.quavetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The login, settings, password change, close and browser screens, on the jobs that need no
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** URLs posted through ApplicationImpl.mHttpClient; the client sends nothing. */
	private final List<String> mPosted = new ArrayList<String>();
	/**
	 * Holds the client that was in the static field so that tearDown can restore it for the tests
	 * that run afterwards.
	 */
	private AsyncHttpClient mRealClient;

	@Before
	public void setUp() {
		// The list is static and outlives each test, so it is emptied here. The close test then
		// sees only the activities it builds.
		ApplicationImpl.activityList.clear();
		mRealClient = ApplicationImpl.mHttpClient;
		ApplicationImpl.mHttpClient = new AsyncHttpClient() {
			@Override
			public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
				mPosted.add(url);
				// With no handle returned and the handler never called, no answer reaches the
				// screen.
				return null;
			}
		};
	}

	@After
	public void tearDown() {
		ApplicationImpl.mHttpClient = mRealClient;
	}

	@Test
	public void loginRefusesBadEmailWithoutRequest() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_email)).setText("user.example.com");
		((EditText) activity.findViewById(R.id.et_password)).setText("secret12");
		activity.findViewById(R.id.btn_send).performClick();
		// Runs any work the click posted to the main looper, so the latest toast is in place
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.login_email_toast), ShadowToast.getTextOfLatestToast());
		// An empty list shows that the check refused the input before anything was posted.
		assertTrue(mPosted.isEmpty());
	}

	@Test
	public void passwordChangeRefusesNewPasswordBreakingRule() {
		PasswordChangeActivity activity = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_password)).setText("oldpass12");
		// letters only: one kind of character where the rule asks for two
		((EditText) activity.findViewById(R.id.et_new_password)).setText("abcdefgh");
		((EditText) activity.findViewById(R.id.et_confirm_password)).setText("abcdefgh");
		activity.findViewById(R.id.btn_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.password_rule_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(mPosted.isEmpty());
	}

	@Test
	public void settingEntryOpensTermsOfItsType() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		activity.findViewById(R.id.setting_paid_terms).performClick();

		// getNextStartedActivity removes the intent from the shadow's queue, so a second call
		// would not return it again.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), started.getComponent().getClassName());
		// The terms screen is built from that very intent. The title checked next therefore comes
		// from what the setting screen put into it.
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, started).setup().get();
		assertEquals(activity.getString(R.string.setting_paid_terms),
				((TextView) terms.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void closeButtonFinishesEveryTrackedActivity() {
		// Built first and never finished here, so only the close click can make it finish.
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CloseActivity close = Robolectric.buildActivity(CloseActivity.class).setup().get();
		close.findViewById(R.id.btn_close).performClick();

		assertTrue(setting.isFinishing());
		assertTrue(close.isFinishing());
	}

	@Test
	public void browserLoadsItsUrl() {
		// The assert below fails unless BrowserActivity reads this "URL" extra.
		Intent intent = new Intent().putExtra("URL", "https://www.example.com/page");
		BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();

		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// Robolectric's WebView shadow records the URL of the last loadUrl call; no page is
		// fetched.
		assertEquals("https://www.example.com/page", shadowOf(webView).getLastLoadedUrl());
	}
}
