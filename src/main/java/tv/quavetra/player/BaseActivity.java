/*
 * Base for the app's screens. Each instance is registered in ApplicationImpl.activityList for its
 * lifetime, draws full screen behind the status bar, and calls checkLossData on each resume. It
 * also gives subclasses helpers: a network check, closing every tracked screen, and wiring up
 * layouts that contain setting_full and setting_back views.
 */
package tv.quavetra.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Iterator;

/**
 * 
 * 
 * Parent class of each activity
 *
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The registration lets ApplicationImpl.revalidateLogin and clearActivity reach this
        // screen; onDestroy undoes it.
        ApplicationImpl.activityList.add(this);

        // Sticky immersive mode, content laid out behind the status bar
		int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(uiOptions);
		
		// API 21+ lets the window draw its own system bar background, so the status bar can be
		// fully transparent; older versions fall back to the translucent status flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		
	}
	
	@Override
	protected void onResume() {
		((ApplicationImpl) getApplication()).checkLossData();
		super.onResume();
    }	
	
	@Override
	protected void onDestroy() {
		ApplicationImpl.activityList.remove(this);
		super.onDestroy();
	}

	/**
	 * Finishes every tracked activity, including this one; finish() does not modify the list
	 * during the iteration, since removal happens later in onDestroy.
	 */
	public void clearActivity() {
        Iterator<Activity> it = ApplicationImpl.activityList.iterator();
        while (it.hasNext()) {
          Activity act = it.next();
          act.finish();
        }
    }
	
	/**
	 * True only when the active network is Wi-Fi or mobile; no active network, or any other type
	 * such as Ethernet, gives false.
	 */
	protected boolean isInternetAvailable() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				result = true;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sets the screen capture as the background of the layout's setting_full, once it has a size.
	 */
	protected void setCapturedBackground() {
		// The layout must contain a setting_full view; before the first layout pass its width is
		// 0, so the background is set from a layout listener instead. That listener stays
		// registered and sets the background again on every later layout pass.
		final RelativeLayout setting_full = (RelativeLayout) findViewById(R.id.setting_full);
		final Bitmap image = ApplicationImpl.getScreenCaptureImg();
		if (setting_full.getWidth() > 0) {
			setting_full.setBackgroundDrawable(new BitmapDrawable(getResources(), image));
		} else {
			setting_full.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					setting_full.setBackgroundDrawable(new BitmapDrawable(getResources(), image));
				}
			});
		}
	}

	/**
	 * The layout's setting_back button: dimmed while pressed, it closes the screen.
	 */
	protected void setBackButton() {
		ImageView btnBack = (ImageView) findViewById(R.id.setting_back);
		// Returning false leaves the event unconsumed, so the click listener below still fires
		// after the dim effect.
		btnBack.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setAlpha(0.6f);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setAlpha(1.0f);
				}
				return false;
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Empty hook for subclasses to override.
	 */
	protected void onLanguageChanged() {
		
	}

}
