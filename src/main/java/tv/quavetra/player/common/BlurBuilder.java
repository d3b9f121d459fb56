package tv.quavetra.player.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * Screen capture and a plain box blur for the blurred backgrounds of the overlay screens.
 */
public class BlurBuilder {

	/** The blur runs on a copy shrunk to this fraction of the original. */
	private static final float BITMAP_SCALE = 0.4f;
	/** Box radius in pixels of the shrunk copy; two passes look close to a gaussian. */
	private static final int BLUR_RADIUS = 6;
	private static final int BLUR_PASSES = 2;

	/**
	 * Draws the view into a new bitmap. The bitmap is at least the display size, because
	 * ApplicationImpl.setScreenCaptureImg crops it to the display size.
	 */
	public static Bitmap getScreenshot(View v) {
		Context context = v.getContext();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = Math.max(v.getWidth(), dm.widthPixels);
		int height = Math.max(v.getHeight(), dm.heightPixels);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Point size = new Point();
			wm.getDefaultDisplay().getRealSize(size);
			width = Math.max(width, size.x);
			height = Math.max(height, size.y);
		}

		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}

	/**
	 * Returns a blurred copy, shrunk by BITMAP_SCALE; the input is left as it is. Views that show
	 * it as a background stretch it back to their size.
	 */
	public static Bitmap blur(Context context, Bitmap image) {
		int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
		int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));

		Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);
		int[] pixels = new int[width * height];
		int[] tmp = new int[width * height];
		small.getPixels(pixels, 0, width, 0, 0, width, height);
		if (small != image) {
			small.recycle();
		}

		for (int pass = 0; pass < BLUR_PASSES; pass++) {
			// Rows into tmp, then columns back into pixels.
			for (int y = 0; y < height; y++) {
				blurLine(pixels, tmp, y * width, 1, width, BLUR_RADIUS);
			}
			for (int x = 0; x < width; x++) {
				blurLine(tmp, pixels, x, width, height, BLUR_RADIUS);
			}
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		output.setPixels(pixels, 0, width, 0, 0, width, height);
		return output;
	}

	/**
	 * Moving average of 2 * r + 1 pixels along one line (a row when step is 1, a column when
	 * step is the width); pixels beyond the ends repeat the edge pixel.
	 */
	private static void blurLine(int[] in, int[] out, int start, int step, int len, int r) {
		int div = 2 * r + 1;
		int a = 0, red = 0, green = 0, blue = 0;
		for (int i = -r; i <= r; i++) {
			int p = in[start + clamp(i, len) * step];
			a += p >>> 24;
			red += (p >> 16) & 0xff;
			green += (p >> 8) & 0xff;
			blue += p & 0xff;
		}
		for (int i = 0; i < len; i++) {
			out[start + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((green / div) << 8) | (blue / div);

			int pOut = in[start + clamp(i - r, len) * step];
			int pIn = in[start + clamp(i + r + 1, len) * step];
			a += (pIn >>> 24) - (pOut >>> 24);
			red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
			green += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
			blue += (pIn & 0xff) - (pOut & 0xff);
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
