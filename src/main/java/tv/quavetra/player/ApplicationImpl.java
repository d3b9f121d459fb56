/*
 * Holds app-wide state in static fields: one HTTP client with a persistent cookie store, the image
 * loader setup, a single reused toast, the list of live activities, the signed-in user data and a
 * cached blurred screen capture. onCreate must run before any static helper, because showToast,
 * getScreenCaptureImg and sendToken all use fields it sets. BaseActivity fills activityList, and
 * revalidateLogin walks that list on a forced logout. setScreenCaptureImg crops and blurs a
 * capture and writes it to the cache file "image", and getScreenCaptureImg reads it back from that
 * file when the in-memory copy is gone.
 */
package tv.quavetra.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import tv.quavetra.player.common.BlurBuilder;
import tv.quavetra.player.common.Utils;
import tv.quavetra.player.data.UserData;

/**
 * 
 * Application extention class
 *
 *	Keep the application variable
 */
public class ApplicationImpl extends Application {

	//Production server
	public static final String SERVER = "https://api.video-service.example/app";
	/**
	 * Sent as the app_idx request parameter by sendToken and by CodeAuthenticationActivity's code
	 * request.
	 */
	public static final String APP_IDX = "9";
	
	/**
	 * Broadcast by revalidateLogin once a forced logout has finished the other screens.
	 */
	public static final String ACTION_REFRESH_VIEW = "tv.quavetra.player.ACTION_REFRESH_VIEW";

	/**
	 * This dataset represents supported languages.
	 * PLEASE SEE {@link java.util.Locale#getLanguage()}
	 */
	public static List<String> SUPPORT_LANGUAGES = new ArrayList<String>();
	/**
	 * BaseActivity adds each activity in onCreate and removes it in onDestroy, so the list runs
	 * from oldest to newest.
	 */
	public static List<Activity> activityList = new ArrayList<Activity>();
	public static String selectedLanguage = "off";

	/**
	 * Null means logged out: sendToken sends nothing and revalidateLogin ignores the server's
	 * LOGIN flag while it is null.
	 */
	public static UserData mUserData = null;
	public static Context mContext;
	
	public static AsyncHttpClient mHttpClient;
	public static PersistentCookieStore mCookieStore;
	public static String gcm;
	public static String nowLanguage;
	
	public static ArrayList<Map> mBannerList = new ArrayList<Map>();
	public static ArrayList<Map> mMenuList = new ArrayList<Map>();

	/**
	 * Both showToast overloads reuse this one instance, so each call changes the text of the same
	 * toast instead of creating another; it is null until onCreate runs.
	 */
	private static Toast toast;
	
	@Override
	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();
		toast = Toast.makeText(this, "",Toast.LENGTH_SHORT);

		// Both timeouts are set to 8000 ms, and the cookie store persists between app starts so a
		// session survives a restart; revalidateLogin clears it on a forced logout.
		mHttpClient = new com.loopj.android.http.AsyncHttpClient();
		mHttpClient.setResponseTimeout(8000);
		mHttpClient.setTimeout(8000);
		mCookieStore = new PersistentCookieStore(this);
		mHttpClient.setCookieStore(mCookieStore);

