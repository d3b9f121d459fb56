package tv.quavetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Push: the token registered at start-up, and the notification broadcast.
 */
public class PushTest extends ServerTestCase {

	@Test
	public void startRegistersPushTokenOnlyForLoggedInUser() throws Exception {
		// logged out: the bind reaches the receiver, which sends no token
		startApp();
		logIn(EMAIL, PASSWORD);
		assertNull(StandInServer.tokenOf(EMAIL));
		// a token sent without a session would have been refused with a toast
		assertNull(ShadowToast.getTextOfLatestToast());

		String channelId = startApp();
		waitUntil(() -> StandInServer.tokenOf(EMAIL) != null);
		assertEquals(channelId, StandInServer.tokenOf(EMAIL));
	}

	@Test
	public void notificationOpensLogoOnlyWhenAppIsNotInFront() {
		Application app = RuntimeEnvironment.getApplication();
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(process));
		sendNotification(app);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LogoActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		sendNotification(app);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Starts the splash screen and returns the channel id of the bind it led to. */
	private static String startApp() throws InterruptedException {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		waitUntil(logo::isFinishing);
		shadowOf(Looper.getMainLooper()).idle();
		String channelId = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.baidu.android.pushservice.action.RECEIVE".equals(sent.getAction())) {
				channelId = sent.getStringExtra("channel_id");
			}
		}
		assertTrue(channelId != null);
		return channelId;
	}

	/** Sends the notification broadcast to the app's package, as the system delivers it. */
	private static void sendNotification(Context context) {
		context.sendBroadcast(new Intent("tv.quavetra.player.notification").setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
