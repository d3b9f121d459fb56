package tv.quavetra.player.baidu;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;

import tv.quavetra.player.ApplicationImpl;

/**
 * Push SDK callbacks. A successful bind hands the channel id to the server as this device's
 * push token.
 */
public class PushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		if (errorCode == 0) {
			ApplicationImpl.sendToken(channelId);
		}
	}
}
