/*
 * Builds a single-image card with a subtitle, a title and content text, plus one thumbnail scaled
 * to the screen width. The like/view counters are hidden when the family index is null or "0".
 * Tapping the thumbnail opens the gallery screen for this card's content. When a family index is
 * present, the tap also posts a view-count request. A "SUCCESS" reply updates the view counter,
 * this card's data, and every card in MainActivity.mCardList with the same family index, along
 * with that card's children.
 */
package tv.quavetra.player.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import tv.quavetra.player.ApplicationImpl;
import tv.quavetra.player.GalleryActivity;
import tv.quavetra.player.MainActivity;
import tv.quavetra.player.R;
import tv.quavetra.player.data.CardData;

public class TypeImageView extends LinearLayout {
	
	private Context mContext;
	private CardData mCardData;
	private View mLikeLayout;
	private TextView mLike;
	private TextView mView;
	
	public TypeImageView(Context context, CardData cardData) {
		super(context);
		mContext = context;
		mCardData = cardData;
		init();
	}
	
	private void init() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		View v = li.inflate(R.layout.view_type_image, this, true);
		
		ImageView thumb = (ImageView) v.findViewById(R.id.type_b_thumb);
		TextView titleType = (TextView) v.findViewById(R.id.title_type);
		TextView title = (TextView) v.findViewById(R.id.title);
		TextView content = (TextView) v.findViewById(R.id.content);
		
		title.setText(mCardData.getTitle());
		titleType.setText(mCardData.getSubTitle());
		content.setText(mCardData.getContent());
		
		String photoUrl = mCardData.getThumbUrl();
		
		String width = mCardData.getDisplayWidth();
		String height = mCardData.getDisplayHeight();
		
		if( width == null || width.isEmpty() ) width = "0";
		if( height == null || height.isEmpty() ) height = "0";
		
		// A null or empty size has already become "0", so a missing dimension parses as 0.
		int imageWidth = Integer.parseInt(width);
		int imageHeight = Integer.parseInt(height);
		
		// Size the thumbnail only when the image dimensions are known
		if( imageWidth != 0 ) {
			int viewWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			// Integer division scales the image to the full screen width. For example, a
			// 1080-pixel screen and a 1600x900 image give 1080*900/1600 = 607. A known width with
			// a missing height gives height 0.
			int viewHeight = (viewWidth * imageHeight) / imageWidth;
			
			// The cast requires the thumbnail's parent in view_type_image to be a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)thumb.getLayoutParams();
			params.width = viewWidth;
			params.height = viewHeight;
		}
		
		String familyIdx = mCardData.getFamilyIdx();
		String likeCount = mCardData.getLikeCount();
		String viewCount = mCardData.getViewCount();
		if( likeCount == null || likeCount.isEmpty() ) likeCount = "0";
		if( viewCount == null || viewCount.isEmpty() ) viewCount = "0";
		
		mLikeLayout = v.findViewById(R.id.like_layout);
		mLike = (TextView) v.findViewById(R.id.btn_like);
		mView = (TextView) v.findViewById(R.id.btn_view);
		if( familyIdx == null || "0".equals(familyIdx) ) {
			mLikeLayout.setVisibility(View.GONE);
		} else {
			mLike.setText(likeCount);
			mView.setText(viewCount);
		}
		
		final ProgressBar pb = (ProgressBar)v.findViewById(R.id.loadingBar);
		
		// The thumbnail is loaded from the card's thumb URL, and the loading bar is handed to the
		// shared loader with it.
		ApplicationImpl.displayImage(photoUrl, thumb, pb);
		
		// The click listener finds the thumbnail again by id inside the inflated view.
		setButtonRegister(v);
	}
	
	private void setButtonRegister(View v) {
		
		ImageView thumb = (ImageView) v.findViewById(R.id.type_b_thumb);
		thumb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String familyIdx = mCardData.getFamilyIdx();
				if(familyIdx != null && !familyIdx.isEmpty()){
					httpView(familyIdx);
				}
				Intent intent = new Intent(mContext, GalleryActivity.class);
				// The card holds one image, so CONTENT_IDX_FIRST and CONTENT_IDX both carry this
				// card's own content index.
				intent.putExtra("CONTENT_IDX_FIRST", mCardData.getContentIdx());
				intent.putExtra("CONTENT_IDX", mCardData.getContentIdx());
				intent.putExtra("CONCERT_IDX", mCardData.getConcertIdx());
				intent.putExtra("FAMILY_IDX", familyIdx);
				mContext.startActivity(intent);
			}
		});
	}
	
	private void httpView(final String familyIdx) {
		
		// No request is sent for a null or "0" family index, or when no user is logged in.
		if( familyIdx == null || "0".equals(familyIdx) ) return;
		if( ApplicationImpl.mUserData == null ) return;
		
		RequestParams params = new RequestParams();
		params.put("language", Locale.getDefault().getLanguage());
		params.put("app_idx", ApplicationImpl.APP_IDX);
		params.put("family_idx", familyIdx);
		
		ApplicationImpl.mHttpClient.post("https://service.player.example/api/playerViewContent.action", params, new AsyncHttpResponseHandler() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				
				String str = new String(response);
				
				Gson gson = new Gson();
				Map<String, String> map = gson.fromJson(str, HashMap.class);
				
				if(map != null){
					String login = map.get("LOGIN");
					// LOGIN is revalidated on every parsed reply, whatever CODE is. The cast
					// requires the context to be a MainActivity.
					ApplicationImpl application = (ApplicationImpl)((MainActivity)mContext).getApplication();
					application.revalidateLogin(login);
					
					String code = map.get("CODE");
					// DATA holds the new view count and is used only when CODE is "SUCCESS".
					if("SUCCESS".equals(code)){
						String data = map.get("DATA");
						mView.setText(data);
						mCardData.setViewCount(data);
						
						// Every card in the shared list with the same family index, and each of
						// its children, receives the new count.
						for(CardData cardData : MainActivity.mCardList){
							if(familyIdx.equals(cardData.getFamilyIdx())){
								cardData.setViewCount(data);
								if(cardData.getData() != null){
									for(CardData c : cardData.getData()){
										c.setViewCount(data);
									}
								}
							}
						}
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				
			}
		});
	}
}
