package tv.quavetra.player.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * dp times the display density, e.g. 20 dp on a 3.0 density screen gives 60 px.
	 */
	public static float convertDpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * At least two digits: 5 gives "05", 12 gives "12", -3 gives "-3". The result always parses
	 * back with Integer.parseInt.
	 */
	public static String pad(int value) {
		return String.format(Locale.US, "%02d", value);
	}

	/**
	 * Server times are "yyyy-MM-dd HH:mm:ss" in Seoul time; the result is the same moment in the
	 * same format in the device's zone. Null when the input is null or does not parse.
	 */
	public static String convertCurrentTimeZone(String seoulDate) {
		if (seoulDate == null) return null;

		SimpleDateFormat from = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		from.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		Date date;
		try {
			date = from.parse(seoulDate);
		} catch (ParseException e) {
			return null;
		}

		SimpleDateFormat to = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		to.setTimeZone(TimeZone.getDefault());
		return to.format(date);
	}

	/**
	 * Writes the bitmap as PNG to the file, replacing it; BitmapFactory.decodeFile reads it back.
	 */
	public static void saveBitmapToFileCache(Bitmap bitmap, File file) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Logger.e("Utils", "saveBitmapToFileCache", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
