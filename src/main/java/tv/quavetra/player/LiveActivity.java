/*
 * Plays one video card full screen, either a stream from the URL extra or a file from MOVIE_URI,
 * next to a live chat and like and view counters. The MediaPlayer is built in surfaceCreated,
 * which calls init to set the source and prepare. onPrepared starts playback, and setProgressTh
 * starts a 100 ms TimerTask that moves the seek bar and shows SRT captions. Chat arrives on a
 * background thread subscribed to a RabbitMQ topic exchange and reaches the list through a
 * main-thread Handler, while sending, history and likes go over HTTP. mHandler clears captions and
 * drives a 40 s refresh of the counts, and onDestroy nulls it so late callbacks stop rescheduling.
 */
package tv.quavetra.player;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.varunest.sparkbutton.SparkButton;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.mozilla.universalchardet.UniversalDetector;

import tv.quavetra.player.common.SRTParser;
import tv.quavetra.player.common.Utils;
import tv.quavetra.player.data.CardData;

/**
 * The surface callbacks own the player's lifetime: surfaceCreated builds or resets mPlayer and
 * surfaceDestroyed releases it, so the playback methods rely on surfaceCreated having run.
 */
public class LiveActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback  {

    /**
     * What codes for mHandler: CLEAR_SUBTITLE empties the caption view, and UPDATE_INTEREST
     * refreshes the counts over HTTP.
     */
    private static final int CLEAR_SUBTITLE = 0;
    private static final int UPDATE_INTEREST = 1;

    private MediaPlayer mPlayer;
    /**
     * Milliseconds saved in onPause for files only; onPrepared seeks back to it when it is above
     * 1000 ms.
     */
    private int playerCurrentPosition = 0;

    /**
     * True when MOVIE_URI is absent; init uses it to choose which controls to wire, and onPrepared
     * uses it to decide whether a paused state survives a new prepare.
     */
    private boolean isStreamingMode = true;
    /**
     * Set by videoViewPause and cleared by videoViewPlay, or by onPrepared for streams; onResume
     * and onStopTrackingTouch read it to know that the player was paused rather than idle.
     */
    private boolean isPause;
    /**
     * The AsyncTask only schedules progressTaskTimerTask, and both are replaced on each play and
     * cancelled on pause.
     */
    private AsyncTask<Void, Integer, Void> progressTask;
    private TimerTask progressTaskTimerTask;
    /**
     * One timer thread for the whole screen; onDestroy cancels it.
     */
    private final Timer progressTimer = new Timer();
    private TextView totalTime;
    private TextView currentTime;
    private SeekBar seekBar;
    private ProgressBar bufferingBar;
    private SurfaceView liveSurfaceView;
    private SurfaceHolder mHolder;
    private ImageButton btnPlayback;
    private LinearLayout controlBox;
    private TextView mVideoTitleLand;
    private TextView mVideoTitlePort;
    private RelativeLayout videoOverlay;
    private RelativeLayout landLayout;
    private LinearLayout portLayout;
    /**
     * Index from getTrackInfo of the text track chosen last, or -1 while none has been chosen; the
     * off choice deselects it.
     */
    private int mSelectedTrack = -1;

    ImageView mChangeOrientation;
    ImageView mBtnSubtitle;
    ImageView mSettingSubtitleLayoutCloseBtn;
    LinearLayout videoInfoLayout;
    TextView mMenuSubtitleOff;
    LinearLayout mSettingSubtitleView;
    RelativeLayout mSettingSubtitleLayout;
    RelativeLayout captionLayout;
    private TextView mCaptionView;
    ImageView mBtnChatOnOff;

    ListView mChatListView;
    EditText mChatInput;
    EditText mChatInput2;
    ChatAdapter mChatAdapter;
    /**
     * Chat rows as maps with USER_NAME, CHAT_IDX and CONTENT. Live messages are appended by the
     * chat handler and older history is inserted at the front by httpChatHistory.
     */
    ArrayList<Map> mChatList = new ArrayList<Map>();
    /**
     * Shared by every reconnect in subscribe; onCreate sets its host and login before the thread
     * starts.
     */
    ConnectionFactory factory = new ConnectionFactory();
    Thread subscribeThread;

