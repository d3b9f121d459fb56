package tv.quavetra.player.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The subtitle, date and number rules that the live, home and card screens rest on.
 */
public class UtilsTest {

	@Test
	public void srtParserReadsCuesInMillisecondsWithTheirLines() {
		// a byte order mark before the first number, CRLF and LF line ends, a cue with a broken
		// timing line, and fractions of one and three digits
		String srt = "\uFEFF1\r\n00:00:01,000 --> 00:00:04,000\r\nGood evening,\r\nharbour!\r\n\r\n"
				+ "2\r\n00:00:05 --> 00:00:06\r\nno timing\r\n\r\n"
				+ "3\n01:02:03,5 --> 01:02:04.250\nSing it with us.\n";
		List<SRTParser.Line> cues = SRTParser.parser(srt);

		assertEquals(2, cues.size());
		assertEquals(1000, cues.get(0).getFrom());
		assertEquals(4000, cues.get(0).getTo());
		assertEquals("Good evening,\nharbour!", cues.get(0).getText());
		assertEquals(3723500, cues.get(1).getFrom());
		assertEquals(3724250, cues.get(1).getTo());
		assertEquals("Sing it with us.", cues.get(1).getText());
	}

	@Test
	public void convertCurrentTimeZoneTurnsSeoulTimeIntoDeviceTime() {
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
			// Seoul is 16 hours ahead of Los Angeles in summer
			assertEquals("2024-06-30 20:30:00", Utils.convertCurrentTimeZone("2024-07-01 12:30:00"));
			assertNull(Utils.convertCurrentTimeZone(null));
			assertNull(Utils.convertCurrentTimeZone("2024-07-01"));
			assertNull(Utils.convertCurrentTimeZone("tomorrow"));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void padGivesTwoDigitsThatParseBack() {
		assertEquals("05", Utils.pad(5));
		assertEquals("00", Utils.pad(0));
		assertEquals("12", Utils.pad(12));
		assertEquals("120", Utils.pad(120));
		// the home list parses the padded days again to tell past from future
		assertEquals(-3, Integer.parseInt(Utils.pad(-3)));
		assertEquals(-12, Integer.parseInt(Utils.pad(-12)));
	}
}
