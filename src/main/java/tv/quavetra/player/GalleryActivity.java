/*
 * Shows a swipeable full-screen gallery of cards taken from MainActivity's shared card list, with
 * like and view counts, a title, a page index and a collapsible caption for the current page. The
 * intent extras pick which cards are shown. onCreate builds the target list, picks the starting
 * page and wires the pager and adapter. It then calls setTextView, which refreshes every label
 * from the current page and runs again whenever scrolling settles. A single tap on the pager or an
 * image toggles the info bar and the full-screen system UI through handleTouch. Network calls post
 * a like and poll an interest endpoint every 40 seconds through mHandler; onDestroy clears and
 * nulls that handler so late responses stop rescheduling.
 */
package tv.quavetra.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.varunest.sparkbutton.SparkButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import tv.quavetra.player.data.CardData;
import tv.quavetra.player.view.TouchImageView;

public class GalleryActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener
{
	private ViewPager mPager;
	private PagerAdapterClass mPagerAdapter;
	private TextView title;
	private TextView index;
	private TextView subNameTxt;
	private LinearLayout bottomBt;
	/**
	 * Added to the anchor's measured height by the caption layout listener when the caption needs
	 * no "more" arrow; layout params take it as pixels.
	 */
	private int bottomArrowHeight = 76;
	private LinearLayout mSubTitleLayout;
	/**
	 * Set by setTextView so that the first layout pass after new text pins the anchor height even
	 * when the more-button ends up hidden; cleared after that pass.
	 */
	private boolean isFirstSubNameText = false;
	private View mAnchor;
	private int baseHeightAnchor = 0;
	private int mSubTitleLayoutHeight = 0;
	/**
	 * True once the caption is found to overflow three lines; then bottomArrowHeight is not added
	 * to the anchor height.
	 */
	private boolean isMoveSubName = false;
	/**
	 * Kept in a field so setTextView can remove the previous listener before it adds a new one.
	 */
	private View.OnLayoutChangeListener mSubNameLayoutListener;
	String mFamilyIdx;
	private RelativeLayout mInfoBar;

	View mLikeLayout;
	TextView mLikeCount;
	TextView mViewCount;

	/**
	 * These flags only lay content out behind the bars, which stay visible;
	 * setStatusBarFullScreen(true) adds the hide flags on top of the same three.
	 */
	private int uiOptions =  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

	/**
	 * Filled once in onCreate; the adapter holds this same list object, so its page count always
	 * matches.
	 */
	ArrayList<CardData> mTargetCardList = new ArrayList<CardData>();

	String concertIdx;

	private static final int UPDATE_INTEREST = 1;

