package tv.quavetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The player in file mode (a replay card's video with the card's .srt subtitles) and in streaming
 * mode, and the VOD card that opens it, against the stand-in server. ShadowMediaPlayer stands in
 * for the device's media decoder.
 */
public class PlayerTest extends ServerTestCase {

	@Test
	public void replayShowsDurationAndSrtCuesAtTheirTimes() throws Exception {
		logIn(EMAIL, PASSWORD);
		// the replay card of concert 11, with an English .srt (TYPE 3)
		Intent started = pressPlay("11", "1110");
		// the decoder reports a 4.8 s video whose first frame is drawn at 0.1 s
		MediaInfo media = new MediaInfo(4800, 0);
		media.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(started.getStringExtra("MOVIE_URI")), media);

		ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, started).setup();
		LiveActivity live = controller.get();
		bringUpSurface(live);
		SeekBar seekBar = live.findViewById(R.id.seekBar_appendix);
		TextView caption = live.findViewById(R.id.caption);
		waitUntil(() -> seekBar.getMax() == 4800);
		assertEquals("0:04", ((TextView) live.findViewById(R.id.totalTime_appendix)).getText().toString());

		// sample.srt's first cue runs from 1 s to 4 s, its second from 5 s
		waitUntil(() -> caption.getText().length() > 0);
		assertEquals("Good evening, harbour!", caption.getText().toString());
		assertTrue(seekBar.getProgress() < 4000);
		waitUntil(() -> seekBar.getProgress() >= 4000);
		waitUntil(() -> caption.getText().length() == 0);

		// each play schedules the progress ticks and each pause cancels them, on the screen's one timer thread
		View playback = live.findViewById(R.id.btnPlayback);
		long timers = timerThreads();
		for (int i = 0; i < 3; i++) {
			playback.performClick();
			playback.performClick();
		}
		waitUntil(() -> timerThreads() <= timers);

		controller.pause().stop().destroy();
	}

	@Test
	public void liveStreamStartsAgainWhenTheScreenComesBack() throws Exception {
		logIn(EMAIL, PASSWORD);
		// the on-air live card of concert 11: streaming mode, which has no play button
		Intent started = pressPlay("11", "1108");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(started.getStringExtra("URL")), new MediaInfo(60000, 0));
		ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, started).setup();
		LiveActivity live = controller.get();
		bringUpSurface(live);
		waitUntil(() -> player(live).isPlaying());

		// to the home screen and back: the surface goes and comes again
		controller.pause();
		takeDownSurface(live);
		controller.stop().start().resume();
		bringUpSurface(live);
		waitUntil(() -> player(live) != null && player(live).isPlaying());
		controller.pause().stop().destroy();
	}

	@Test
	public void playerTakesUnknownCardUnreadableFileAndAnswersAfterLeaving() throws Exception {
		// a video whose card is not among the concert's cards, and whose file cannot be opened
		String movie = "https://api.media-host.example/files/lost.mp4";
		ShadowMediaPlayer.addException(DataSource.toDataSource(movie), new IOException("cannot open " + movie));
		Intent intent = new Intent().putExtra("MOVIE_URI", movie).putExtra("CONTENT_IDX", "9999");
		ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, intent).setup();
		bringUpSurface(controller.get());
		assertEquals("ERROR_UNKNOWN", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();

		// the like and view counts asked for at the start arrive after the screen is gone
		logIn(EMAIL, PASSWORD);
		Intent replay = pressPlay("11", "1110");
		answered(() -> Robolectric.buildActivity(LiveActivity.class, replay).create().destroy());
	}

	@Test
	public void vodCardWithoutSizeOpensTheVideoOnlyWithAnAddress() throws Exception {
		// concert 12's VOD card (1202) has no thumbnail size
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("CONCERT_IDX", "12")).setup().get();
		waitUntil(() -> !MainActivity.mCardList.isEmpty());
		ListView cards = main.findViewById(R.id.list_view);
		// the list's header first, then the title card
		View vod = cards.getAdapter().getView(2, null, cards);
		assertEquals("Full meeting", ((TextView) vod.findViewById(R.id.title)).getText().toString());

		StandInServer.answerNextWith("{\"CODE\": \"ERROR\", \"MESSAGE\": \"Try again later.\", \"LOGIN\": \"false\"}");
		answered(() -> vod.findViewById(R.id.type_a_play).performClick());
		assertNull(shadowOf(main).getNextStartedActivity());

		answered(() -> vod.findViewById(R.id.type_a_play).performClick());
		assertEquals("https://api.media-host.example/files/garden-full.mp4", shadowOf(main).getNextStartedActivity().getStringExtra("MOVIE_URI"));
	}

	private static MediaPlayer player(LiveActivity live) {
		return ReflectionHelpers.getField(live, "mPlayer");
	}

	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}
}
