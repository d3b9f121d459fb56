/*
 * Shows the content cards of one concert, chosen by the CONCERT_IDX extra. httpHome fetches the
 * content on create, on swipe refresh, on a language change and on the ACTION_REFRESH_VIEW
 * broadcast. Its answer replaces the static mEntireData and rebuilds the static mCardList through
 * refreshView. refreshView merges gallery entries that share a concert and MAIN_INDEX into one
 * card. CardAdapter draws card 0 as the title block and the other cards by content type.
 * onScrollChanged shrinks the title image, slides the list background and hides or shows the
 * toolbar. onDestroy clears the static state.
 */
package tv.quavetra.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import tv.quavetra.player.common.BlurBuilder;
import tv.quavetra.player.common.Utils;
import tv.quavetra.player.data.CardData;
import tv.quavetra.player.data.EntireData;
import tv.quavetra.player.view.TypeGalleryView;
import tv.quavetra.player.view.TypeImageView;
import tv.quavetra.player.view.TypeLinkView;
import tv.quavetra.player.view.TypeLiveView;
import tv.quavetra.player.view.TypeReplayView;
import tv.quavetra.player.view.TypeVodView;
import tv.quavetra.player.view.TypeWebView;

public class MainActivity extends BaseActivity implements ObservableScrollViewCallbacks, SwipeRefreshLayout.OnRefreshListener {

    /**
     * These are static, so they outlive the instance. They are filled by the httpHome callback and
     * reset in onDestroy.
     */
    public static EntireData mEntireData;
    public static ArrayList<CardData> mCardList = new ArrayList<CardData>();

    private View mToolbarView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CardAdapter mCardAdapter;
    private ObservableListView mListView;
    private View mListBackgroundView;
    private View mScrollGuide;
    private ImageView mTitleImageView;
    private ImageView mBtnFab;

    /**
     * Title image height in pixels: the screen height minus 44 dp, set once in setContentView.
     */
    private int mFlexibleSpaceImageHeight;

    /**
     * Concert index from the launching intent. It is sent with every content request and passed on
     * to MarketActivity.
     */
    private String mConcertidx;

    /**
     * Gates the scroll-guide animation so that it starts only on the first layout setup of this
     * instance.
     */
    private boolean isFirstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConcertidx = getIntent().getStringExtra("CONCERT_IDX");
        setContentView();

        IntentFilter filter = new IntentFilter(ApplicationImpl.ACTION_REFRESH_VIEW);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(conketBroadCastReceiver, filter);
        httpHome();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(conketBroadCastReceiver);

