/*
 * Builds a link card with a title, content text and a thumbnail sized to the screen width. On a
 * tap with no logged-in user, it shows a login-needed toast. Otherwise it stores a screenshot of
 * the activity's root view along with the screen size. It then fills the card's content URL with
 * the user ID, passed through StringEncrypt.encryptAES, and the device language, and opens the
 * result with an ACTION_VIEW intent.
 */
package tv.quavetra.player.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import tv.quavetra.player.ApplicationImpl;
import tv.quavetra.player.MainActivity;
import tv.quavetra.player.R;
import tv.quavetra.player.common.BlurBuilder;
import tv.quavetra.player.common.StringEncrypt;
import tv.quavetra.player.data.CardData;

public class TypeLinkView extends LinearLayout {
	
	private Context mContext;
	private CardData mCardData;

	public TypeLinkView(Context context, CardData cardData) {
		super(context);
		mContext = context;
		mCardData = cardData;
		init();
	}
	
	private void init() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		View v = li.inflate(R.layout.view_type_link, this, true);
		
		ImageView thumb = (ImageView) v.findViewById(R.id.type_b_thumb);
		TextView title = (TextView) v.findViewById(R.id.type_b_title);
		TextView content = (TextView) v.findViewById(R.id.type_b_subtitle);
		
		title.setText(mCardData.getTitle());
		content.setText(mCardData.getContent());
		
		String photoUrl = mCardData.getThumbUrl();
		
		String width = mCardData.getDisplayWidth();
		String height = mCardData.getDisplayHeight();
		
		// A null or empty size becomes "0"; a zero width gives height 0 instead of dividing by
		// zero. Parsing and division run on every call.
		width = (null != width && !width.isEmpty()) ? width : "0";
		height = (null != height && !height.isEmpty()) ? height : "0";
		int imageWidth = Integer.parseInt(width);
		int imageHeight = Integer.parseInt(height);
		
		int viewWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		// For example, a 1080-pixel screen with a 1200x600 image gives 1080*600/1200 = 540.
		int viewHeight = imageWidth > 0 ? (viewWidth * imageHeight) / imageWidth : 0;
		
		// The thumbnail is always resized here, and the cast requires its parent to be a
		// RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)thumb.getLayoutParams();
		params.width = viewWidth;
		params.height = viewHeight;
		
		ProgressBar pb = (ProgressBar)v.findViewById(R.id.loadingBar);
		ApplicationImpl.displayImage(photoUrl, thumb, pb);
		
		// The listener is set on the whole inflated card, not only the thumbnail.
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( ApplicationImpl.mUserData == null ) {
					ApplicationImpl.showToast(R.string.msg_need_login);
				} else {
					DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
					int screenWidth = dm.widthPixels;
			        int screenHeight = dm.heightPixels;
			        // The cast requires the context to be a MainActivity. The screenshot and
			        // screen size are stored in ApplicationImpl before the view intent is started.
			        View rootView = ((MainActivity)mContext).findViewById(android.R.id.content).getRootView();
			        ApplicationImpl.setScreenCaptureImg(BlurBuilder.getScreenshot(rootView), screenWidth, screenHeight);
			        
					String url = mCardData.getContentUrl();
					String userId = ApplicationImpl.mUserData.getUserId();
					try {
						userId = StringEncrypt.encryptAES(userId, "AES_KEY_16B_HERE");
					} catch(Exception e) {
						
					}
					
					// [USER_ID] [LANGUAGE]
					url = url.replace("[USER_ID]", userId).replace("[LANGUAGE]", Locale.getDefault().getLanguage());
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// EXTRA_APPLICATION_ID lets a browser that honours it reuse the window it
					// opened for this application id.
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, "tv.quavetra.player");
					mContext.startActivity(intent);
				}
			}
		});
	}
}
