package tv.quavetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.NoOpMetricsCollector;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The live chat of LiveActivity against the stand-in server and the RabbitMQ broker.
 */
public class ChatTest extends ServerTestCase {

	@Test
	public void typedMessageComesBackThroughBrokerAndOlderOnesLoadAtTop() throws Exception {
		logIn(EMAIL, PASSWORD);
		// sent before the live screen subscribes: only the server's history holds them
		publish("first");
		publish("second");

		// the on-air live card of concert 11
		ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, pressPlay("11", "1108"));
		List<Connection> connections = new CopyOnWriteArrayList<Connection>();
		controller.get().factory.setMetricsCollector(new NoOpMetricsCollector() {
			@Override
			public void newConnection(Connection connection) {
				connections.add(connection);
			}
		});
		controller.setup();
		LiveActivity live = controller.get();
		bringUpSurface(live);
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

		// leaving the screen ends the subscription and closes its connection
		controller.pause().stop().destroy();
		live.subscribeThread.join(5000);
		assertFalse(live.subscribeThread.isAlive());
		assertEquals(1, connections.size());
		assertFalse(connections.get(0).isOpen());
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
