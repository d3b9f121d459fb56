package tv.quavetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.StandInServer;

/**
 * Base of the tests that run the app against the stand-in server: a fresh server state and no
 * user before each test, and a wait that runs the main looper while the answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

	static final String EMAIL = "mina.park@mail.example";
	static final String PASSWORD = "harbor2024";

	@Before
	public void resetServerAndApp() throws Exception {
		StandInServer.start();
		StandInServer.reset();
		ApplicationImpl.mUserData = null;
		ApplicationImpl.activityList.clear();
		MainActivity.mCardList.clear();
	}

	/** Runs the main looper until the condition holds, at most 20 seconds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		boolean met = condition.getAsBoolean();
		while (!met && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
			met = condition.getAsBoolean();
		}
		assertTrue("condition not met within 20 s", met);
	}

	/** Once earlier requests are done, runs the action and waits until a request that it sent is answered and handled. */
	static void answered(Runnable action) throws InterruptedException {
		ThreadPoolExecutor requests = (ThreadPoolExecutor) ApplicationImpl.mHttpClient.getThreadPool();
		waitUntil(() -> requests.getActiveCount() == 0);
		long done = requests.getCompletedTaskCount();
		action.run();
		waitUntil(() -> requests.getCompletedTaskCount() > done);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in through the app's own login screen. */
	static LoginActivity logIn(String email, String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_email)).setText(email);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_send).performClick();
		waitUntil(() -> login.isFinishing() || ApplicationImpl.mUserData != null);
		return login;
	}

	/** Opens a concert and presses play on one of its cards; returns the LiveActivity intent it starts. */
	static Intent pressPlay(String concertIdx, String contentIdx) throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("CONCERT_IDX", concertIdx)).setup().get();
		waitUntil(() -> !MainActivity.mCardList.isEmpty());
		int position = 0;
		while (!contentIdx.equals(MainActivity.mCardList.get(position).getContentIdx())) {
			position++;
		}
		ListView cards = main.findViewById(R.id.list_view);
		// the list's header comes first
		cards.getAdapter().getView(position + 1, null, cards).findViewById(R.id.type_b_play).performClick();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** The player's video surface comes up (or goes away), as Android reports it to the holder's callbacks. */
	static void bringUpSurface(LiveActivity live) {
		ShadowSurfaceView.FakeSurfaceHolder holder = surface(live);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	static void takeDownSurface(LiveActivity live) {
		ShadowSurfaceView.FakeSurfaceHolder holder = surface(live);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	private static ShadowSurfaceView.FakeSurfaceHolder surface(LiveActivity live) {
		return shadowOf((SurfaceView) live.findViewById(R.id.liveSurfaceView)).getFakeSurfaceHolder();
	}
}
