package tv.quavetra.player.common;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the cues of a SubRip (.srt) text:
 * <pre>
 * 1
 * 00:00:12,000 --> 00:00:15,000
 * first line
 * second line
 * </pre>
 * Cues are separated by blank lines; CRLF, CR and LF line ends are all accepted.
 */
public class SRTParser {

	private static final Pattern TIMING = Pattern.compile(
			"(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

	public static class Line {
		private long from;
		private long to;
		private String text;

		public Line(long from, long to, String text) {
			this.from = from;
			this.to = to;
			this.text = text;
		}

		/** Start of the cue in milliseconds. */
		public long getFrom() {
			return from;
		}

		/** End of the cue in milliseconds. */
		public long getTo() {
			return to;
		}

		/** The cue text, its lines joined with "\n". */
		public String getText() {
			return text;
		}
	}

	/**
	 * Returns the cues in file order. A timing line that does not match is skipped together with
	 * its text; the number line before each timing line is ignored.
	 */
	public static ArrayList<Line> parser(String srt) {
		ArrayList<Line> lines = new ArrayList<Line>();
		String[] rows = srt.split("\r\n|\r|\n");

		int i = 0;
		while (i < rows.length) {
			Matcher m = TIMING.matcher(rows[i]);
			i++;
			if (!m.find()) {
				continue;
			}

			StringBuilder text = new StringBuilder();
			while (i < rows.length && rows[i].trim().length() > 0) {
				if (text.length() > 0) text.append("\n");
				text.append(rows[i]);
				i++;
			}

			long from = toMillis(m.group(1), m.group(2), m.group(3), m.group(4));
			long to = toMillis(m.group(5), m.group(6), m.group(7), m.group(8));
			lines.add(new Line(from, to, text.toString()));
		}
		return lines;
	}

	/** "1", "5", "3", "25" (h, m, s, fraction) gives 3903250; a fraction of "5" is 500 ms. */
	private static long toMillis(String h, String m, String s, String fraction) {
		while (fraction.length() < 3) fraction += "0";
		return ((Long.parseLong(h) * 60 + Long.parseLong(m)) * 60 + Long.parseLong(s)) * 1000
				+ Long.parseLong(fraction);
	}
}
