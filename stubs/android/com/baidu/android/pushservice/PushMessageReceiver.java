/*
 * Stand-in for the Baidu Cloud Push SDK's PushMessageReceiver (com.baidu.android.pushservice),
 * which no reachable registry serves. Only the bind callback the app overrides: onReceive turns
 * the bind broadcast sent by the stand-in PushManager.startWork into onBind.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushManager.ACTION_RECEIVE.equals(intent.getAction())
				&& PushManager.METHOD_BIND.equals(intent.getStringExtra(PushManager.EXTRA_METHOD))) {
			onBind(context,
					intent.getIntExtra(PushManager.EXTRA_ERROR_CODE, -1),
					intent.getStringExtra(PushManager.EXTRA_APP_ID),
					intent.getStringExtra(PushManager.EXTRA_USER_ID),
					intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID),
					intent.getStringExtra(PushManager.EXTRA_REQUEST_ID));
		}
	}

	/**
	 * Result of PushManager.startWork: errorCode 0 on success, channelId the id to send pushes to.
	 */
	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);
}
