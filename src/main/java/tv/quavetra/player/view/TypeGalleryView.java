/*
 * Builds a card with a subtitle, a title and content text above a horizontal pager of thumbnails,
 * one page for each child in the card's data list. Once a swipe settles, the content text is
 * replaced with the current page's content. Tapping a thumbnail opens the gallery screen at that
 * child. When a family index is present, the tap also posts a view-count request. A "SUCCESS"
 * reply writes the new count to the view counter, to this card's data, and to every card in
 * MainActivity.mCardList with the same family index, along with that card's children.
 */
package tv.quavetra.player.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import tv.quavetra.player.ApplicationImpl;
import tv.quavetra.player.GalleryActivity;
import tv.quavetra.player.MainActivity;
import tv.quavetra.player.R;
import tv.quavetra.player.data.CardData;

public class TypeGalleryView extends LinearLayout {
	
	/**
	 * This card's child list feeds both the adapter and setTextView, so the two stay
	 * index-aligned.
	 */
	private CardData mCardData;
	
	private PagerAdapter adapter;
	private Context mContext;
	
	private View mLikeLayout;
	private TextView mLike;
	private TextView mView;
	private TextView mContent;
	
	private ViewPager viewPager;
	
	public TypeGalleryView(Context context, CardData cardData) {
		super(context);
		mContext = context;
		mCardData = cardData;
		init();
	}
	
	/**
	 * The order matters: viewPager must be found and given its adapter before setTextView, which
	 * reads the pager's current item.
	 */
	private void init() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		View v = li.inflate(R.layout.view_type_gallery, this, true);
		
		String familyIdx = mCardData.getFamilyIdx();
		String likeCount = mCardData.getLikeCount();
		String viewCount = mCardData.getViewCount();
		// Missing counts are shown as "0".
		if( likeCount == null || likeCount.isEmpty() ) likeCount = "0";
		if( viewCount == null || viewCount.isEmpty() ) viewCount = "0";
		
		mLikeLayout = v.findViewById(R.id.like_layout);
		mLike = (TextView) v.findViewById(R.id.btn_like);
		mView = (TextView) v.findViewById(R.id.btn_view);
		// When the family index is null or "0", the like/view counters are hidden and their text
		// is never set.
		if( familyIdx == null || "0".equals(familyIdx) ) {
			mLikeLayout.setVisibility(View.GONE);
		} else {
			mLike.setText(likeCount);
			mView.setText(viewCount);
		}
		
		ImageView thumb = (ImageView) v.findViewById(R.id.type_a_thumb);
		TextView titleType = (TextView) v.findViewById(R.id.title_type);
		TextView title = (TextView) v.findViewById(R.id.title);
		mContent = (TextView) v.findViewById(R.id.content);
		
		titleType.setText(mCardData.getSubTitle());
		title.setText(mCardData.getTitle());
		mContent.setText(mCardData.getContent());
		
		viewPager = (ViewPager) v.findViewById(R.id.type_c_pager);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)viewPager.getLayoutParams();
		
		adapter = new ViewPagerAdapter(getContext(), mCardData.getData());
		viewPager.setAdapter(adapter);
		
		// The current item starts at 0, so this shows the first child's content before any swipe.
		setTextView();
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// The content text changes once a swipe settles, not on every scroll frame.
				if(state == ViewPager.SCROLL_STATE_IDLE){
	                setTextView();
	            }
			}
		});
	}
	
	private void setTextView(){
		// Looks up the child at the pager's current index in the same list the adapter pages
		// through.
		mContent.setText(mCardData.getData().get(viewPager.getCurrentItem()).getContent());
	}
	
	/**
	 * Serves one page for each child card. Each page is the LinearLayout root inflated from
	 * viewpager_item, which is why isViewFromObject and destroyItem cast the key object to
	 * LinearLayout.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		
		private Context context;
		private List<CardData> dataList;
		private LayoutInflater inflater;
		
		public ViewPagerAdapter(Context context, List<CardData> dataList){
			this.context = context;
			this.dataList = dataList;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (LinearLayout)object;
		}
		
		@Override
		public float getPageWidth(int position) {
			// Each page takes 0.67 of the pager width, so part of the next page shows beside the
			// current one.
			return 0.67f;
		}
		
		@Override
		public Object instantiateItem(final ViewGroup pager, final int position) {
			
			final CardData data = dataList.get(position);
			
			View itemView = inflater.inflate(R.layout.viewpager_item, pager, false);
			ImageView special_photo_View = (ImageView)itemView.findViewById(R.id.special_photo_View);
			
			String width = data.getDisplayWidth();
			if( width == null || width.isEmpty() ) width = "0";
			int imageWidth = Integer.parseInt(width);
			
			String height = data.getDisplayHeight();
			if( height == null || height.isEmpty() ) height = "0";
			int imageHeight = Integer.parseInt(height);
			
			// Resizing happens only when both sizes are known. The height keeps the image's aspect
			// ratio against the view's layout width. For example, a layout width of 300 with a
			// 1200x800 image gives 300*800/1200 = 200.
			if( imageWidth != 0 && imageHeight != 0 ) {
				LayoutParams params = (LayoutParams)special_photo_View.getLayoutParams();
				
				int viewWidth = params.width;
				int viewHeight = (viewWidth * imageHeight) / imageWidth;
				
				params.width = viewWidth;
				params.height = viewHeight;
			}
			
			String fileUrl = data.getThumbUrl();
			ImageLoader.getInstance().displayImage(fileUrl, special_photo_View);
			pager.addView(itemView, 0);
			
			special_photo_View.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The family index and CONTENT_IDX come from the tapped child.
					// CONTENT_IDX_FIRST always comes from the first child, and CONCERT_IDX from
					// the captured data, which is the same child.
					String familyIdx = dataList.get(position).getFamilyIdx();
					if(familyIdx != null && !familyIdx.isEmpty()){
						httpView(familyIdx);
					}
					
					Intent intent = new Intent(context, GalleryActivity.class);
					intent.putExtra("CONTENT_IDX_FIRST", dataList.get(0).getContentIdx());
					intent.putExtra("CONTENT_IDX", dataList.get(position).getContentIdx());
					intent.putExtra("CONCERT_IDX", data.getConcertIdx());
					intent.putExtra("FAMILY_IDX", familyIdx);
					context.startActivity(intent);
				}
			});
			
			return itemView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout)object);
		}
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
				// Gson parses the reply into a HashMap, and its LOGIN, CODE and DATA values are
				// read as strings.
				Map<String, String> map = gson.fromJson(str, HashMap.class);
				
				if(map != null){
					String login = map.get("LOGIN");
					// LOGIN goes to revalidateLogin on every parsed reply, whatever CODE is. The
					// cast requires this view's context to be a MainActivity.
					ApplicationImpl application = (ApplicationImpl)((MainActivity)mContext).getApplication();
					application.revalidateLogin(login);
					
					String code = map.get("CODE");
					// Only CODE "SUCCESS" changes counts, and DATA holds the new view count.
					if("SUCCESS".equals(code)){
						String data = map.get("DATA");
						mView.setText(data);
						mCardData.setViewCount(data);
						
						// Cards in the shared list with the same family index, and each of their
						// children, get the same count as this card.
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
