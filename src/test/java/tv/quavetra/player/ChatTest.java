package tv.quavetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;

import org.apache.http.Header;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The live chat of LiveActivity (issue 6) against the stand-in server and the RabbitMQ broker.
 */
public class ChatTest extends ServerTestCase {

	@Test
	public void typedMessageComesBackThroughBrokerAndOlderOnesLoadAtTop() throws Exception {
		logIn(EMAIL, PASSWORD);
		// sent before the live screen subscribes: only the server's history holds them
		publish("first");
		publish("second");

		ActivityController<LiveActivity> controller = openOnAirLive();
		LiveActivity live = controller.get();
		// the video surface comes up, as Android reports it to the holder's callbacks
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) live.findViewById(R.id.liveSurfaceView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// the subscriber's queue is bound once it waits for deliveries
		waitUntil(() -> Arrays.toString(live.subscribeThread.getStackTrace()).contains("nextDelivery"));

		send((EditText) live.findViewById(R.id.chat_type), "hello");
		waitUntil(() -> live.mChatList.size() == 1);

		// rotating shows the landscape chat list; at its top with a message, it loads the older ones
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		ListView chat = live.findViewById(R.id.chat_list);
		waitUntil(() -> chat.getCount() == 3);

		send((EditText) live.findViewById(R.id.chat_type2), "from landscape");
		waitUntil(() -> chat.getCount() == 4);
		assertEquals("Mina Park: first", row(chat, 0));
		assertEquals("Mina Park: second", row(chat, 1));
		assertEquals("Mina Park: hello", row(chat, 2));
		assertEquals("Mina Park: from landscape", row(chat, 3));

		// leaving the screen ends the subscription
		controller.pause().stop().destroy();
		live.subscribeThread.join(5000);
		assertFalse(live.subscribeThread.isAlive());
	}

	/** Opens concert 11 and presses play on its on-air live card (1108). */
	private static ActivityController<LiveActivity> openOnAirLive() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("CONCERT_IDX", "11")).setup().get();
		waitUntil(() -> !MainActivity.mCardList.isEmpty());
		int position = 0;
		while (!"1108".equals(MainActivity.mCardList.get(position).getContentIdx())) {
			position++;
		}
		ListView cards = main.findViewById(R.id.list_view);
		// the list's header comes first
		cards.getAdapter().getView(position + 1, null, cards).findViewById(R.id.type_b_play).performClick();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(LiveActivity.class, started).setup();
	}

	private static void send(EditText input, String text) {
		input.setText(text);
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("", input.getText().toString());
	}

	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.chat_user)).getText() + ": "
				+ ((TextView) row.findViewById(R.id.chat_message)).getText();
	}

	/** Posts a message to the on-air card's family with the logged-in client. */
	private static void publish(String text) throws InterruptedException {
		String[] answer = new String[1];
		RequestParams params = new RequestParams();
		params.put("family_idx", "508");
		params.put("content", text);
		ApplicationImpl.mHttpClient.post("https://service.media-player.example/api/playerChatPublish.action", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] body) {
						answer[0] = new String(body);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
						answer[0] = "failed: " + error;
					}
				});
		waitUntil(() -> answer[0] != null);
		assertTrue(answer[0], answer[0].contains("SUCCESS"));
	}
}