    // live chat: receives messages from the topic exchange and reconnects on failure
    void subscribe(final Handler handler)
    {
        // Starts the single chat thread. The handler passed in must run on the main looper,
        // because its handleMessage changes mChatList and the list view.
        subscribeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reconnect loop. Any failure other than an interrupt waits 4 s and then opens a
                // fresh connection. An interrupt from onDestroy ends the thread. Each connection,
                // with its channel, is closed before the next one or the end of the thread.
                while(true) {
                    Connection connection = null;
                    try {

                        connection = factory.newConnection();
                        Channel channel = connection.createChannel();
                        // Sets a prefetch limit of one message on this channel.
                        channel.basicQos(1);

                        final QueueingConsumer consumer = new QueueingConsumer(channel);
                        // A server-named queue declared fresh on each connection, so messages sent
                        // while the thread was disconnected or sleeping are not received.
                        String queueName = channel.queueDeclare().getQueue();

                        // The exchange name is also the binding key, so only messages published
                        // with the key topic-<family index> reach this queue. With mFamilyIdx null
                        // the name becomes topic-null.
                        String exchangeName = "topic-" + mFamilyIdx;
                        channel.exchangeDeclare(exchangeName, "topic");
                        channel.queueBind(queueName, exchangeName, exchangeName);

                        // autoAck is true, so each message counts as acknowledged when it is
                        // delivered.
                        channel.basicConsume(queueName, true, consumer);

                        // Process deliveries
                        while (true) {
                            // Blocks until a message arrives; an interrupt from onDestroy surfaces
                            // here as InterruptedException and ends the loop.
                            QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                            // Joining with an empty string turns a missing header into the text
                            // null. Any runtime exception in this block goes to the catch below
                            // and leads to a reconnect.
                            String userName = delivery.getProperties().getHeaders().get("USER_NAME")+"";
                            String chatIdx = delivery.getProperties().getHeaders().get("CHAT_IDX")+"";
                            // Decoded with the platform default charset.
                            String message = new String(delivery.getBody());
                            Message msg = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", message);
                            bundle.putString("userName", userName);
                            bundle.putString("chatIdx", chatIdx);
                            msg.setData(bundle);
                            // Only the handler's thread touches the chat list; this thread only
                            // sends the three strings across.
                            handler.sendMessage(msg);
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e1) {
                        Log.d("", "Connection broken: " + e1.getClass().getName());
                        try {
                            Thread.sleep(4000); //sleep and then try again
                        } catch (InterruptedException e) {
                            break;
                        }
                    } finally {
                        if (connection != null) {
                            // abort closes the connection and its channel without throwing, so
                            // cleanup doesn't replace the exception already being handled.
                            connection.abort();
                        }
                    }
                }

            }
        });

        // onDestroy is the only place shown that interrupts this thread.
        subscribeThread.start();

    }

    /**
     * Blocks further history requests. It is set before each request and cleared only when a page
     * comes back with 30 or more rows.
     */
    boolean mIsMoreLoadingStop;
    String mFamilyIdx;
    String mConcertIdx;
    String mContentIdx;
    CardData mCardData;
    TextView mLikeCount;
    TextView mViewCount;
    SparkButton mLikeAction;
    View mLikeLayout;
    /**
     * True when the last chat row is on screen; the list's scroll listener sets it, and the chat
     * handler uses it to keep new messages in view.
     */
    boolean mIsBottom;
    /**
     * Time of the last accepted like tap; it starts at 0, so the first tap always passes the 1500
     * ms check.
     */
    long lastClickedTime;

    /**
     * TYPE of the last entry in the card's subtitle list. Type 1 routes captions to the player's
     * own text tracks, type 3 to a downloaded SRT file, and every handler branches on this one
     * value.
     */
    String mSubtitleType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mConcertIdx = getIntent().getStringExtra("CONCERT_IDX");
        // CONTENT_IDX is required: the loop below calls equals on it without a null check.
        mContentIdx = getIntent().getStringExtra("CONTENT_IDX");
        // When no card matches CONTENT_IDX, an empty card stands in and mFamilyIdx stays null.
        // httpInterest and httpLike then send nothing.
        for(CardData data : MainActivity.mCardList){
            if(mContentIdx.equals(data.getContentIdx())){
                mCardData = data;
                mFamilyIdx = data.getFamilyIdx();
                break;
            }
        }
        // Keeps mCardData non-null, because the view code reads it without checks.
        if (mCardData == null) {
            mCardData = new CardData();
        }

        // The layout and mChatAdapter must exist before the chat handler below can run, so they
        // are built first.
        setContentView();

        // The client's own recovery is off; the loop in subscribe reconnects instead.
        factory.setAutomaticRecoveryEnabled(false);
        factory.setHost("chat.media-player.example");
        factory.setUsername("CHAT_USERNAME");
        factory.setPassword("CHAT_PASSWORD");
        factory.setVirtualHost("CHAT_VIRTUAL_HOST");

        // Created on the main thread, so its messages run there and may change the list and the
        // adapter.
        Handler incomingMessageHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                String message = msg.getData().getString("msg");
                String userName = msg.getData().getString("userName");
                String chatIdx = msg.getData().getString("chatIdx");

                HashMap<String, String> data = new HashMap<>();
                data.put("USER_NAME", userName);
                data.put("CHAT_IDX", chatIdx);
                data.put("CONTENT", message);
                mChatList.add(data);

                mChatAdapter.notifyDataSetChanged();
                // mChatListView is only assigned in the landscape branch, but mIsBottom turns true
                // only from that list's scroll listener, so the view is set whenever this line
                // runs.
                if(mIsBottom) {
                    mChatListView.setSelection(mChatList.size() - 1);
                }
            }
        };

        // Starts the chat thread, which runs until onDestroy interrupts it.
        subscribe(incomingMessageHandler);

        // First count refresh; each reply schedules the next one 40 s later.
        httpInterest();
    }

    /**
     * Applies the same immersive full-screen flags as setStatusBarFullScreen(true), only from API
     * 19; changeSurfaceViewSize calls it in landscape.
     */
    private void hideNavBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Inflates the layout and wires the chat, like, subtitle and orientation controls. The
     * overlay, the title views and the play controls are looked up later, in init, once the
     * surface exists.
     */
    private void setContentView() {
        setContentView(R.layout.activity_live);

        //rootLayout
        ViewGroup rootLayout = findViewById(R.id.root);
        // A tap on the root toggles the overlay and the control box. isVisible records the choice
        // so that changeSurfaceViewSize can restore it after a rotation.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoOverlay.getVisibility() == View.GONE) {
                    isVisible = true;
                    videoOverlay.setVisibility(View.VISIBLE);

                    // Content type 5 never shows the control box; the same check appears wherever
                    // the box is shown.
                    if(!"5".equals(mCardData.getContentType())) {
                        controlBox.setVisibility(View.VISIBLE);
                    }
                    // In landscape the bars come back while the layout stays full screen. In
                    // portrait only the sticky and stable flags are set, which also drops the
                    // full-screen layout flags.
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setStatusBarFullScreen(false);
                    }else {
                        View decorView = getWindow().getDecorView();
                        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                        decorView.setSystemUiVisibility(uiOptions);
                    }

                } else {
                    isVisible = false;
                    videoOverlay.setVisibility(View.GONE);
                    if(!"5".equals(mCardData.getContentType())) {
                        controlBox.setVisibility(View.GONE);
                    }
                    setStatusBarFullScreen(true);
                }
            }
        });

        landInfoView = (ViewGroup) findViewById(R.id.land_info_view);
        //videoInfoLayout
        videoInfoLayout = (LinearLayout) findViewById(R.id.video_info);

        //changeOrientation
        mChangeOrientation = (ImageView) findViewById(R.id.btn_change_orientation);
        // Requests the opposite orientation; onConfigurationChanged then rearranges the layout for
        // it.
        mChangeOrientation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

            }
        });

        //subtitle
        mBtnSubtitle = (ImageView) findViewById(R.id.btn_subtitle);
        mBtnSubtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingSubtitleLayout.setVisibility(View.VISIBLE);
            }
        });

        mBtnChatOnOff = (ImageView) findViewById(R.id.btn_chat_onoff);
        // Shows or hides the caption layout.
        mBtnChatOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (captionLayout.getVisibility() == View.VISIBLE) {
                    captionLayout.setVisibility(View.GONE);
                } else {
                    captionLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mLikeAction = (SparkButton) findViewById(R.id.like_action);
        mLikeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Likes need a signed-in user.
                if(ApplicationImpl.mUserData == null) {
                    ApplicationImpl.showToast(R.string.msg_need_login);
                    return;
                }

                // Accepts at most one like per 1.5 s. A tap 1000 ms after the last accepted one is
                // ignored; one 1600 ms after goes through and becomes the new reference time.
                long now = System.currentTimeMillis();
                if ((now - lastClickedTime) > 1500) {
                    mLikeAction.setChecked(true);
                    mLikeAction.playAnimation();
                    httpLike();
                    lastClickedTime = now;
                }
            }
        });


        // Created here but attached to a list only in the landscape branch of
        // changeSurfaceViewSize.
        mChatAdapter = new ChatAdapter();

        mChatInput = (EditText) findViewById(R.id.chat_type);
        // Signed-out users get a disabled field showing the login message. The text is posted to
        // the view's queue, so it is set on a later pass of the UI loop.
        if(ApplicationImpl.mUserData == null) {
            mChatInput.post(new Runnable() {
                @Override
                public void run() {
                    mChatInput.setText(R.string.msg_need_login);
                }
            });
            mChatInput.setEnabled(false);
        }

        // Only the Done action sends a message; returning true marks that action as handled.
        mChatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean isDone = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = mChatInput.getText().toString();
                    // Empty input is dropped, but Done is still consumed. The sent text is not
                    // added to mChatList here; it appears only if it comes back through the
                    // subscription.
                    if (text != null && !text.isEmpty()) {
                        httpChatPublish(text);
                        mChatInput.setText("");
                    }
                    isDone = true;
                }
                return isDone;
            }

        });

        // Second input with the same login and sending rules as mChatInput.
        mChatInput2 = (EditText) findViewById(R.id.chat_type2);
        if(ApplicationImpl.mUserData == null) {
            mChatInput2.post(new Runnable() {
                @Override
                public void run() {
                    mChatInput2.setText(R.string.msg_need_login);
                }
            });
            mChatInput2.setEnabled(false);
        }

        mChatInput2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean isDone = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = mChatInput2.getText().toString();
                    if (text != null && !text.isEmpty()) {
                        httpChatPublish(text);
                        mChatInput2.setText("");
                    }
                    isDone = true;
                }
                return isDone;
            }

        });

        bufferingBar = (ProgressBar) findViewById(R.id.buffering);
        liveSurfaceView = (SurfaceView) findViewById(R.id.liveSurfaceView);
        // The surface gets this activity's onTouch, which only reacts to the seek bar id and
        // returns false, so taps on the surface still reach its click handling.
        liveSurfaceView.setOnTouchListener(this);

        mHolder = liveSurfaceView.getHolder();
        // surfaceCreated, not onCreate, creates the player and calls init.
        mHolder.addCallback(this);

        mCaptionView = (TextView)findViewById(R.id.caption);

        mSettingSubtitleLayout = (RelativeLayout) findViewById(R.id.setting_subtitle);

        mSettingSubtitleLayoutCloseBtn = (ImageView) findViewById(R.id.btn_setting_subtitle_close);
        mSettingSubtitleLayoutCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingSubtitleLayout.setVisibility(View.GONE);
            }
        });

        mSettingSubtitleView = (LinearLayout) findViewById(R.id.layout_subtitle);

        mMenuSubtitleOff = (TextView) findViewById(R.id.menu_subtitle_off);
        // The tag off is the same value stored in selectedLanguage; the language entries carry
        // their language code as their tag, which defaultSelectSubtitle compares.
        mMenuSubtitleOff.setTag("off");
        mMenuSubtitleOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens if captions are already off.
                if (!"off".equals(ApplicationImpl.selectedLanguage)) {
                    ApplicationImpl.selectedLanguage = "off";

                    //스타일 적용
                    for (int i=0;i < mSettingSubtitleView.getChildCount();i++) {
                        // Clears the check mark from every language entry before this entry is
                        // marked.
                        TextView nowView = (TextView) mSettingSubtitleView.getChildAt(i);
                        nowView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    mMenuSubtitleOff.post(new Runnable(){
                        @Override
                        public void run(){
                            mMenuSubtitleOff.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_selected, 0);
                        }
                    });


                    // For type 1 this deselects the player track. Type 3 captions stop because the
                    // tick loop skips them while the language is off.
                    if (!"0".equalsIgnoreCase(mSubtitleType)) {
                        if ("1".equalsIgnoreCase(mSubtitleType)) {
                            subTitleTrackCheck(ApplicationImpl.selectedLanguage);
                        }else if("2".equals(mSubtitleType)){

                        }else if("3".equals(mSubtitleType)){

                        }
                    }
                    // Empties the caption that is on screen now.
                    mHandler.sendEmptyMessage(CLEAR_SUBTITLE);

                    mSettingSubtitleLayout.setVisibility(View.GONE);
                }
            }
        });


        // Each entry is a map with LANGUAGE, LANGUAGE_NAME, URL and TYPE.
        mSubtitleList = mCardData.getSubtitleList();

        if (mSubtitleList != null && mSubtitleList.size() > 0) {
            for (Map subtitleData : mSubtitleList) {
                String languageCode = (String) subtitleData.get("LANGUAGE");
                String url = (String) subtitleData.get("URL");
                // Overwritten on each pass, so the last entry's TYPE is the one used for all
                // entries.
                mSubtitleType = (String) subtitleData.get("TYPE");

                TextView subtitleView = (TextView) View.inflate(getApplicationContext(), R.layout.view_live_subtitle, null);
                subtitleView.setText((String)subtitleData.get("LANGUAGE_NAME"));
                subtitleView.setTag(languageCode);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = (int)(Utils.convertDpToPx(LiveActivity.this, 20));
                subtitleView.setLayoutParams(layoutParams);

                // languageCode and url belong to this entry and are captured by its listener.
                subtitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the language that is already selected does nothing.
                        if (!languageCode.equals(ApplicationImpl.selectedLanguage)) {
                            ApplicationImpl.selectedLanguage = languageCode;

                            //스타일 적용
                            for (int i=0;i < mSettingSubtitleView.getChildCount();i++) {
                                TextView nowView = (TextView) mSettingSubtitleView.getChildAt(i);
                                nowView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                            subtitleView.post(new Runnable(){
                                @Override
                                public void run(){
                                    subtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_selected, 0);
                                }
                            });

                            if (!"0".equalsIgnoreCase(mSubtitleType)) {
                                if ("1".equalsIgnoreCase(mSubtitleType)) {
                                    subTitleTrackCheck(ApplicationImpl.selectedLanguage);
                                } else if ("2".equals(mSubtitleType)) {
                                } else if ("3".equals(mSubtitleType)) {
                                    // Type 3 downloads this entry's file; captions start once
                                    // fileSubtitle has been parsed.
                                    httpReadSubtitle(url);
                                }
                            }

                            mSettingSubtitleLayout.setVisibility(View.GONE);
                        }
                    }
                });

                mSettingSubtitleView.addView(subtitleView);
            }
        } else {
            // Without a subtitle list the button is hidden, so the panel can't be opened.
            mBtnSubtitle.setVisibility(View.GONE);
        }

        captionLayout = (RelativeLayout) findViewById(R.id.caption_layout);

        mLikeLayout = findViewById(R.id.like_layout);
        mLikeCount = (TextView) findViewById(R.id.btn_like);
        mViewCount = (TextView) findViewById(R.id.btn_view);


        controlBox = (LinearLayout) findViewById(R.id.linear_controlBox_appendix);
        if ("5".equals(mCardData.getContentType())) {
            controlBox.setVisibility(View.GONE);
        }
        // Filled now and again 400 ms later through mHandler.
        setTextView();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setTextView();
            }
        }, 400);
    }

    /**
     * Shows the counts only for a card whose family index exists and is not 0, with a missing or
     * empty count shown as 0. Otherwise the row stays in the layout but is invisible.
     */
    private void setTextView(){

        String idx = mCardData.getFamilyIdx();
        if(idx !=null && !"0".equals(idx)) {
            mLikeLayout.setVisibility(View.VISIBLE);
            String likeCount = mCardData.getLikeCount();
            if(likeCount == null || likeCount.isEmpty()){
                likeCount = "0";
            }
            String viewCount = mCardData.getViewCount();
            if(viewCount == null || viewCount.isEmpty()){
                viewCount = "0";
            }

            mLikeCount.setText(likeCount);
            mViewCount.setText(viewCount);
        } else {
            mLikeLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs from surfaceCreated each time a surface appears. The player was just created or reset,
     * so the source is set again every time. mIsFirst limits the toast, the default subtitle and
     * the overlay to the first pass.
     */
    private void init() {
        mHolder = liveSurfaceView.getHolder();
        mHolder.addCallback(this);
        landLayout = (RelativeLayout) findViewById(R.id.land_layout);
        portLayout = (LinearLayout) findViewById(R.id.port_layout);
        videoOverlay = (RelativeLayout) findViewById(R.id.video_overlay);
        mVideoTitleLand = (TextView) findViewById(R.id.land_video_title);
        mVideoTitlePort = (TextView) findViewById(R.id.port_video_title);

        // No MOVIE_URI means streaming from the URL extra; lastUrl keeps that URL for surfaces
        // created later.
        if (getIntent().getStringExtra("MOVIE_URI") == null) {
            isStreamingMode = true;
            mVideoTitleLand.setText(mCardData.getTitle());
            mVideoTitlePort.setText(mCardData.getTitle());
            if (mIsFirst) {
                try {
                    lastUrl = getIntent().getStringExtra("URL");

                    mPlayer.setDataSource(lastUrl);

                    // Exceptions from setDataSource or the prepare call are ignored here.
                    videoViewPlay();
                } catch (Exception e) {}
            } else {
                // Later passes reuse lastUrl on the reset player, and videoViewPlay runs even if
                // setting the source failed.
                if (lastUrl != null) {
                    try {
                        mPlayer.setDataSource(lastUrl);
                    } catch (Exception e) { }
                }
                videoViewPlay();
            }
            if (mIsFirst) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.data_toast), Toast.LENGTH_SHORT).show();
            }
        } else {
            // File mode: the seek bar, the time labels and the play button are found only here,
            // which is why later code null-checks them or checks MOVIE_URI first.
            isStreamingMode = false;
            totalTime = (TextView) findViewById(R.id.totalTime_appendix);
            currentTime = (TextView) findViewById(R.id.currentTime_appendix);
            seekBar = (SeekBar) findViewById(R.id.seekBar_appendix);
            seekBar.setOnTouchListener(this);
            seekBar.setOnSeekBarChangeListener(this);

            btnPlayback = (ImageButton) findViewById(R.id.btnPlayback);
            btnPlayback.setOnClickListener(this);

            Intent intent = getIntent();
            if (mPlayer != null) {
                try {
                    String movieUri = intent.getStringExtra("MOVIE_URI");
                    mPlayer.setDataSource(movieUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing to prepare: the player stays idle and the error is shown.
                    errorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    return;
                }
            }
            mVideoTitleLand.setText(mCardData.getTitle());
            mVideoTitlePort.setText(mCardData.getTitle());
            // The button also gets onTouch, which ignores its id and returns false, so clicks
            // still reach onClick.
            btnPlayback.setOnTouchListener(this);
            videoViewPlay();
        }
        // First pass only: picks a caption language from the device locale.
        if (mIsFirst) {
            defaultSelectSubtitle();
        }

        liveSurfaceView.requestFocus();
        if (mIsFirst) {
            videoOverlay.setVisibility(View.VISIBLE);
        }

        // From here on, a new surface skips the first-pass steps.
        mIsFirst = false;

    }

    /**
     * From API 19, counts the player's text and subtitle tracks and opens the subtitle panel when
     * there is at least one. The info listener calls it in file mode when the first frame renders.
     */
    private void hasSubtitle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int subtitleCount = 0;
            MediaPlayer.TrackInfo[] ti = mPlayer.getTrackInfo();
            for (int i = 0; i < ti.length; i++) {
                if (ti[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT || ti[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                    subtitleCount++;
                    String nowLanguage = ti[i].getLanguage();
                }
            }
            if (subtitleCount > 0) {
                mSettingSubtitleLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Acts only while playing on API 19 or later. Off deselects the chosen track and clears the
     * caption. Any other value selects each text track whose language matches, so with several
     * matches the last one stays in mSelectedTrack; for example ja against tracks [eng, jpn]
     * selects index 1. Values other than ko, ja, en and zh select nothing.
     */
    private void subTitleTrackCheck(String selectedLanguage) {
        if (mPlayer != null && mPlayer.isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Off with no track chosen yet falls to the loop below, which matches nothing.
            if ("off".equals(selectedLanguage) && mSelectedTrack >= 0) {
                mPlayer.deselectTrack(mSelectedTrack);
                mCaptionView.setText("");
            } else {
                MediaPlayer.TrackInfo[] ti = mPlayer.getTrackInfo();
                for (int i = 0; i < ti.length; i++) {
                    if (ti[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT || ti[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                        String nowLanguage = ti[i].getLanguage();

                        // Each two-letter choice accepts both the two-letter and the three-letter
                        // track codes listed.
                        if (selectedLanguage.equalsIgnoreCase("ko")) {
                            if (nowLanguage.equalsIgnoreCase("kor") || nowLanguage.equalsIgnoreCase("ko")) {
                                mSelectedTrack = i;
                                mPlayer.selectTrack(i);
                            }
                        } else if (selectedLanguage.equalsIgnoreCase("ja")) {
                            if (nowLanguage.equalsIgnoreCase("jpn") || nowLanguage.equalsIgnoreCase("ja")) {
                                mSelectedTrack = i;
                                mPlayer.selectTrack(i);
                            }
                        } else if (selectedLanguage.equalsIgnoreCase("en")) {
                            if (nowLanguage.equalsIgnoreCase("eng") || nowLanguage.equalsIgnoreCase("en")) {
                                mSelectedTrack = i;
                                mPlayer.selectTrack(i);
                            }
                        } else if (selectedLanguage.equalsIgnoreCase("zh")) {
                            if (nowLanguage.equalsIgnoreCase("chi") || nowLanguage.equalsIgnoreCase("zh") || nowLanguage.equalsIgnoreCase("zho")) {
                                mSelectedTrack = i;
                                mPlayer.selectTrack(i);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Every new surface gets a fresh or reset player and its listeners, then init, which sets the
     * source and prepares again.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mPlayer==null) {
            mPlayer = new MediaPlayer();
        } else {
            // reset returns the existing player to the idle state, where init may call
            // setDataSource.
            mPlayer.reset();
        }
        mPlayer.setDisplay(holder);
        mPlayer.setOnCompletionListener(completionListener);
        mPlayer.setOnVideoSizeChangedListener(mSizeChange);
        mPlayer.setOnErrorListener(errorListener);
        mPlayer.setOnPreparedListener(preparedListener);
        mPlayer.setOnInfoListener(infoListener);
        mPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mediaPlayer, TimedText timedText) {
                // Type 1 captions come from the player. Each cue restarts a 3 s timer, after which
                // CLEAR_SUBTITLE blanks the view.
                if (timedText != null && "1".equals(mSubtitleType)) {
                    mHandler.removeMessages(CLEAR_SUBTITLE);
                    mHandler.sendEmptyMessageDelayed(CLEAR_SUBTITLE, 3000);
                    mCaptionView.setText(timedText.getText());
                }
            }
        });
        init();
    }

    /**
     * The player does not outlive its surface: it is released, and the flags make the next
     * videoViewPlay prepare again instead of resuming.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        isNeedPrepareAsync = true;
        isPrepared = false;
    }

    /**
     * Whether the overlay is shown; root taps set it and changeSurfaceViewSize reads it after a
     * rotation.
     */
    boolean isVisible = true;
    /**
     * True until videoViewPlay has started preparing the current player; surfaceDestroyed sets it
     * back to true.
     */
    boolean isNeedPrepareAsync = true;
    boolean isPreparing;
    @SuppressWarnings("unused")
    private void changeSurfaceViewSize() {
        if (mPlayer != null) {

            // The real size includes the system bars: from API 17 it comes from getRealMetrics,
            // and before that from the raw size methods by reflection, staying 0 if the lookup
            // fails.
            int realWidth = 0, realHeight = 0;
            int width = getWindowManager().getDefaultDisplay().getWidth();
            int height = getWindowManager().getDefaultDisplay().getHeight();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                display.getRealMetrics(metrics);
                realWidth = metrics.widthPixels;
                realHeight = metrics.heightPixels;
            } else {
                try {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    realWidth = (Integer) mGetRawW.invoke(getWindow().getWindowManager().getDefaultDisplay());
                    realHeight = (Integer) mGetRawH.invoke(getWindow().getWindowManager().getDefaultDisplay());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            float videoWidth = mPlayer.getVideoWidth();
            float videoHeight = mPlayer.getVideoHeight();
            float wr = realWidth/videoWidth;
            float hr = realHeight/videoHeight;

            float ar = videoWidth / videoHeight;

            // The limiting side keeps the window value and the other side is computed. On a
            // 1920x1080 screen a 640x480 video gives wr 3 and hr 2.25, so width becomes 1080 ×
            // 1.333 = 1440. A 16:9 video gives equal ratios, so height becomes 1920 / 1.778 =
            // 1080.
            if (wr > hr)
                width = (int) (realHeight * ar);
            else height = (int) (realWidth / ar);

            // Asks the surface for the fitted size.
            mHolder.setFixedSize(width, height);

            getWindowManager().getDefaultDisplay().getWidth();
            getWindowManager().getDefaultDisplay().getHeight();

            int orientation = getResources().getConfiguration().orientation;
            // Landscape hides the bars, swaps to the land layout, refills the counts and attaches
            // the chat list. Each rotation into landscape attaches a new scroll listener.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // landscape case..

                mChangeOrientation.setImageResource(R.drawable.btn_fullscreen_exit);
                videoInfoLayout.setPadding(0,0,0,0);
                hideNavBar();
                portLayout.setVisibility(View.GONE);
                landLayout.setVisibility(View.VISIBLE);

                // Looked up again and refilled from the card, with a missing count shown as 0.
                mLikeCount = (TextView) findViewById(R.id.btn_like);
                mViewCount = (TextView) findViewById(R.id.btn_view);

                String likeCount = mCardData.getLikeCount();
                if(likeCount == null || likeCount.isEmpty()){
                    likeCount = "0";
                }
                String viewCount = mCardData.getViewCount();
                if(viewCount == null || viewCount.isEmpty()){
                    viewCount = "0";
                }

                mLikeCount.setText(likeCount);
                mViewCount.setText(viewCount);

                mChatListView = (ListView) findViewById(R.id.chat_list);
                // The chat list is found only here, so the adapter is first attached on the first
                // landscape layout.
                mChatListView.setAdapter(mChatAdapter);
                mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        // Example: rows 10 to 14 visible out of 15 gives 10 + 5 = 15, so the list
                        // counts as at the bottom.
                        int lastInScreen = firstVisibleItem + visibleItemCount;

                        if (lastInScreen == totalItemCount) {
                            mIsBottom = true;

                        } else {
                            mIsBottom = false;
                        }

                        // Reaching the top loads the page before the oldest message, keyed by its
                        // CHAT_IDX. The flag is set first, so further scroll events send no more
                        // requests while one is pending.
                        if (firstVisibleItem == 0 && !mIsMoreLoadingStop) {
                            mIsMoreLoadingStop = true;
                            if (mChatList.size() > 0) {
                                String chatIdx = (String) mChatList.get(0).get("CHAT_IDX");
                                httpChatHistory(chatIdx);
                            }
                        }
                    }
                });
                FrameLayout.LayoutParams fl  = (FrameLayout.LayoutParams)controlBox.getLayoutParams();
                fl.setMargins(0,0,0,0);
            } else {
                // portrait case..
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(uiOptions);
                mChangeOrientation.setImageResource(R.drawable.btn_fullscreen);
                // 25 dp of top padding in portrait, none in landscape.
                videoInfoLayout.setPadding(0,(int)Utils.convertDpToPx(LiveActivity.this, 25),0,0);

                FrameLayout.LayoutParams fl  = (FrameLayout.LayoutParams)controlBox.getLayoutParams();
                // 62 dp of bottom margin in portrait; landscape sets the margins to zero.
                fl.setMargins(0, 0, 0,  (int)Utils.convertDpToPx(LiveActivity.this,  62));
            }

            // Restores the overlay state chosen by root taps, since the layouts were just
            // switched.
            if (isVisible) {
                videoOverlay.setVisibility(View.VISIBLE);
                if(!"5".equals(mCardData.getContentType())) {
                    controlBox.setVisibility(View.VISIBLE);
                }
            } else {
                videoOverlay.setVisibility(View.GONE);
                // Hiding always hides the control box, whatever the content type. The full-screen
                // flags are set again only in portrait, because the landscape branch already set
                // them through hideNavBar.
                controlBox.setVisibility(View.GONE);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setStatusBarFullScreen(true);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeSurfaceViewSize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes only what onPause paused. If the surface was destroyed, mPlayer is null and
        // surfaceCreated restarts playback instead.
        if (mPlayer != null && isPause) {
            if("5".equals(mCardData.getContentType())){
                mPlayer.start();
            }else {
                // Starts the player and the progress ticks if it was already prepared; otherwise
                // it begins preparing.
                videoViewPlay();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoViewPause();
        // Only files keep their position; streams don't seek back.
        if (mPlayer != null && !isStreamingMode)
            playerCurrentPosition = mPlayer.getCurrentPosition();
    }
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mSettingSubtitleLayout.getVisibility() == View.VISIBLE) {
                    mSettingSubtitleLayout.setVisibility(View.GONE);
                    result = true;
                    break;
                }
                finish();
                // falls through to the default key handling
            default:
                result = super.onKeyDown(keyCode, event);
                break;

        }
        return result;
    }

    @Override
    protected void onDestroy() {
        mHandler.removeMessages(CLEAR_SUBTITLE);
        mHandler.removeMessages(UPDATE_INTEREST);
        mHandler = null;
        // landLayout is set in init, so this check confirms that init ran before videoOverlay is
        // touched.
        if (landLayout != null) {
            videoOverlay.setVisibility(View.GONE);
        }
        setStatusBarFullScreen(false);
        // Ends the chat thread in nextDelivery or in its reconnect sleep.
        subscribeThread.interrupt();
        progressTimer.cancel();


        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        super.onDestroy();
    }

    // listener
    MediaPlayer.OnVideoSizeChangedListener mSizeChange = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Any size report re-runs the fit and the layout switch.
            changeSurfaceViewSize();
        }
    };

    /**
     * Writes the current position as text; while paused it does nothing, so the label keeps its
     * last value.
     */
    private void textTime() {
        if (mPlayer == null || !mPlayer.isPlaying()) { return; }
        int position = mPlayer.getCurrentPosition();
        String time = getTIME(position);
        currentTime.setText(time);
    }

    /**
     * Starts a new tick. The AsyncTask's background step only schedules a TimerTask. That
     * TimerTask, on the timer thread, reads the position, shows SRT captions and hands the
     * position to onProgressUpdate on the main thread.
     */
    private void setProgressBar() {
        // The old task is not cancelled here; setProgressTh cancels it before calling.
        if (progressTask != null) {
            progressTask = null;
        }
        progressTask = new AsyncTask<Void, Integer, Void>() {
            int nowMs;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // currentTime and seekBar are found together in file mode only, so this check also
                // keeps streams away from the null seek bar. The value is clamped to the bar's
                // maximum, which is the duration.
                if (currentTime != null) {
                    nowMs = values[0];
                    if (nowMs > seekBar.getMax()) {
                        nowMs = seekBar.getMax();
                    }
                    // While the user holds the bar, it is not moved under their finger.
                    if (!isSeekBarPressing) {
                        seekBar.setProgress(nowMs);
                    }
                    textTime();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                progressTaskTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Skips ticks while the player is paused or the buffering spinner
                            // shows.
                            if (mPlayer != null && mPlayer.isPlaying() && bufferingBar.getVisibility() != View.VISIBLE) {
                                nowMs = mPlayer.getCurrentPosition();

                                //자막 플레이 후 일정 시간 후 비우기 설정
                                if (!ApplicationImpl.selectedLanguage.equals("off") && "3".equals(mSubtitleType)) {
                                    // Finds the first SRT line whose range from its start up to
                                    // its end covers the position. Until a download has been
                                    // parsed, fileSubtitle is null and the resulting exception
                                    // lands in the empty catch, so no caption shows.
                                    try {
                                        for (SRTParser.Line l : fileSubtitle) {
                                            boolean isPush = false;
                                            long startTime = l.getFrom();
                                            long endTime = l.getTo();
                                            //subtitle
                                            String caption = null;

                                            // A line from 5000 to 8000 ms matches at 6200 ms but
                                            // not at 8000 ms.
                                            if (nowMs >= startTime && nowMs < endTime) {
                                                caption = l.getText();
                                                isPush = true;
                                            }

                                            if (isPush) {
                                                String cap = caption;
                                                // Posts only when the shown text differs from this
                                                // line.
                                                if (!mCaptionView.getText().equals(l.getText())) {
                                                    // The time the line has left: at 6200 ms in a
                                                    // 5000–8000 line, the caption clears 1800 ms later
                                                    // unless another line replaces it first.
                                                    long gap = l.getTo() - nowMs;
                                                    mCaptionView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (cap != null) {
                                                                mCaptionView.setText(cap);
                                                            }
                                                            // Gone with the screen
                                                            if (mHandler == null) {
                                                                return;
                                                            }
                                                            mHandler.removeMessages(CLEAR_SUBTITLE);
                                                            if (gap > 0) {
                                                                mHandler.sendEmptyMessageDelayed(CLEAR_SUBTITLE, gap);
                                                            }
                                                        }
                                                    });
                                                }
                                                // Only the first matching line is used.
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }

                                // Runs onProgressUpdate on the main thread with this position;
                                // AsyncTask drops the update once the task is cancelled.
                                publishProgress(nowMs);
                            }
                        } catch (Exception e) {}
                    }
                };
                // Ticks every 100 ms after a 100 ms delay on the screen's one Timer thread.
                // doInBackground returns at once, so the ticking is tied to this TimerTask, not to
                // the AsyncTask's background work, and setProgressTh cancels the TimerTask itself.
                progressTimer.schedule(progressTaskTimerTask, 100, 100);
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (progressTaskTimerTask != null) {
                    progressTaskTimerTask.cancel();
                }
            }
        };
        progressTask.execute();
    }

    /**
     * true swaps to the pause icon and restarts the tick; false swaps to the play icon and stops
     * it. Both cancel the current task and TimerTask first. The icon changes only in file mode,
     * the only mode where btnPlayback is found.
     */
    private void setProgressTh(boolean isPlay) {
        if (isPlay) {
            if (getIntent().getStringExtra("MOVIE_URI") != null) {
                btnPlayback.setBackgroundResource(R.drawable.btn_pause);
            }
            if (progressTask != null) {
                progressTask.cancel(false);
            }
            if (progressTaskTimerTask != null) {
                progressTaskTimerTask.cancel();
            }
            setProgressBar();
        } else {
            if (getIntent().getStringExtra("MOVIE_URI") != null) {
                btnPlayback.setBackgroundResource(R.drawable.btn_play);
            }
            if (progressTask != null) {
                progressTask.cancel(false);
            }
            if (progressTaskTimerTask != null) {
                progressTaskTimerTask.cancel();
            }
        }
    }

    /**
     * The first call for a player starts prepareAsync, and onPrepared then starts playback. Later
     * calls resume only after videoViewPause. In both cases isNeedPrepareAsync ends false, so a
     * second call during preparation doesn't prepare again.
     */
    private void videoViewPlay() {
        if (!isNeedPrepareAsync) {
            if (isPause) {
                isPause = false;
                mPlayer.start();
                setProgressTh(true);
            }

        } else {
            isPreparing = true;
            mPlayer.prepareAsync();


        }
        isNeedPrepareAsync = false;
    }

    /**
     * Pauses playback, stops the ticks and records the pause, so that videoViewPlay, onResume and
     * onPrepared know to restart playback or keep it paused.
     */
    private void videoViewPause() {
        mPlayer.pause();
        setProgressTh(false);
        isPause = true;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnPlayback) {
            // Play and pause are ignored until onPrepared sets isPrepared.
            if (isPrepared) {
                if (mPlayer.isPlaying()) {
                    videoViewPause();
                } else {
                    videoViewPlay();
                }
            }
        } else if (v.getId() == R.id.live_back) {
            finish();
        }
    }

    /**
     * true hides the status and navigation bars in sticky immersive mode.
     */
    protected void setStatusBarFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            // The same layout, with the status and navigation bars shown again.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /*---------------------------------for seek bar-------------------------------------------*/

    boolean isSeekBarPressing;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.seekBar_appendix) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isSeekBarPressing = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP){
                isSeekBarPressing = false;
            }
        }
        return false;
    }

    /**
     * Formats milliseconds as m:ss, or as h:m:ss from one hour up; only the seconds get a leading
     * zero. 65000 gives 1:05. 3725000 gives 3725 s, which is 1 h, 2 min and 5 s, so 1:2:05.
     */
    public String getTIME(long time) {
        long nowSec = time / 1000;
        long nowHour = nowSec / 3600;
        long nowMin = (nowSec-(nowHour*3600)) / 60;
        nowSec = nowSec-(nowHour*3600 + nowMin*60);
        String s_hour = nowHour + "";
        String s_min = nowMin + "";
        String s_sec;
        if (nowSec < 10) {
            s_sec = 0 + "" + nowSec;
        } else {
            s_sec = nowSec + "";
        }
        if ("00".equals(s_hour) || "0".equals(s_hour)) {
            return s_min + ":" + s_sec;
        } else {
            return s_hour + ":" + s_min + ":" + s_sec;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mPlayer != null && (isPause || mPlayer.isPlaying())){
            int current = seekBar.getProgress();
            mPlayer.seekTo(current);
            textTime();
        }
    }

    /*---------------------------------for seek bar end-------------------------------------------*/

    /*---------------------------------for subtitle-----------------------------------------------*/
    List<Map> mSubtitleList;
    /**
     * Picks the device language if the list offers it as ko, ja, en or zh, marks it in the panel
     * and loads it for type 1 or type 3; otherwise captions start off. The break leaves url at the
     * matching entry: with the list [en, ko] on a ko device, the loop passes en and stops at ko
     * with ko's URL.
     */
    private void defaultSelectSubtitle() {
        boolean isFindLanguage = false;
        String url = null;
        String systemLanguage = Locale.getDefault().getLanguage();

        if (mSubtitleList != null) {
            for (Map subtitleData : mSubtitleList) {
                String subtitleLangCode = (String) subtitleData.get("LANGUAGE");
                url = (String) subtitleData.get("URL");
                if (subtitleLangCode.equalsIgnoreCase("ko")) {
                    if (systemLanguage.equalsIgnoreCase("ko")) {
                        ApplicationImpl.selectedLanguage = "ko";
                        isFindLanguage = true;
                        break;
                    }
                }else if(subtitleLangCode.equalsIgnoreCase("ja")){
                    if (systemLanguage.equalsIgnoreCase("ja")) {
                        ApplicationImpl.selectedLanguage = "ja";
                        isFindLanguage = true;
                        break;
                    }
                }else if(subtitleLangCode.equalsIgnoreCase("en")){
                    if (systemLanguage.equalsIgnoreCase("en")) {
                        ApplicationImpl.selectedLanguage = "en";
                        isFindLanguage = true;
                        break;
                    }
                }else if(subtitleLangCode.equalsIgnoreCase("zh")){
                    if (systemLanguage.equalsIgnoreCase("zh")) {
                        ApplicationImpl.selectedLanguage = "zh";
                        isFindLanguage = true;
                        break;
                    }
                }
            }
        }

        if (isFindLanguage) {
            for (int i=0;i < mSettingSubtitleView.getChildCount();i++) {
                TextView nowView = (TextView) mSettingSubtitleView.getChildAt(i);
                String tag = (String) nowView.getTag();
                if (ApplicationImpl.selectedLanguage.equals(tag)) {
                    nowView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_selected, 0);

                    // Type 1 selects a track only if the player is already playing at this point.
                    if (!"0".equalsIgnoreCase(mSubtitleType)) {
                        if ("1".equalsIgnoreCase(mSubtitleType)) {
                            subTitleTrackCheck(ApplicationImpl.selectedLanguage);
                        }else if("2".equals(mSubtitleType)){

                        }else if("3".equals(mSubtitleType)){
                            httpReadSubtitle(url);

                        }
                    }
                } else {
                    nowView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        } else {
            // No match, so captions start off.
            ApplicationImpl.selectedLanguage = "off";
        }
    }

    /**
     * Parsed SRT lines, replaced by each download and read by the tick thread.
     */
    ArrayList<SRTParser.Line> fileSubtitle;
    /**
     * Downloads a subtitle file, detects its charset, trims the text before the first 1 and parses
     * the rest into fileSubtitle. A failed request or decode leaves the previous lines in place.
     */
    private void httpReadSubtitle(String url) {
        ApplicationImpl.mHttpClient.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                // With no charset detected the name is null, so the String constructor throws and
                // str stays null, and nothing is parsed.
                String encodType = detectCharset(data);
                String str = null;
                try {
                    str = new String(data, encodType);
                    // If removeBOM throws, str keeps the decoded text without trimming.
                    str = removeBOM(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (str != null) {
                    try {
                        fileSubtitle = SRTParser.parser(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Feeds all the bytes to the detector and returns its result only if detection finished and
     * the charset is supported; otherwise it returns null.
     */
    private String detectCharset(byte[] text) {
        String encoding = null;
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(text, 0, text.length);
        detector.dataEnd();
        String charsetName = detector.getDetectedCharset();
        if (charsetName != null && detector.isDone()) {
            if (Charset.isSupported(charsetName)) {
                encoding = charsetName;
            }
        }
        return encoding;
    }

    /**
     * Drops everything before the first character 1, for example an encoding mark in front of an
     * SRT file's first cue number. Text with no 1 at all makes indexOf return -1, and substring
     * then throws StringIndexOutOfBoundsException.
     */
    public static String removeBOM(String data) {
        if (data.startsWith("1")) {
            return data;
        } else {
            return data.substring(data.indexOf("1"));
        }
    }

    /*---------------------------------for subtitle-------------------------------------------*/

    /*---------------------------------for chat-----------------------------------------------*/

    private void httpChatPublish(String msg) {
        // Sends the text for this family's chat; the reply is only logged.
        RequestParams params = new RequestParams();
        params.put("family_idx", mFamilyIdx);
        params.put("content", msg);
        String url = "https://service.media-player.example/api/playerChatPublish.action";
        ApplicationImpl.mHttpClient.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonData = new String(responseBody);
                Gson gson = new Gson();
                Map map = gson.fromJson(jsonData, HashMap.class);
                if (map != null) {
                    Log.d("myLog", "CHAT RESULT "+map);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Loads the page before chatIdx and prepends it. A page of 30 or more rows allows loading
     * again at the next scroll to the top. A shorter page, a missing DATA field or a failure
     * leaves loading stopped, since nothing else clears the flag. The list then selects the last
     * new row, so the message that was first sits just below it.
     */
    private void httpChatHistory(String chatIdx) {
        RequestParams params = new RequestParams();
        params.put("family_idx", mFamilyIdx);
        params.put("chat_idx", chatIdx);
        String url = "https://service.media-player.example/api/playerChatHistoryList.action";
        ApplicationImpl.mHttpClient.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonData = new String(responseBody);
                Gson gson = new Gson();
                Map map = gson.fromJson(jsonData, HashMap.class);
                if (map != null) {
                    List<Map> result = (List<Map>) map.get("DATA");

                    if(result == null){
                        mIsMoreLoadingStop =true;
                    } else {
                        if(result.size()>0) {
                            mChatList.addAll(0, result);
                        }
                        if(result.size()<30) {
                            mIsMoreLoadingStop = true;
                            mChatAdapter.notifyDataSetChanged();
                            mChatListView.setSelection(result.size() - 1);
                        } else {
                            mChatAdapter.notifyDataSetChanged();
                            mChatListView.setSelection(result.size()-1);
                            mIsMoreLoadingStop =false;
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Sends one like for this family, skipped when the family index is missing or 0. On success it
     * shows the new count and copies it to every card in MainActivity.mCardList with the same
     * family index.
     */
    private void httpLike() {
        if (mFamilyIdx != null && !"0".equals(mFamilyIdx)) {
            RequestParams params = new RequestParams();
            params.put("language", Locale.getDefault().getLanguage());
            params.put("app_idx", ApplicationImpl.APP_IDX);
            params.put("family_idx", mFamilyIdx);
            ApplicationImpl.mHttpClient.post("https://service.media-player.example/api/playerLikeContent.action", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {

                    String jsonData = new String(responseBody);
                    Gson gson = new Gson();
                    Map map = gson.fromJson(jsonData, HashMap.class);
                    if (map != null) {
                        String code = (String) map.get("CODE");
                        if ("SUCCESS".equals(code)) {
                            String result = (String) map.get("DATA");
                            mLikeCount.setText(result);

                            for(CardData data : MainActivity.mCardList){
                                if(mFamilyIdx.equals(data.getFamilyIdx())){
                                    data.setLikeCount(result);
                                }
                            }
                        }
                    }
                    // After any successful reply, whatever its CODE, the heart unchecks 500 ms
                    // later; a failure unchecks it at once.
                    mLikeAction.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLikeAction.setChecked(false);
                        }
                    }, 500);

                    // A like restarts the 40 s interest refresh timer, unless the screen is gone.
                    if (mHandler != null) {
                        mHandler.removeMessages(UPDATE_INTEREST);
                        mHandler.sendEmptyMessageDelayed(UPDATE_INTEREST, 40000);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mLikeAction.setChecked(false);
                    ApplicationImpl.showToast(R.string.logo_fail_network);
                }
            });
        }
    }

    /**
     * Created with the activity, on the main thread, so caption clearing and count refreshes run
     * on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CLEAR_SUBTITLE:
                    mCaptionView.setText("");
                    break;
                case UPDATE_INTEREST:
                    httpInterest();
                    break;
            }
        }
    };



    /**
     * Reports a view and reads back the counts. With mFamilyIdx null nothing is sent, so the
     * refresh chain never starts; unlike httpLike, a family index of 0 is still sent.
     */
    private void httpInterest() {
        if(mFamilyIdx != null) {
            RequestParams params = new RequestParams();
            params.put("language", Locale.getDefault().getLanguage());
            params.put("app_idx", ApplicationImpl.APP_IDX);
            params.put("family_idx", mFamilyIdx);
            ApplicationImpl.mHttpClient.post("https://service.media-player.example/api/playerInterestView.action", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String jsonData = new String(responseBody);
                    Gson gson = new Gson();
                    Map map = gson.fromJson(jsonData, HashMap.class);
                    if (map != null) {
                        // The login state from the reply goes to the application before CODE is
                        // checked.
                        String login = (String) map.get("LOGIN");
                        ((ApplicationImpl) getApplication()).revalidateLogin(login);

                        String code = (String) map.get("CODE");
                        if ("SUCCESS".equals(code)) {
                            // DATA holds the counts as strings; they are shown and copied into
                            // every card with the same family index.
                            Map data = (Map) map.get("DATA");
                            String viewCount = (String) data.get("VIEW_COUNT");
                            String likeCount = (String) data.get("LIKE_COUNT");

                            mViewCount.setText(viewCount);
                            mLikeCount.setText(likeCount);

                            for(CardData card : MainActivity.mCardList){
                                if(mFamilyIdx.equals(card.getFamilyIdx())){
                                    card.setLikeCount(likeCount);
                                    card.setViewCount(viewCount);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }

                // Each response, or a failure, schedules the next refresh 40 s later, unless the
                // screen is gone.
                @Override
                public void onFinish() {
                    if (mHandler != null) {
                        mHandler.removeMessages(UPDATE_INTEREST);
                        mHandler.sendEmptyMessageDelayed(UPDATE_INTEREST, 40000);
                    }
                }
            });
        }
    }



    /**
     * Reads mChatList directly. getView inflates a fresh row on each call without reusing
     * convertView, and getItem and getItemId carry no data.
     */
    private class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mChatList.size();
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
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            Map data = mChatList.get(i);
            View v = View.inflate(getApplicationContext(), R.layout.view_chatbox, null);
            String userName = (String) data.get("USER_NAME");
            String content = (String) data.get("CONTENT");
            TextView userView = (TextView) v.findViewById(R.id.chat_user);
            TextView contentView = (TextView) v.findViewById(R.id.chat_message);

            userView.setText(userName);
            contentView.setText(content);
            return v;
        }
    }

    /*---------------------------------for chat end-------------------------------------------*/

    /*-------------------------------MediaPlayer -------------------------------*/

    public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if(!"5".equals(mCardData.getContentType())) {
                controlBox.setVisibility(View.VISIBLE);
            }
            if (!isStreamingMode) {
                // A file resumes at the saved position only past the first second; at 800 ms
                // playback starts from the beginning.
                if (playerCurrentPosition > 1000) {
                    mPlayer.seekTo(playerCurrentPosition);
                }
            }
            // A file that was paused when the surface went away stays paused after the new
            // prepare. A stream, which has no play button, always starts again.
            if (!isPause || isStreamingMode) {
                if (isStreamingMode) {
                    isPause = false;
                }
                mPlayer.start();
                setProgressTh(true);
            }

            isPreparing = false;
            // isPrepared enables the play button in onClick.
            isPrepared = true;
        }
    };


    boolean isPrepared;
    /**
     * Shows a toast for the three listed codes and returns false. When the player reports the
     * error itself, false makes MediaPlayer call the completion listener next, which pauses.
     */
    public MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    Toast.makeText(getApplicationContext(), "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK", Toast.LENGTH_SHORT).show();
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    Toast.makeText(getApplicationContext(), "ERROR_SERVER_DIED", Toast.LENGTH_SHORT).show();
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    Toast.makeText(getApplicationContext(), "ERROR_UNKNOWN", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Buffering start and end show and hide the spinner. When the first frame renders, the
     * duration fills the total time and the seek bar maximum, both null in streaming mode, and for
     * files the tracks are matched against the device language.
     */
    public MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    bufferingBar.setVisibility(View.VISIBLE);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    bufferingBar.setVisibility(View.GONE);
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    bufferingBar.setVisibility(View.GONE);
                    int duration = mPlayer.getDuration();
                    String time = getTIME(duration);
                    if (totalTime != null) {
                        totalTime.setText(time);
                    }
                    if (seekBar != null) {
                        seekBar.setMax(duration);
                    }
                    if (!isStreamingMode) {
                        hasSubtitle();

                        String systemLanguage = Locale.getDefault().getLanguage();
                        subTitleTrackCheck(systemLanguage);
                    } else {
                        if (lazySubtitleCheck) {
                            lazySubtitleCheck = false;
                            subTitleTrackCheck(ApplicationImpl.selectedLanguage);
                        }
                    }
                    break;
            }
            return false;
        }
    };
    /**
     * When true, the next first-frame event in streaming mode applies selectedLanguage once and
     * clears the flag.
     */
    boolean lazySubtitleCheck = false;

    /**
     * At the end of playback, playback is marked paused, so a tap on play resumes through
     * videoViewPlay without preparing again.
     */
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            videoViewPause();
        }
    };
    /**
     * True until the first init finishes.
     */
    boolean mIsFirst = true;
    ViewGroup landInfoView;
    /**
     * Stream URL saved by the first init and used for surfaces created later.
     */
    String lastUrl;

}