        mCardList.clear();
        mEntireData = null;
    }

    private void setContentView() {
        setContentView(R.layout.activity_main);

        ImageView btnBack = (ImageView) findViewById(R.id.setting_back);
        // Dims the button while it is pressed. It returns false so that the click listener still
        // receives the tap.
        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.6F);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setAlpha(1.0F);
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
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        
        mToolbarView = findViewById(R.id.dday_lly_actionbar);

        mCardAdapter = new CardAdapter();
        mListView = (ObservableListView) findViewById(R.id.list_view);
        mListView.setAdapter(mCardAdapter);
        mListView.setScrollViewCallbacks(this);

        mTitleImageView =  (ImageView) findViewById(R.id.image);
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        // When the platform provides a status bar height, the status_area strip takes that height.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            LinearLayout statusArea = ((LinearLayout) findViewById(R.id.status_area));
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) statusArea.getLayoutParams();

            param.height = statusBarHeight;
        }

        // For example, if 44 dp converts to 132 px on a screen 1920 px tall, the image height is
        // 1788 px.
        height = height - (int) Utils.convertDpToPx(this, 44);

        mFlexibleSpaceImageHeight = height;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTitleImageView.getLayoutParams();
        params.height = height;

        // A clickable list header whose height is the image height minus 120 dp. The first card
        // therefore overlaps the bottom 120 dp of the title image. The header also shifts list
        // positions by one against mCardList indexes.
        View paddingView = new View(this);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                mFlexibleSpaceImageHeight - (int) Utils.convertDpToPx(this, 100 + 20));
        paddingView.setLayoutParams(lp);

        paddingView.setClickable(true);
        mListView.addHeaderView(paddingView);

        mListBackgroundView = findViewById(R.id.list_background);
        mScrollGuide = findViewById(R.id.dday_guide_scroll);
        if (isFirstLaunch) {
            isFirstLaunch = false;
            // The guide view hides itself when the animation ends.
            Animation ani = AnimationUtils.loadAnimation(this, R.anim.ani_scroll_guide);
            mScrollGuide.startAnimation(ani);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mScrollGuide.setVisibility(View.GONE);
                }
            });
        } else {
            mScrollGuide.setVisibility(View.GONE);
        }

        mBtnFab = (ImageView) findViewById(R.id.btn_fab);
        // Hidden until refreshView finds a market entry that qualifies.
        mBtnFab.setVisibility(View.GONE);
        mBtnFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-out users get a toast. Otherwise a screenshot of the root view is stored
                // with the screen size before MarketActivity opens for this concert.
                if (ApplicationImpl.mUserData == null) {
                    ApplicationImpl.showToast(R.string.msg_need_login);
                } else {
                    DisplayMetrics dm = ApplicationImpl.mContext.getResources().getDisplayMetrics();
                    int screenWidth = dm.widthPixels;
                    int screenHeight = dm.heightPixels;

                    View content = findViewById(android.R.id.content).getRootView();
                    Bitmap captureBitmap = BlurBuilder.getScreenshot(content);
                    ApplicationImpl.setScreenCaptureImg(captureBitmap, screenWidth, screenHeight);

                    Intent intent = new Intent(ApplicationImpl.mContext, MarketActivity.class);
                    intent.putExtra("CONCERT_IDX", mConcertidx);
                    MainActivity.this.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        String lang = Locale.getDefault().getLanguage();
        // When the device language has changed since the last check, the push tag is rebuilt with
        // the same rule LogoActivity uses: the language itself if it is supported, otherwise "en".
        if (ApplicationImpl.nowLanguage.equalsIgnoreCase(lang) == false) {
            ApplicationImpl.nowLanguage = lang;
            List<String> tags = new ArrayList<String>();
            String topicLang = "en";
            if (ApplicationImpl.SUPPORT_LANGUAGES.contains(ApplicationImpl.nowLanguage)) {
                topicLang = ApplicationImpl.nowLanguage;
            }
            tags.add(ApplicationImpl.APP_IDX + "-" + topicLang);
            PushManager.setTags(getApplicationContext(), tags);
        }

        // Pulls like counts into the visible rows, for example after a return from another screen.
        updateView();
    }

    @Override
    protected void onLanguageChanged() {
        httpHome();
    }

    private void updateView() {
        // Walks the visible list positions. Position 0 is the padding header and position 1 is the
        // title card, so only positions above 1 are updated. Each of those maps to mCardList index
        // position − 1. For example, visible positions 3 to 6 are children 0 to 3 and cards 2 to
        // 5.
        int start = mListView.getFirstVisiblePosition();
        int end = mListView.getLastVisiblePosition();
        for (int i = start; i <= end; i++) {
            View v = mListView.getChildAt(i - start);
            if (v == null) {
                // Stops at the first position that has no child view.
                break;
            }

            if (i > 1) {
                CardData c = mCardList.get(i - 1);
                TextView t = (TextView) v.findViewById(R.id.btn_like);
                if (t != null) {
                    t.setText(c.getLikeCount());
                }
            }
        }
    }

    /**
     * Shows the market button if any market entry has OS "ANDROID", SALES_AREA "CN" and a
     * SALES_TYPE other than "0". The button is only ever made visible here. The method then
     * appends cards to mCardList, which the caller clears first.
     */
    private void refreshView() {
        boolean sales = false;

        for (Map market : mEntireData.getMarketList()) {
            String os = (String) market.get("OS");
            String salesType = (String) market.get("SALES_TYPE");
            String salesArea = (String) market.get("SALES_AREA");
            if ("ANDROID".equals(os) && "CN".equals(salesArea) && !"0".equals(salesType)) {
                sales = true;
                break;
            }
        }

        if (sales) {
            mBtnFab.setVisibility(View.VISIBLE);
        }

        // Local to one call, so gallery grouping happens only within a single answer.
        Map<String, CardData> galleryTypeMap = new HashMap<>();

        ArrayList<Map> contentList = mEntireData.getContentsList();
        if (contentList != null) {

            String color = mEntireData.getConcertColor();

            for (Map contentMap : contentList) {
                String contentIdx = (String) contentMap.get("CONTENT_IDX");
                String concertIdx = (String) contentMap.get("CONCERT_IDX");
                String language = (String) contentMap.get("LANGUAGE");
                String familyIdx = (String) contentMap.get("FAMILY_IDX");
                String likeCount = (String) contentMap.get("LIKE_COUNT");
                String viewCount = (String) contentMap.get("VIEW_COUNT");

                String entryIdx = (String) contentMap.get("ENTRY_IDX");
                String contentType = (String) contentMap.get("CONTENT_TYPE");
                String openType = (String) contentMap.get("OPEN_TYPE");
                String title = (String) contentMap.get("TITLE");
                String subTitle = (String) contentMap.get("TITLE_TYPE");
                String content = (String) contentMap.get("CONTENT");
                String contentUrl = (String) contentMap.get("CONTENT_URL");
                String thumbUrl = (String) contentMap.get("THUMB_URL");
                String displayWidth = (String) contentMap.get("THUMB_WIDTH");
                String displayHeight = (String) contentMap.get("THUMB_HEIGHT");
                String filesize = (String) contentMap.get("FILESIZE");
                String outputSeq = (String) contentMap.get("MAIN_INDEX");
                String subSeq = (String) contentMap.get("SUB_INDEX");
                String insertDate = (String) contentMap.get("INSERT_DATE");
                String updateDate = (String) contentMap.get("UPDATE_DATE");

                String startDate = (String) contentMap.get("START_DATE");
                String endDate = (String) contentMap.get("END_DATE");
                String elapsedTime = (String) contentMap.get("ELAPSED_TIME");
                String elapsedTimeEnd = (String) contentMap.get("ELAPSED_TIME_END");

                ArrayList<Map> subtitleList = (ArrayList<Map>) contentMap.get("SUBTITLE_LIST");

                // Builds one card per content entry; the extra fields are filled through the
                // setters below.
                CardData cardData = new CardData(contentIdx, concertIdx, language, familyIdx, entryIdx, contentType, openType, title, subTitle, content, contentUrl, thumbUrl, displayWidth, displayHeight, filesize, null, outputSeq, subSeq, insertDate, updateDate, null);
                cardData.setConcertColor(color);
                cardData.setLikeCount(likeCount);
                cardData.setViewCount(viewCount);
                cardData.setStartDate(startDate);
                cardData.setEndDate(endDate);
                cardData.setElapsedTime(elapsedTime);
                cardData.setElapsedTimeEnd(elapsedTimeEnd);
                // Each card first adds itself through addData. Later gallery entries with the same
                // key are added to that first card.
                cardData.addData(cardData);
                cardData.setSubtitleList(subtitleList);

                boolean pass = false;
                // For content type "2" the key is concert index and MAIN_INDEX: concert "12" with
                // MAIN_INDEX "3" gives "12-3". The first entry with a key enters the list. Later
                // ones join it and are not listed on their own, so the first entry fixes the
                // order.
                if ("2".equals(contentType)) {
                    String key = concertIdx + "-" + outputSeq;
                    if (galleryTypeMap.containsKey(key)) {
                        galleryTypeMap.get(key).addData(cardData);
                        pass = true;
                    } else {
                        galleryTypeMap.put(key, cardData);
                    }
                }

                if (!pass) {
                    mCardList.add(cardData);
                }
            }

            // The adapter is notified only after the whole list is built.
            mCardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Direction 0 means scrollY is growing and 1 means it is shrinking. baseScrollY is the scroll
     * position where the direction last changed.
     */
    int mNowScrollDirection;
    int prevScrollY = 0;
    int baseScrollY = 0;

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Below 5/8 of the image height the toolbar stays in place; with an image height of 1788,
        // that is 894 + 223 = 1117 px.
        if(scrollY <= mFlexibleSpaceImageHeight / 2 + mFlexibleSpaceImageHeight / 8) {
            mToolbarView.setTranslationY(0);
        } else if (scrollY > prevScrollY) {
            if(mNowScrollDirection != 0) {
                baseScrollY = scrollY;
                mNowScrollDirection = 0;
            }
            // Scrolling down moves the toolbar up by the distance covered since the direction
            // changed. There is no clamp here.
            mToolbarView.setTranslationY(-(scrollY - baseScrollY));
        } else if(scrollY < prevScrollY) {
            if(mNowScrollDirection != 1) {
                baseScrollY = scrollY;
                mNowScrollDirection = 1;
            }
            // Scrolling up puts the toolbar 100 px above its rest position, then slides it down
            // until the cap at 0. With base 2000, scrollY 1950 gives −50 and scrollY 1900 gives 0.
            float r = baseScrollY - scrollY - 100;
            if(r > 0) r = 0;
            mToolbarView.setTranslationY(r);
        }
        // An unchanged scrollY leaves the toolbar where it is.
        prevScrollY = scrollY;

        // The background follows the image's bottom edge and stops at 0; an image height of 1788
        // at scroll 500 gives 1288.
        ViewHelper.setTranslationY(mListBackgroundView, Math.max(0, -scrollY + mFlexibleSpaceImageHeight));

        // The title image shrinks by the scrolled amount, down to nothing.
        int height = Math.max(0, mFlexibleSpaceImageHeight - scrollY);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTitleImageView.getLayoutParams();
        params.height = height;
        mTitleImageView.setLayoutParams(params);
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * Sends the device language, app index and concert index. Both callbacks stop the swipe
     * spinner.
     */
    private void httpHome() {
        RequestParams params = new RequestParams();
        params.put("language", Locale.getDefault().getLanguage());
        params.put("app_idx", ApplicationImpl.APP_IDX);
        params.put("concert_idx", mConcertidx);
        ApplicationImpl.mHttpClient.post("https://service.example/player/playerContent.action", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // An answer after onDestroy would refill the shared cards that it reset.
                if (isDestroyed()) {
                    return;
                }
                String text = new String(response);

                Gson gson = new Gson();
                Map result = gson.fromJson(text, HashMap.class);
                // A body that parses to null leaves the current cards and data in place.
                if (result != null) {
                    String login = (String) result.get("LOGIN");
                    ((ApplicationImpl) MainActivity.this.getApplication()).revalidateLogin(login);

                    // Cleared before the parse so that refreshView rebuilds from empty instead of
                    // adding duplicates.
                    MainActivity.mCardList.clear();

                    Map data = (Map) result.get("DATA");

                    mEntireData = new EntireData();
                    mEntireData.parse(data);

                    refreshView();
                }

                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        httpHome();
    }

    /**
     * Backed directly by mCardList, so adapter index i is list position i + 1 behind the padding
     * header. getItem and getItemId are placeholders. Each getView call builds a new view and
     * ignores the recycled one.
     */
    private class CardAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCardList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CardData cardData = mCardList.get(i);
            LinearLayout layout;

            // The title row takes its text from card 0 and its counts from mEntireData. Card 0's
            // thumbnail goes into the title image outside the list, not into the row.
            if (i == 0) {
                layout = (LinearLayout) View.inflate(getApplicationContext(), R.layout.view_title, null);
                String thumbUrl = cardData.getThumbUrl();

                TextView title1 = (TextView) layout.findViewById(R.id.main_title1);
                TextView title2 = (TextView) layout.findViewById(R.id.main_title2);
                TextView content = (TextView) layout.findViewById(R.id.main_content);
                TextView viewCountView = (TextView) layout.findViewById(R.id.btn_view);
                TextView likeCountView = (TextView) layout.findViewById(R.id.btn_like);

                title1.setText(cardData.getTitle());
                title2.setText(cardData.getSubTitle());
                content.setText(cardData.getContent());

                viewCountView.setText(mEntireData.getViewCount());
                likeCountView.setText(mEntireData.getLikeCount());

                ApplicationImpl.displayImage(thumbUrl, mTitleImageView, null);
            } else {
                String contentType = cardData.getContentType();

                // Types 1, 2, 3, 5, 6, 7 and 8 have their own view. Any other value, "4" included,
                // falls back to TypeImageView.
                if ("1".equals(contentType)) {
                    layout = new TypeVodView(MainActivity.this, cardData);

                } else if ("2".equals(contentType)) {
                    layout = new TypeGalleryView(MainActivity.this, cardData);

                } else if ("3".equals(contentType)) {
                    layout = new TypeImageView(MainActivity.this, cardData);

                } else if ("5".equals(contentType)) {
                    layout = new TypeLiveView(MainActivity.this, cardData);

                } else if ("6".equals(contentType)) {
                    layout = new TypeReplayView(MainActivity.this, cardData);

                } else if ("7".equals(contentType)) {
                    layout = new TypeLinkView(MainActivity.this, cardData);

                } else if ("8".equals(contentType)) {
                    layout = new TypeWebView(MainActivity.this, cardData);

                } else {
                    layout = new TypeImageView(MainActivity.this, cardData);
                }
            }

            return layout;
        }
    }

    /**
     * Created with the activity, and used for both the register and the unregister call.
     */
    ConketBroadCastReceiver conketBroadCastReceiver = new ConketBroadCastReceiver();

    public class ConketBroadCastReceiver extends BroadcastReceiver {
        // Reloads the content when a refresh broadcast arrives
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ApplicationImpl.ACTION_REFRESH_VIEW)) {
                // Posting defers httpHome until after onReceive has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        httpHome();
                    }
                });
            }
        }
    }

}
