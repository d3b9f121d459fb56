/*
 * Opens the launch activity when a broadcast with the player's notification action arrives, unless
 * the first process in the running-process list is the player's own process and is in the
 * foreground.
 */
package tv.quavetra.player.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import tv.quavetra.player.LogoActivity;

public class ConketBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only this action is handled; a broadcast with any other action does nothing.
		if(intent.getAction().equals("tv.quavetra.player.notification")) {
			boolean isRunning = false;
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = am.getRunningAppProcesses();
			if (runningAppProcessInfos != null && runningAppProcessInfos.size() > 0) {
				// Only the first entry is checked. If the list is null or empty, isRunning stays
				// false and the activity is started.
				ActivityManager.RunningAppProcessInfo rapi = runningAppProcessInfos.get(0);
				if ( rapi.processName.equals("tv.quavetra.player") && ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == rapi.importance ) {
					isRunning = true;
				}
			}
			if(isRunning == false) {
				Intent i = new Intent(context, LogoActivity.class);
				// A receiver's context is not an activity, so Android needs FLAG_ACTIVITY_NEW_TASK
				// to start one from it.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
	}
}
