package tv.quavetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The player in file mode: a replay card's video with the card's .srt subtitles, against the
 * stand-in server. ShadowMediaPlayer stands in for the device's media decoder.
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

		controller.pause().stop().destroy();
	}
}