        // Sets the bitmap at once and plays the 200 ms fade only for images not served from the
        // memory cache, so images already in memory appear without animation.
        FadeInBitmapDisplayer fbd = new FadeInBitmapDisplayer(200) {
            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                imageAware.setImageBitmap(bitmap);
                if (loadedFrom != LoadedFrom.MEMORY_CACHE) {
                    animate(imageAware.getWrappedView(), 200);
                }
            }
        };

        // Create configuration for ImageLoader
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(fbd)
        .bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// The default options above (memory and disk cache, EXIF orientation, RGB_565 at 2 bytes
		// per pixel instead of 4) apply to every displayImage call that passes no options of its
		// own; the weak memory cache lets unused bitmaps be collected.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.defaultDisplayImageOptions(defaultOptions)
		.memoryCache(new WeakMemoryCache())
		.build();
		
		// displayImage relies on this init having run first.
		ImageLoader.getInstance().init(config);
		
		// Read only once at startup, so a later change of the device language is not seen until
		// the process restarts; sendToken sends this value.
		nowLanguage = Locale.getDefault().getLanguage();
		
	}
	
    public static void showToast(String msg) {
    	toast.setText(msg);
    	toast.show();
    }
    
    public static void showToast(int resId) {
    	toast.setText(resId);
    	toast.show();
    }
    
    private static Bitmap mScreenCaptureImg;
    
    /**
     * Returns the in-memory copy if there is one, otherwise decodes the cache file; decodeFile
     * yields null when the file is missing, so the result can be null and the next call tries the
     * file again.
     */
    public static Bitmap getScreenCaptureImg() {
    	if (mScreenCaptureImg==null) {
        	File file = new File(mContext.getCacheDir(), "image");
    		mScreenCaptureImg = BitmapFactory.decodeFile(file.getAbsolutePath());
    	}
    	return mScreenCaptureImg;
    }
    
    /**
     * Recycles the previous capture before building the new one, freeing its pixel memory.
     */
    public static void setScreenCaptureImg(Bitmap captureImg, int displayWidth, int displayHeight) {
    	if (mScreenCaptureImg != null) {
			mScreenCaptureImg.recycle();
			mScreenCaptureImg = null;
    	}

    	// Below API 21 the top 75 pixels are cut off
    	Bitmap croppedBitmap = null;
    	// For a 1080x1920 display, API 21+ keeps the whole 1080x1920 region, while older versions
    	// start at y=75 and keep 1080x1845. captureImg must be at least that large, or
    	// createBitmap throws IllegalArgumentException.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		croppedBitmap = Bitmap.createBitmap(captureImg, 0, 0, displayWidth, displayHeight);
    	} else {
    		croppedBitmap = Bitmap.createBitmap(captureImg, 0, 75, displayWidth, displayHeight-75);
    	}
    	
    	// TODO Bitmap Memory Leak 
    	mScreenCaptureImg = BlurBuilder.blur(mContext, croppedBitmap);
    	// Writes to the same cache file that getScreenCaptureImg reads, so the blurred image can
    	// be reloaded after the in-memory copy is lost.
    	File file = new File(mContext.getCacheDir(), "image");
    	Utils.saveBitmapToFileCache(mScreenCaptureImg, file);
    }
    
    /**
     * Unify ImageLoader settings
     * 
     * @param _url
     * @param _imageView
     * @param _progressBar
     */
	public static void displayImage(String _url, final ImageView _imageView, final ProgressBar _progressBar) {
		// A null progress bar is allowed. The bar shows when loading starts and hides on failure
		// or completion; only on completion is the image view made visible, so callers may keep it
		// hidden until then.
		ImageLoader.getInstance().displayImage(_url, _imageView, 
		new SimpleImageLoadingListener() {
			public void onLoadingStarted(String _image, View view) {
				if(_progressBar != null) 
					_progressBar.setVisibility(View.VISIBLE);
			}
			public void onLoadingFailed(String _image, View view, FailReason reason) {
				if(_progressBar != null) 
					_progressBar.setVisibility(View.GONE);
			}
			public void onLoadingComplete(String _image, View view, Bitmap bitmap) {
				if(_progressBar != null) 
					_progressBar.setVisibility(View.GONE);

				view.setVisibility(View.VISIBLE);
			}
		});
	}


	/**
	 * Called from BaseActivity.onResume on every resume; with an empty body the call has no
	 * effect.
	 */
	public void checkLossData() {
	}

	/**
	 * Acts only when the server sends the string "false" while a user is signed in; null or any
	 * other value leaves the state alone.
	 */
	public void revalidateLogin(String isLogin) {
		//Force log out
		if ("false".equals(isLogin) && mUserData != null) {
			showToast(R.string.toast_login_another_device);
			mUserData = null;
			mCookieStore.clear();
			// Goes from newest to oldest; finish() does not remove entries right away, because
			// each activity removes itself later in onDestroy, so the indexes stay valid during
			// the loop.
			int delStackNo = activityList.size();
			if (delStackNo > 0) {
				for (int i = delStackNo-1; i >= 0; i--) {
					Activity activity = activityList.get(i);	  	        
					// Every screen except HomeActivity is closed, so the home screen remains as
					// the root after logout.
					if (!"tv.quavetra.player.HomeActivity".equals(activity.getComponentName().getClassName()))
					{
						activity.finish();
					}
				}
			}

			// Lets the remaining screens, such as HomeActivity, refresh to the logged-out state.
			Intent intent = new Intent(ACTION_REFRESH_VIEW);
			sendBroadcast(intent);

		}
	}
	
	/**
	 * Sends only while a user is signed in. It posts the device model, OS release, token and
	 * startup language; a network failure shows the network toast, a CODE of "ERROR" shows the
	 * server's MESSAGE, and any other reply is ignored.
	 */
	public static void sendToken(final String token) {
		if (mUserData != null) {
    		RequestParams params = new RequestParams();
    		params.put("model", Build.MODEL);
    		params.put("os", "android " + Build.VERSION.RELEASE);
    		params.put("token", token);
    		params.put("pns", "BAIDU");
    		params.put("language", nowLanguage);
    		params.put("app_idx", ApplicationImpl.APP_IDX);
    		ApplicationImpl.mHttpClient.post(SERVER + "/playerUserTokenUpdate.action", params, new AsyncHttpResponseHandler(){
				@Override
				public void onStart() {
				}

				@Override
				public void onFinish() {
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					showToast(R.string.logo_fail_network);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					String text = new String(response);
					Gson gson = new Gson();
					// Gson returns null for an empty body, which the early return covers.
					Map result = gson.fromJson(text, HashMap.class);
	    			if(result == null)	{
						return;
	    			}	else if("ERROR".equals(result.get("CODE"))) {
   						showToast((String) result.get("MESSAGE"));
	    			}
					
				}
    		});
		}
	}
}