	/**
	 * Created on the main thread, so handleMessage runs there; UPDATE_INTEREST sends another
	 * interest request.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what){
				case UPDATE_INTEREST:
					httpInterest();
					break;
			}
		}
	};
	/**
	 * Time of the last accepted like tap; starting at 0 lets the first tap always pass the 1500 ms
	 * gate.
	 */
	long lastClickedTime;
	SparkButton mLikeAction;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery);

		ImageView btnBack = (ImageView)findViewById(R.id.live_back);
		btnBack.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					v.setAlpha(0.6f);
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					v.setAlpha(1.0f);

				return false;
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});


		// 시스템 UI(상태바, 네비게이션바) 설정
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(uiOptions);

		concertIdx = getIntent().getStringExtra("CONCERT_IDX");

		// A null family index switches interest polling off, because httpInterest returns at once.
		mFamilyIdx = getIntent().getStringExtra("FAMILY_IDX");
		String contentIdx = getIntent().getStringExtra("CONTENT_IDX");
		String contentIdxFirst = getIntent().getStringExtra("CONTENT_IDX_FIRST");
		CardData cardData = null;

		// The first card whose content index matches CONTENT_IDX_FIRST decides the whole gallery:
		// type "2" contributes its child cards, type "3" contributes itself, and any other type
		// leaves the list empty, which closes the screen below. The CONTENT_IDX_FIRST extra must
		// be present, because equals is called on it.
		for( int i = 0; i < MainActivity.mCardList.size(); i++ ){
			cardData = MainActivity.mCardList.get(i);

			if(!contentIdxFirst.equals( cardData.getContentIdx())){
				continue;
			}

			if( "2".equals(cardData.getContentType())){
				for( CardData c : cardData.getData() ){
					mTargetCardList.add(c);
				}
			}else if( "3".equals(cardData.getContentType())){
				mTargetCardList.add(cardData);
			}

			break;
		}
		// Either nothing matched or the matched type contributed no cards; the activity closes
		// before any view lookup, so nothing below runs on an empty list.
		if (mTargetCardList.isEmpty()) {
			finish();
			return;
		}


		mInfoBar = (RelativeLayout)findViewById(R.id.info_bar);
		bottomBt = (LinearLayout)findViewById(R.id.bottom_bt);
		mAnchor = findViewById(R.id.anchor);
		mSubTitleLayout = (LinearLayout) findViewById(R.id.lL_subtitleBar);
		title = (TextView) findViewById(R.id.txt_name);
		index = (TextView)findViewById(R.id.txt_current);
		subNameTxt = (TextView) findViewById(R.id.txt_subName);

		mLikeLayout = findViewById(R.id.like_layout);

		mLikeCount = (TextView)findViewById(R.id.btn_like);
		mViewCount = (TextView)findViewById(R.id.btn_view);

		mLikeAction = (SparkButton)findViewById(R.id.like_action);
		mLikeAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Likes need a logged-in user; without one, only a toast is shown.
				if( ApplicationImpl.mUserData == null ){
					ApplicationImpl.showToast( R.string.msg_need_login );
					return;
				}

				long currentClickTime= System.currentTimeMillis();
				long elapsedTime=currentClickTime-lastClickedTime;
				// Debounce: a tap accepted at t=10000 ms makes a tap at 11200 (elapsed 1200) be
				// dropped, while a tap at 11600 (elapsed 1600) is accepted.
				if ( elapsedTime > 1500 ){
					// 클릭 처리
					mLikeAction.setChecked(true);
					mLikeAction.playAnimation();

					httpLike();
					lastClickedTime=currentClickTime;
				}
			}
		});

		// CONTENT_IDX must be present, since getStartPosition calls equals on it; an empty string
		// or no match starts at page 0.
		int position = getStartPosition( getIntent().getStringExtra("CONTENT_IDX") );

		mPagerAdapter = new PagerAdapterClass( getApplicationContext(), mTargetCardList);
		mPager = (ViewPager) findViewById(R.id.vp_gallery);
		mPager.setOnTouchListener( this );
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem( position );
		// Labels refresh only when scrolling goes idle, not in onPageSelected, so text does not
		// change mid-swipe.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			/**
			 * 페이지가 스크롤 되고 있을 때의 상태  SCROLL_STATE_DRAGGING / SCROLL_STATE_SETTLING / SCROLL_STATE_IDLE
			 */
			@Override
			public void onPageScrollStateChanged(int state) {
				if( state == ViewPager.SCROLL_STATE_IDLE ){
					setTextView();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});

		bottomBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between 3 and 30 lines, swapping the arrow drawable with it; setTextView
				// resets to 3 lines on every page change.
				if (subNameTxt.getMaxLines() == 3) {
					bottomBt.getChildAt(0).setBackgroundResource( R.drawable.viewer_txt_more_mirror );
					subNameTxt.setMaxLines(30);
				} else {
					bottomBt.getChildAt(0).setBackgroundResource( R.drawable.viewer_txt_more );
					subNameTxt.setMaxLines(3);
				}
			}
		});

		showInfoBar();
		setTextView();

		// Runs the refresh again 500 ms later, so the caption listener measures the anchor after
		// the first layout pass has run.
		mHandler.postDelayed( new Runnable(){
			public void run(){
				setTextView();
			}
		}, 500 );

		// Starts the polling chain; each request's onFinish schedules the next one 40 s later.
		httpInterest();
	}

	@Override
	protected void onDestroy()
	{
		// Pending polls are dropped and the handler is nulled, so callbacks arriving after close
		// skip rescheduling.
		mHandler.removeMessages(UPDATE_INTEREST);
		mHandler = null;
		super.onDestroy();
	}

	/**
	 * Returns the index of the first target card whose content index equals pContentIdx; for cards
	 * [A, B, C] and B's index it returns 1, and for no match or an empty string it returns 0.
	 */
	private int getStartPosition( String pContentIdx )
	{
		int position = 0;
		String contentIdx;

		if( !pContentIdx.equals("") ){
			for( int i = 0; i < mTargetCardList.size(); i++ ){
				contentIdx = mTargetCardList.get(i).getContentIdx();
				if( !pContentIdx.equals(contentIdx)){
					continue;
				}

				position = i;

				break;
			}
		}

		return position;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Read by the caption layout listener, which rebuilds the whole page text once after the
		// new configuration lays out.
		isConfigurationChanged = true;
	}

	private boolean isConfigurationChanged = false;


	/** pager 내용 세팅 **/
	private void setTextView()
	{
		// The current pager item drives every label; null or empty counts show as "0".
		String likeCount = mTargetCardList.get(mPager.getCurrentItem()).getLikeCount();

		if( likeCount == null || likeCount.isEmpty() ){
			likeCount = "0";
		}

		String viewCount = mTargetCardList.get(mPager.getCurrentItem()).getViewCount();
		if( viewCount == null || viewCount.isEmpty() ){
			viewCount = "0";
		}

		mLikeCount.setText( likeCount );
		mViewCount.setText( viewCount );

		String familyIdx = mTargetCardList.get(mPager.getCurrentItem()).getFamilyIdx();

		// The like button hides when the card has no family index or "0"; httpLike checks the same
		// condition before sending.
		if( familyIdx == null || "0".equals(familyIdx) ){
			mLikeAction.setVisibility(View.INVISIBLE);
		}else{
			mLikeAction.setVisibility(View.VISIBLE);
		}

		title.setText(mTargetCardList.get( mPager.getCurrentItem()).getTitle());

		int pageCount = mPagerAdapter.getCount();
		int position = mPager.getCurrentItem()+1;

		// One-based display: item 0 of 5 reads "(1/5)".
		index.setText( "(" + position + "/" + pageCount+")" );


		// Reset to visible before layout; the listener hides it again if the caption fits.
		bottomBt.setVisibility(View.VISIBLE);
		bottomBt.setAlpha(1);

		// The anchor is put back to weighted fill, so the next layout measures its natural height
		// before the listener pins it.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mAnchor.getLayoutParams();

		params.height = LinearLayout.LayoutParams.MATCH_PARENT;
		params.weight = 1.0f;

		mAnchor.setLayoutParams(params);

		// Collapsed to three lines so the listener can detect overflow from an ellipsis on the
		// third line.
		subNameTxt.setMaxLines(3);

		subNameTxt.setText( mTargetCardList.get(mPager.getCurrentItem()).getContent() );

		mSubTitleLayout.invalidate();

		isFirstSubNameText = true;

		isMoveSubName = false;


		//** bottom controller 때문에 3줄 미만일 경우 숨김 처리 ***//
		// Only the newest listener stays, so repeated calls do not pile them up.
		subNameTxt.removeOnLayoutChangeListener(mSubNameLayoutListener);
		subNameTxt.addOnLayoutChangeListener(mSubNameLayoutListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

				// 화면 설정 변경 후에는 내용을 다시 세팅함
				if( isConfigurationChanged ){
					isConfigurationChanged = false;
					setTextView();
					return;
				}
				Layout l = subNameTxt.getLayout();
				if (l != null) {
					int lines = l.getLineCount();
					// Three lines with an ellipsis on the last one means the text is cut, so the
					// more-button shows. Fewer than three lines hide it. More than three, as after
					// expanding, leave it unchanged.
					if( lines == 3 ){
						int ellipsisCount = l.getEllipsisCount(lines-1);
						if ( ellipsisCount > 0 ) {
							bottomBt.setVisibility(View.VISIBLE);
							bottomBt.setAlpha(1);
							isMoveSubName = true;
						} else{
							bottomBt.setVisibility(View.GONE);
							bottomBt.setAlpha(0);
						}
					}else if( lines < 3 ){
						bottomBt.setVisibility(View.GONE);
						bottomBt.setAlpha(0);
					}
				}
				// Pins the anchor to a fixed height; e.g. an anchor measured at 400 px with a
				// caption that fits becomes 476 px. Clearing isFirstSubNameText keeps a hidden
				// button from growing it again on later layouts.
				if( isFirstSubNameText || bottomBt.getVisibility() == View.VISIBLE){
					baseHeightAnchor = mAnchor.getHeight();
					mSubTitleLayoutHeight = mSubTitleLayout.getHeight();

					if( !isMoveSubName ){
						baseHeightAnchor += bottomArrowHeight;
					}

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mAnchor.getLayoutParams();
					params.height = baseHeightAnchor;
					mAnchor.setLayoutParams(params);

					isFirstSubNameText = false;
				}
			}
		});
	}



	/**
	 * Shows the info bar and restores the visible-bar flags; used at start and on every second
	 * tap.
	 */
	private void showInfoBar()
	{
		mInfoBar.setVisibility(View.VISIBLE);
		setStatusBarFullScreen(false);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId()){

			case R.id.live_back:
				finish();
				break;
		}
	}

	/**
	 * True adds HIDE_NAVIGATION and FULLSCREEN to hide both bars; false reapplies the field's
	 * flags. The local uiOptions in the true branch shadows the field.
	 */
	protected void setStatusBarFullScreen( boolean isFullScreen )
	{
		if ( isFullScreen )
		{
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN;

			decorView.setSystemUiVisibility(uiOptions);
		}
		else
		{
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility( uiOptions );
		}
	}



	/**
	 * True from ACTION_DOWN until movement passes the touch slop; an ACTION_UP while it is still
	 * true counts as a tap.
	 */
	boolean isToggle = false;
	float mLastMotionX = 0;
	float mLastMotionY = 0;

	private boolean handleTouch(View v, MotionEvent event)
	{
		//Paging 중 Touch 일 경우
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			isToggle = true;
			mLastMotionX = event.getX();
			mLastMotionY = event.getY();
		}
		if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			final float x = event.getX();
			final float y = event.getY();
			final int xDiff = Math.abs((int) (mLastMotionX - x));
			final int yDiff = Math.abs((int) (mLastMotionY - y));

			// Movement of at least the system touch slop on either axis, measured from the down
			// point, cancels the tap, so swipes and drags never toggle the bar.
			if(xDiff >= ViewConfiguration.get(this).getScaledTouchSlop() || yDiff >= ViewConfiguration.get(this).getScaledTouchSlop())
			{
				isToggle = false;
			}
		}

		if(event.getAction() == MotionEvent.ACTION_UP && isToggle == true)
		{
			isToggle = false;

			if(mInfoBar.getVisibility() == View.VISIBLE)
			{
				mInfoBar.setVisibility(View.INVISIBLE);
				setStatusBarFullScreen(true);
			}
			else
			{
				showInfoBar();
			}
		}
		// Returning false lets the pager or image view still handle the same events themselves.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return handleTouch(v, event);
	}

	/**
	 * Builds one page per card, adds it to the pager and returns the page view itself as the key,
	 * which isViewFromObject compares by identity.
	 */
	public class PagerAdapterClass extends PagerAdapter {

		LayoutInflater mInflater = null;
		private ArrayList<CardData> mTargetCardList;

		public PagerAdapterClass(Context context, ArrayList<CardData> cardDataList) {
			super();

			mInflater = LayoutInflater.from(context);
			mTargetCardList = cardDataList;

		}

		@Override
		public int getCount() {
			return mTargetCardList.size();
		}

		@Override
		public Object instantiateItem(View pager, final int position) {
			// Inflated with no parent, then added to the pager by instantiateItem.
			View v = mInflater.inflate(R.layout.viewpager_gallary, null );
			TouchImageView img = (TouchImageView) v.findViewById(R.id.image);
			ImageView movieImg = (ImageView) v.findViewById(R.id.movie_image);
			ImageView imgPlay = (ImageView) v.findViewById(R.id.img_play);
			ProgressBar pb = (ProgressBar) v.findViewById(R.id.loadingBar);


			// 콘텐츠 타입에 따라 표시할 이미지 URL 선택
			CardData mediaData = mTargetCardList.get(position);
			String contentType = mediaData.getContentType();

			// Types "2" and "3" load the full content URL and others the thumbnail; only type "1"
			// uses the movie view with the play button.
			String photoUrl = mediaData.getThumbUrl();

			if( "2".equals( contentType) || "3".equals( contentType) ){
				photoUrl =  mediaData.getContentUrl();
			}

			Boolean isMovie = "1".equals(mediaData.getContentType());

			// Both image views start invisible, and the chosen one is then passed to displayImage
			// together with the progress bar.
			img.setVisibility( View.INVISIBLE );
			movieImg.setVisibility( View.INVISIBLE );

			if( isMovie ){
				imgPlay.setVisibility( View.VISIBLE );
			}else{
				imgPlay.setVisibility( View.INVISIBLE );
			}


			if( isMovie ){
				ApplicationImpl.displayImage( photoUrl, movieImg, pb );
			}else{
				ApplicationImpl.displayImage( photoUrl, img, pb );
			}


			((ViewPager) pager).addView(v, 0);

			imgPlay.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens LiveActivity for this page's card; position is captured as final, so
					// each page's button keeps its own card.
					Intent i = new Intent( GalleryActivity.this, LiveActivity.class );

					i.putExtra( "MOVIE_URI", mTargetCardList.get(position).getContentUrl());
					i.putExtra( "MOVIE_TITLE", mTargetCardList.get(position).getTitle());
					i.putExtra( "CONCERT_IDX",concertIdx );
					i.putExtra( "CONTENT_IDX", mTargetCardList.get(position).getContentIdx());

					startActivity( i );
				}
			});

			// Image touches go through the same tap detection as the pager, so taps on a picture
			// also toggle the info bar.
			img.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return handleTouch(v, event);
				}
			});

			return v;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}

	/**
	 * LIKE
	 */
	private void httpLike()
	{
		// Likes the card on the current page; a missing or "0" family index sends nothing.
		final CardData cardData = mTargetCardList.get(mPager.getCurrentItem());
		final String familyIdx = cardData.getFamilyIdx();

		if( familyIdx == null || "0".equals(familyIdx) ){
			return;
		}

		RequestParams params = new RequestParams();
		params.put( "language", Locale.getDefault().getLanguage() );
		params.put( "app_idx", ApplicationImpl.APP_IDX );
		params.put( "family_idx", familyIdx );

		ApplicationImpl.mHttpClient.post("https://api.player.example/service/playerLikeContent.action", params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
				mLikeAction.setChecked(false);
				ApplicationImpl.showToast(R.string.logo_fail_network);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				String text = new String(response);

				Gson gson = new Gson();
				// The body is parsed by Gson into a map; LOGIN is passed on to revalidateLogin
				// before CODE is checked.
				Map<String, Object> result = gson.fromJson(text, HashMap.class);

				if (result != null)
				{
					// Save Session
					String login = (String) result.get("LOGIN");
					((ApplicationImpl)getApplication()).revalidateLogin(login);

					String code = (String) result.get("CODE");
					if ("SUCCESS".equals(code)) {

						// DATA is the new like count. It is written to the label and to every card
						// in the shared list with the same family index, including that card's
						// children.
						String data = (String) result.get("DATA");
						mLikeCount.setText( data );

						if( familyIdx == null || "0".equals(familyIdx) ){
							return;
						}
						// 해당 항목만 업데이트
						for( CardData cardData : MainActivity.mCardList ){
							if( familyIdx.equals( cardData.getFamilyIdx()) ){
								cardData.setLikeCount( data );
								if( cardData.getData() != null ){
									for( CardData card : cardData.getData() ){
										card.setLikeCount( data );
									}
								}
							}
						}
					}
				}

				// Clears the checked state 500 ms after any successful response, whatever its
				// CODE.
				mLikeAction.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						mLikeAction.setChecked(false);
					}
				},500);

				// 화면 종료 후 응답이 오면 핸들러가 없음
				if (mHandler != null) {
					// A like also restarts the 40 s interest timer, so the next poll comes 40 s
					// after the like.
					mHandler.removeMessages(UPDATE_INTEREST);
					mHandler.sendEmptyMessageDelayed(UPDATE_INTEREST, 1000 * 40);
				}

			}
		});
	}

	/**
	 * Interest
	 */
	private void httpInterest()
	{
		// Without a family index, no request is made and the polling chain never starts.
		if (mFamilyIdx == null) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("language", Locale.getDefault().getLanguage());
		params.put("app_idx", ApplicationImpl.APP_IDX);
		params.put("family_idx", mFamilyIdx);

		ApplicationImpl.mHttpClient.post("https://api.player.example/service/playerInterestView.action", params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
			}

			// After an answer or a failure alike, the next poll is scheduled.
			@Override
			public void onFinish()
			{
				// 화면 종료 후 응답이 오면 핸들러가 없음
				if (mHandler != null) {
					mHandler.removeMessages(UPDATE_INTEREST);
					mHandler.sendEmptyMessageDelayed(UPDATE_INTEREST, 1000 * 40);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				// Parsed the same way as in httpLike; on SUCCESS, the DATA map's VIEW_COUNT and
				// LIKE_COUNT are read when present.
				String text = new String(response);

				Gson gson = new Gson();
				Map<String, Object> result = gson.fromJson(text, HashMap.class);

				if (result != null)
				{
					// Save Session
					String login = (String) result.get("LOGIN");
					((ApplicationImpl)getApplication()).revalidateLogin(login);

					String code = (String) result.get("CODE");
					if ("SUCCESS".equals(code)) {
						Map<String, String> data = (Map) result.get("DATA");
						if (data != null) {
							String viewCount = null;
							String likeCount = null;

							if (data.containsKey("VIEW_COUNT")) {
								viewCount = data.get("VIEW_COUNT");
							}

							if (data.containsKey("LIKE_COUNT")) {
								likeCount = data.get("LIKE_COUNT");
							}


						}
					}
				}
			}
		});
	}
}
