/*
 * Stand-in for the Baidu Cloud Push SDK's PushManager (com.baidu.android.pushservice), which no
 * reachable registry serves. Only the members the app calls. There is no push server: startWork
 * binds locally and answers the app's own PushMessageReceiver the way the SDK does, by a
 * broadcast to the app's package.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PushManager {

	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	static final String EXTRA_METHOD = "method";
	static final String METHOD_BIND = "method_bind";
	static final String EXTRA_ERROR_CODE = "error_code";
	static final String EXTRA_APP_ID = "app_id";
	static final String EXTRA_USER_ID = "user_id";
	static final String EXTRA_CHANNEL_ID = "channel_id";
	static final String EXTRA_REQUEST_ID = "request_id";

	/** Bind result when no api key is given; 0 is success. */
	static final int ERROR_NO_API_KEY = 10001;

	private static final String PREFS = "com.baidu.android.pushservice";

	private static List<String> sTags = new ArrayList<String>();

	/**
	 * Binds this install and sends the result to the app's package as ACTION_RECEIVE. The
	 * channel id and user id are made at random on the first bind and kept across calls and
	 * restarts; the request id is new on each call.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String channelId = prefs.getString(EXTRA_CHANNEL_ID, null);
		String userId = prefs.getString(EXTRA_USER_ID, null);
		if (channelId == null || userId == null) {
			channelId = randomDigits();
			userId = randomDigits();
			prefs.edit().putString(EXTRA_CHANNEL_ID, channelId).putString(EXTRA_USER_ID, userId).commit();
		}

		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_METHOD, METHOD_BIND);
		intent.putExtra(EXTRA_ERROR_CODE, apiKey == null || apiKey.isEmpty() ? ERROR_NO_API_KEY : 0);
		intent.putExtra(EXTRA_APP_ID, apiKey);
		intent.putExtra(EXTRA_USER_ID, userId);
		intent.putExtra(EXTRA_CHANNEL_ID, channelId);
		intent.putExtra(EXTRA_REQUEST_ID, randomDigits());
		context.sendBroadcast(intent);
	}

	/** Replaces the tags of this install with the given ones. */
	public static void setTags(Context context, List<String> tags) {
		sTags = new ArrayList<String>(tags);
	}

	/** The tags last given to setTags. */
	public static List<String> getTags() {
		return new ArrayList<String>(sTags);
	}

	/** 19 decimal digits drawn from a random UUID. */
	private static String randomDigits() {
		long bits = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
		return String.format(Locale.US, "%019d", bits);
	}
}
