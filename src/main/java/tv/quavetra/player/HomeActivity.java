/*
 * Shows a list of group rows loaded page by page from a web service, a drawer of categories that
 * filter the list, and a banner pager that advances itself on a timer. httpHome posts the
 * category, a group cursor, the language and the app index. Its response replaces or extends
 * mDataList and moves the cursor mLastGroupIdx to the last row's GROUP_IDX, and GroupAdapter then
 * draws the rows. The list's scroll listener calls httpHome again at the end of the list, while
 * mIsMoreLoadingStop blocks loads during a request and after a short page. Pull-to-refresh, the
 * home entry, a drawer choice and the refresh broadcast all go through onRefresh, which resets the
 * cursor first, and menu items, banners and login state come from static fields of
 * ApplicationImpl.
 */
package tv.quavetra.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import tv.quavetra.player.common.BlurBuilder;
import tv.quavetra.player.common.FixedSpeedScroller;
import tv.quavetra.player.common.Utils;

public class HomeActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Request code shared by the profile and login screens, so onActivityResult refreshes the
     * login label whichever of the two was opened.
     */
    public static final int LOGIN_RESPONSE = 1000;
    /**
     * Message code for the banner auto-advance; it is posted delayed and removed again while the
     * user drags the pager.
     */
    public static final int BANNER_SCROLL = 0;

    ListView mListView;
    GroupAdapter mGroupAdapter;

    /**
     * Rows of the main list, each a map parsed from the response's DATA array; GroupAdapter,
     * updateView and the row click listener all index into it by list position.
     */
    ArrayList<Map> mDataList = new ArrayList<Map>();

    /**
     * Selected drawer category sent as category_idx; null means the home entry, and MenuAdapter
     * then highlights no category row.
     */
    String mNowCategoryIdx = null;
    /**
     * Paging cursor: the GROUP_IDX of the last row received so far, or null to ask for the first
     * page.
     */
    String mLastGroupIdx = null;
    /**
     * Footer end marker, made visible once a page shorter than 50 rows arrives.
     */
    ImageView mLastIv;
    LinearLayout mProgressLayout;

    /**
     * Starts false so the first scroll callback may load; set true while a request runs and after
     * the last page, which stops scroll-triggered loads.
     */
    boolean mIsMoreLoadingStop;
    LinearLayout mHome;
    NavigationView mNavigationView;
    TextView mHomeTitle;
    MenuAdapter mMenuAdapter;
    ViewPager mBannerPager;
    BannerAdapter mBannerAdapter;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only delivers broadcasts while
     * the activity exists.
     */
    ConketBroadCastReceiver conketBroadCastReceiver = new ConketBroadCastReceiver();

    // Advances the banner pager to the next page, wrapping around to the first
    Handler mHandler = new Handler() {
        // With 3 banners on page 1 the pager moves to page 2; on page 2, 3 > 3 fails and it wraps
        // to page 0. Zero or one banner leaves the pager alone. The message does not repost
        // itself; the page change listener posts the next one each time the pager settles back to
        // idle.
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case BANNER_SCROLL: {
                    int pageCount = ApplicationImpl.mBannerList.size();
                    if (pageCount > 1) {
                        int i = mBannerPager.getCurrentItem();
                        if (pageCount > i + 1) {
                            mBannerPager.setCurrentItem(++i);
                        } else {
                            mBannerPager.setCurrentItem(0);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * One page per entry of ApplicationImpl.mBannerList, each showing that entry's THUMB_URL image
     * with its own loading bar.
     */
    class BannerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            View itemView = View.inflate(HomeActivity.this, R.layout.view_banner_item, null);
            ImageView thumbImg = (ImageView) itemView.findViewById(R.id.banner_thumb);
            ProgressBar prog = (ProgressBar) itemView.findViewById(R.id.loadingBar);
            String bannerThumbUrl = (String) ApplicationImpl.mBannerList.get(position).get("THUMB_URL");

            ApplicationImpl.displayImage(bannerThumbUrl, thumbImg, prog);

            collection.addView(itemView, 0);

            return itemView;
        }
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }
        @Override
        public int getCount() {
            return ApplicationImpl.mBannerList.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity is the
            // match.
            return view == object;
        }
        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, so a
            // changed banner list is fully redrawn.
            return POSITION_NONE;
        }
    }

    TextView mBtnLogin;
    ImageView mBtnSetting;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True for two seconds after a first back press; a second press in that window finishes the
     * activity.
     */
    boolean isFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views and adapters are built before the receiver is registered, so a refresh
        // broadcast always finds them in place.
        setContentView();

        IntentFilter filter = new IntentFilter(ApplicationImpl.ACTION_REFRESH_VIEW);

        registerReceiver(conketBroadCastReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        String nowLanguage = Locale.getDefault().getLanguage();
        // ApplicationImpl.nowLanguage must not be null here; the push tag is only rewritten when
        // the device language changed since it was last recorded.
        if(!ApplicationImpl.nowLanguage.equalsIgnoreCase(nowLanguage)) {
            ApplicationImpl.nowLanguage = nowLanguage;
            List<String> tags = new ArrayList<String>();
            // Unsupported languages fall back to "en": with "fr" unsupported, the tag becomes
            // "9-en", the app_idx and the language.
            String cLanguage = "en";
            if(ApplicationImpl.SUPPORT_LANGUAGES.contains(ApplicationImpl.nowLanguage)) {
                cLanguage = ApplicationImpl.nowLanguage;
            }
            tags.add(ApplicationImpl.APP_IDX + "-" + cLanguage);
            // Replaces the device's push tags with this single app and language tag.
            PushManager.setTags(getApplicationContext(), tags);
        }

        // Rewrites the counts of on-screen rows from mDataList on every resume, without sending a
        // request.
        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(conketBroadCastReceiver);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Walks only the rows now on screen and stops at the first position without a child view;
     * missing or empty counts are shown as "0", as GroupAdapter does.
     */
    private void updateView() {
        int start = mListView.getFirstVisiblePosition();
        int end = mListView.getLastVisiblePosition();
        // getChildAt is relative to the first visible row: with first visible 10, row 12 is child
        // 2. Counts are rewritten in place without rebuilding the rows. The footer after the last
        // row has none.
        for (int index = start; index <= end && index < mDataList.size(); index++) {
            View v = mListView.getChildAt(index - start);
            // A row may not be laid out yet, for example before the first layout pass after a data
            // change.
            if (v == null) {
                break;
            }
            Map item = mDataList.get(index);

            String viewCountStr = (String) item.get("VIEW_COUNT");
            String likeCountStr = (String) item.get("LIKE_COUNT");

            TextView btnView = (TextView) v.findViewById(R.id.btn_view);
            TextView btnLike = (TextView) v.findViewById(R.id.btn_like);

            if(viewCountStr == null || viewCountStr.isEmpty()) viewCountStr = "0";
            btnView.setText(viewCountStr);

            if(likeCountStr == null || likeCountStr.isEmpty()) likeCountStr = "0";
            btnLike.setText(likeCountStr);
        }
    }

    /**
     * The null check covers a pager state change arriving before the swipe layout field is set,
     * since the pager listener is installed earlier in setContentView.
     */
    private void enableDisableSwipeRefresh(boolean enable) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(enable);
        }
    }

    /**
     * Builds every view and listener; mBtnLogin must be found before refreshNavigationView runs,
     * and mListView must exist before onResume calls updateView.
     */
    private void setContentView() {
        setContentView(R.layout.activity_home);

        mBtnSetting = (ImageView) findViewById(R.id.btn_setting);
        mBtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores a capture of the whole window together with the display size in
                // ApplicationImpl before the setting screen opens.
                Display display = getWindowManager().getDefaultDisplay();
                int width = display.getWidth();
                int height = display.getHeight();
                View rootView = findViewById(android.R.id.content).getRootView();
                ApplicationImpl.setScreenCaptureImg(BlurBuilder.getScreenshot(rootView), width, height);
                startActivity(new Intent(getApplicationContext(), SettingActivity.class));
            }
        });

        mBtnLogin = (TextView) findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Display display = getWindowManager().getDefaultDisplay();
                    int width = display.getWidth();
                    int height = display.getHeight();
                    View rootView = findViewById(android.R.id.content).getRootView();
                    ApplicationImpl.setScreenCaptureImg(BlurBuilder.getScreenshot(rootView), width, height);
                    // A signed-in user goes to the profile screen, anyone else to the login
                    // screen; both return through LOGIN_RESPONSE.
                    if(ApplicationImpl.mUserData != null) {
                        startActivityForResult(new Intent(getApplicationContext(), ProfileActivity.class), LOGIN_RESPONSE);
                    } else {
                        startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), LOGIN_RESPONSE);
                    }
                }
            }
        );

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, the drawer cannot be swiped open; it opens only through the menu button's
        // openDrawer call.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.openDrawer(GravityCompat.START);
            }
        });
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mHomeTitle = (TextView) mNavigationView.findViewById(R.id.home_title);
        mHome = (LinearLayout) mNavigationView.findViewById(R.id.home);
        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same highlight colours that MenuAdapter gives the selected category
                // row.
                view.setBackgroundColor(Color.rgb(207,237,241));
                mHomeTitle.setTextColor(Color.rgb(35, 184, 204));
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);

                // Clearing the category selects home; notifying the menu adapter removes the old
                // row highlight, and onRefresh reloads from the first page.
                mNowCategoryIdx = null;
                mMenuAdapter.notifyDataSetChanged();
                onRefresh();
            }
        });

        // Runs after mBtnLogin is assigned above, since it writes the user's name or the login
        // text into it.
        refreshNavigationView();

        mMenuAdapter = new MenuAdapter();
        ListView menuView = (ListView) mNavigationView.findViewById(R.id.menu_list);
        menuView.setAdapter(mMenuAdapter);
        menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The menu list has no header, so the click position indexes
                // ApplicationImpl.mMenuList directly.
                Map item = ApplicationImpl.mMenuList.get(position);

                // Un-highlights the home entry, which the menu adapter does not draw.
                mHome.setBackgroundColor(Color.WHITE);
                mHomeTitle.setTextColor(Color.GRAY);

                // The new category takes effect in the next request, which onRefresh below starts
                // from the first page.
                mNowCategoryIdx = (String) item.get("CATEGORY_IDX");
                mMenuAdapter.notifyDataSetChanged();
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                onRefresh();
            }
        });

        RelativeLayout footer = (RelativeLayout)View.inflate(this, R.layout.view_progress_text, null);
        mLastIv = (ImageView) footer.findViewById(R.id.last_iv);
        mProgressLayout = (LinearLayout) footer.findViewById(R.id.progress_layout);

        mGroupAdapter = new GroupAdapter();
        mListView = (ListView) findViewById(R.id.list_view);
        // The footer is added as not selectable, so clicks on it never reach the item listener; it
        // holds the loading progress and the end marker.
        mListView.addFooterView(footer, null, false);
        mListView.setAdapter(mGroupAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only a footer is added, never a header, so a clicked position is a direct index
                // into mDataList.
                Map item = mDataList.get(position);
                String concertIdx = (String) item.get("CONCERT_IDX");
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("CONCERT_IDX", concertIdx);
                startActivity(intent);
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastItem = firstVisibleItem + visibleItemCount;
                // An empty list also matches once its footer is laid out (0 + 1 == 1), so this
                // listener starts the first load.
                if (lastItem == totalItemCount) {
                    // onScroll fires repeatedly while the end is visible; httpHome sets the flag
                    // at once, so only one page request runs at a time from here.
                    if (!mIsMoreLoadingStop) {
                        httpHome();
                    }
                }
            }
        });

        mBannerAdapter = new BannerAdapter();

        LinearLayout bannerLayout = (LinearLayout)View.inflate(this, R.layout.view_banner, null);
        mBannerPager = (ViewPager) bannerLayout.findViewById(R.id.viewPager);
        // Swap the pager's private scroller to control the page animation speed
        try {
            Field scrollerField = null;
            // If ViewPager has no such field the exception is printed and the pager keeps its own
            // scroller.
            scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(mBannerPager.getContext(), new DecelerateInterpolator());
            scrollerField.set(mBannerPager, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        mBannerPager.setAdapter(mBannerAdapter);
        mBannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int i) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is off whenever the banner is not idle, so dragging the banner
                // does not also start a refresh.
                enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Each time the pager comes to rest, including after an automatic move, the
                    // next advance is scheduled 4 seconds later.
                    mHandler.sendEmptyMessageDelayed(BANNER_SCROLL, 4000);
                } else {
                    // A drag or settle cancels the pending advance so it cannot jump pages under
                    // the user's finger.
                    mHandler.removeMessages(BANNER_SCROLL);
                }
            }
        });
        // The first advance comes 5 seconds after the views are built; later ones follow the
        // 4-second rule above.
        mHandler.sendEmptyMessageDelayed(BANNER_SCROLL, 5000);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Shows the signed-in user's name on the login button, or the login label when nobody is
     * signed in.
     */
    private void refreshNavigationView() {
        if(ApplicationImpl.mUserData != null) {
            mBtnLogin.setText(ApplicationImpl.mUserData.getName());
        } else {
            mBtnLogin.setText(R.string.btn_login);
        }
    }

    // A second back press within two seconds finishes the activity
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // finish() is only called here in this class; the onBackPressed override below
                // never finishes the activity.
                if(isFinish) {
                    finish();
                } else {
                    isFinish = true;
                    ApplicationImpl.showToast(getString(R.string.toast_one_more_back_press));
                    // Posted on mHandler, so onDestroy's removeCallbacksAndMessages also drops
                    // this pending reset.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isFinish = false;
                        }
                    }, 2000);
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Without a call to super, back here only closes an open drawer and otherwise does
        // nothing.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case LOGIN_RESPONSE: {
                // Only a result of RESULT_OK refreshes the label, with the same name-or-login rule
                // as refreshNavigationView.
                if(resultCode == RESULT_OK) {
                    if(ApplicationImpl.mUserData != null) {
                        mBtnLogin.setText(ApplicationImpl.mUserData.getName());
                    } else {
                        mBtnLogin.setText(R.string.btn_login);
                    }
                }
            }
        }
    }

    /**
     * These callbacks are required by ObservableScrollViewCallbacks; all three do nothing.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    @Override
    public void onRefresh() {
        // With the cursor null the request asks for the first page, and its response clears
        // mDataList before adding rows.
        mLastGroupIdx = null;
        httpHome();
    }


    /**
     * Also called directly from the scroll listener and the broadcast receiver; unlike the scroll
     * path, a call through onRefresh does not check mIsMoreLoadingStop.
     */
    private void httpHome() {
        // Raised before the request so scroll callbacks during the request send no second page
        // request.
        mIsMoreLoadingStop = true;

        RequestParams params = new RequestParams();
        params.put("category_idx", mNowCategoryIdx);
        params.put("group_idx", mLastGroupIdx);
        // Captured now because mLastGroupIdx may change before the response arrives; the handler
        // uses this copy to tell a first page from a later one.
        final String requestedGroupIdx = mLastGroupIdx;
        params.put("language", Locale.getDefault().getLanguage());
        params.put("app_idx", ApplicationImpl.APP_IDX);

        ApplicationImpl.mHttpClient.post("https://service.player.example/player/playerGroup.action", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset.
                String response = new String(responseBody);
                Gson gson = new Gson();
                // Parsed as an untyped map, where Gson turns JSON numbers into Double, so the
                // String casts here and in the adapters need these fields sent as JSON strings.
                Map rMap = gson.fromJson(response, HashMap.class);
                if (rMap != null) {
                    String login = (String) rMap.get("LOGIN");
                    ((ApplicationImpl)getApplication()).revalidateLogin(login);
                    // The first page replaces the rows; a later page is appended to them.
                    if (requestedGroupIdx == null) {
                        mDataList.clear();
                    }
                    // DATA must be present, since its size is read without a null check.
                    List eList = (List) rMap.get("DATA");
                    // An empty page leaves both the cursor and the rows unchanged.
                    if (eList.size() > 0) {
                        Map eItem = (Map) eList.get(eList.size() - 1);
                        mLastGroupIdx = (String) eItem.get("GROUP_IDX");
                        mDataList.addAll(eList);
                    }
                    // Pages hold up to 50 rows: a page of 50 re-enables scroll loading, while a
                    // page of 37 marks the end, shows the end marker and hides the progress.
                    if (eList.size() < 50) {
                        mIsMoreLoadingStop = true;
                        mLastIv.setVisibility(View.VISIBLE);
                        mProgressLayout.setVisibility(View.GONE);
                    } else {
                        mIsMoreLoadingStop = false;
                    }
                    // Redraws the list after both a replace and an append.
                    mGroupAdapter.notifyDataSetChanged();
                }
                // The refresh spinner stops on success and on failure; after a failure or a null
                // body the loading flag stays true, so only a refresh loads again.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Draws one row per mDataList entry; a new row is inflated on each call, and getItem and
     * getItemId return fixed values that the shown code never reads.
     */
    private class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDataList.size();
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
            final Map item = mDataList.get(i);

            switch(i) {
                default: {
                    String thumbUrl = (String) item.get("THUMB_URL");
                    String type = (String) item.get("TITLE");
                    String title = (String) item.get("SUB_TITLE");
                    String content = (String) item.get("CONTENT");
                    String familyIdx = (String) item.get("FAMILY_IDX");
                    String viewCountStr = (String) item.get("VIEW_COUNT");
                    String likeCountStr = (String) item.get("LIKE_COUNT");

                    String eventType = (String) item.get("EVENT_TYPE");
                    String eventDate = (String) item.get("EVENT_DATE");
                    String displayWidth = (String) item.get("DISPLAY_WIDTH");
                    String displayHeight = (String) item.get("DISPLAY_HEIGHT");

                    // Converts the event date with Utils.convertCurrentTimeZone before it is
                    // shown.
                    eventDate = Utils.convertCurrentTimeZone(eventDate);

                    String elapsedTime = (String) item.get("ELAPSED_TIME");

                    if(elapsedTime != null && !elapsedTime.isEmpty()) {
                        // An ELAPSED_TIME that is not an integer string makes parseInt throw here.
                        elapsedTime = Utils.pad(Integer.parseInt(elapsedTime));
                    }

                    view = View.inflate(getApplicationContext(), R.layout.view_type_group, null);
                    TextView titleType = (TextView) view.findViewById(R.id.title_type);
                    TextView titleFamily = (TextView) view.findViewById(R.id.title);
                    ImageView typeBThumb = (ImageView) view.findViewById(R.id.type_b_thumb);
                    TextView titleContent = (TextView) view.findViewById(R.id.content);
                    ProgressBar prog = (ProgressBar) view.findViewById(R.id.loadingBar);

                    LinearLayout likeLayout = (LinearLayout) view.findViewById(R.id.like_layout);
                    TextView btnView = (TextView) view.findViewById(R.id.btn_view);
                    TextView btnLike = (TextView) view.findViewById(R.id.btn_like);

                    TextView eventDateTv = (TextView) view.findViewById(R.id.event_date);
                    TextView eventTypeTv = (TextView) view.findViewById(R.id.event_type);
                    TextView circleTitle = (TextView) view.findViewById(R.id.circle_title);
                    TextView elapsedTimeTv = (TextView) view.findViewById(R.id.elapsed_time);
                    LinearLayout circleDday = (LinearLayout) view.findViewById(R.id.circle_dday);
                    RelativeLayout circle = (RelativeLayout) view.findViewById(R.id.pink_circle);

                    // A missing size becomes "0", which the height formula below turns into a zero
                    // height.
                    if(displayWidth == null || displayWidth.isEmpty()) displayWidth = "0";
                    if(displayHeight == null || displayHeight.isEmpty()) displayHeight = "0";

                    int eWidth = Integer.parseInt(displayWidth);
                    int eHeight = Integer.parseInt(displayHeight);

                    // Scale the thumbnail to the screen width, keeping its aspect ratio
                    int viewWidth = ApplicationImpl.mContext.getResources().getDisplayMetrics().widthPixels;
                    // Integer math, multiplied before dividing: a 1280x720 image on a 1080 px wide
                    // screen gets 1080 * 720 / 1280 = 607 px height. A missing height gives a
                    // height of 0, and so does a missing width.
                    int viewHeight = eWidth == 0 ? 0 : viewWidth * eHeight / eWidth;

                    // Sets the thumbnail size through its existing layout parameters before the
                    // row is attached.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) typeBThumb.getLayoutParams();
                    layoutParams.width = viewWidth;
                    layoutParams.height = viewHeight;

                    ApplicationImpl.displayImage(thumbUrl, typeBThumb, prog);

                    titleType.setText(type);
                    titleFamily.setText(title);
                    titleContent.setText(content);

                    eventDateTv.setText(eventDate);
                    // Only the exact string "0" shows the live label; any other value, including
                    // null, shows the on-air label.
                    if("0".equals(eventType)) {
                        eventTypeTv.setText(R.string.live);
                    } else {
                        eventTypeTv.setText(R.string.onair);
                    }

                    circle.setVisibility(View.VISIBLE);
                    // The sign of the elapsed time picks the badge: above zero shows the time,
                    // zero shows the D-day block, below zero or none hides the whole circle.
                    if(elapsedTime == null || elapsedTime.isEmpty()) {
                        circle.setVisibility(View.GONE);
                    } else if(Integer.parseInt(elapsedTime) > 0) {
                        circleTitle.setVisibility(View.VISIBLE);
                        elapsedTimeTv.setVisibility(View.VISIBLE);
                        circleDday.setVisibility(View.GONE);
                        elapsedTimeTv.setText(elapsedTime);
                    } else if(Integer.parseInt(elapsedTime) == 0) {
                        circleTitle.setVisibility(View.GONE);
                        elapsedTimeTv.setVisibility(View.GONE);
                        circleDday.setVisibility(View.VISIBLE);
                    } else {
                        circle.setVisibility(View.GONE);
                    }

                    // Missing or empty counts are shown as "0", matching updateView.
                    if(viewCountStr == null || viewCountStr.isEmpty()) viewCountStr = "0";
                    btnView.setText(viewCountStr);

                    if(likeCountStr == null || likeCountStr.isEmpty()) likeCountStr = "0";
                    btnLike.setText(likeCountStr);

                    break;
                }
            }
            return view;
        }
    }

    /**
     * Draws one row per entry of ApplicationImpl.mMenuList and colours the row whose CATEGORY_IDX
     * equals mNowCategoryIdx.
     */
    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ApplicationImpl.mMenuList.size();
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
            final Map item = ApplicationImpl.mMenuList.get(i);

            view = View.inflate(getApplicationContext(), R.layout.item_menu, null);
            TextView title = (TextView) view.findViewById(R.id.title);

            String categoryIdx = (String) item.get("CATEGORY_IDX");
            String categoryName = (String) item.get("CATEGORY_NAME");

            // CATEGORY_IDX must not be null, as equals is called on it; a null mNowCategoryIdx
            // matches no row.
            if(categoryIdx.equals(mNowCategoryIdx)) {
                view.setBackgroundColor(Color.rgb(207,237,241));
                title.setTextColor(Color.rgb(35,184,204));
            } else {
                view.setBackgroundColor(Color.WHITE);
                title.setTextColor(Color.GRAY);
            }
            title.setText(categoryName);
            return view;
        }
    }

    /**
     * On the refresh broadcast, reloads the list from the first page and updates the login label.
     */
    public class ConketBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ApplicationImpl.ACTION_REFRESH_VIEW)) {
                // The Handler is created on the thread running onReceive, and posting defers the
                // reload until after onReceive returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // onRefresh already resets the cursor and starts a request, so the
                        // httpHome call below sends a second first-page request.
                        onRefresh();
                        refreshNavigationView();
                        httpHome();
                    }
                });
            }
        }
    }
}
