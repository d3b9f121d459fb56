/*
 * Builds one live-event card. init inflates the layout into this LinearLayout and fills it from
 * the CardData given to the constructor: the date, the counts, the titles and a thumbnail sized to
 * the screen width. It also styles the play button from the elapsed-time fields. Tapping play,
 * once a user is logged in, posts the content index to the server, and the reply's STATE either
 * shows a toast or opens LiveActivity with the returned URL. On a playable reply httpView also
 * posts a view hit and copies the new count into this card and into every matching card in
 * MainActivity.mCardList.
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
import tv.quavetra.player.LiveActivity;
import tv.quavetra.player.MainActivity;
import tv.quavetra.player.R;
import tv.quavetra.player.common.Utils;
import tv.quavetra.player.data.CardData;

public class TypeLiveView extends LinearLayout {

    /**
     * Card this view renders; the click and response handlers read it later, and httpView
     * overwrites its view count.
     */
    private CardData mCardData;
    /**
     * Used for resources and for starting LiveActivity, and cast to MainActivity to reach the
     * application, so it must be a MainActivity when a reply arrives.
     */
    private Context mContext;
    /**
     * mView is kept as a field so the httpView reply can replace the view count shown here.
     */
    private TextView mDate, mLike, mView;
    private View mLikeLayout;

    public TypeLiveView(final Context context, CardData data) {
        super(context);

        mContext = context;
        mCardData = data;

        init();
    }

    private void init() {
        final LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so v is this view itself and the lookups below search
        // the inflated children.
        final View v = li.inflate(R.layout.view_type_live, this, true);

        mDate = (TextView) v.findViewById(R.id.event_date);
        mLikeLayout = v.findViewById(R.id.like_layout);
        mLike = (TextView) v.findViewById(R.id.btn_like);
        mView = (TextView) v.findViewById(R.id.btn_view);

        String familyIdx = mCardData.getFamilyIdx();
        String likeCount = mCardData.getLikeCount();
        String viewCount = mCardData.getViewCount();
        String date = mCardData.getStartDate();

        // The start date passes through Utils.convertCurrentTimeZone; a null result leaves the
        // layout's default text in place.
        date = Utils.convertCurrentTimeZone(date);

        String timeLeft = mCardData.getElapsedTime();
        String endDate = mCardData.getElapsedTimeEnd();

        if (date != null)
            mDate.setText(date);

        // Counts appear only for cards whose family index is neither null nor "0"; httpView skips
        // the same cards, so a hidden counter is never updated.
        if (familyIdx != null && !"0".equals(familyIdx)) {
            mLike.setText(likeCount);
            mView.setText(viewCount);
        } else {
            mLikeLayout.setVisibility(View.GONE);
        }

        ImageView thumb = (ImageView) v.findViewById(R.id.type_b_thumb);

        TextView titleType = (TextView) v.findViewById(R.id.title_type);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView content = (TextView) v.findViewById(R.id.type_b_subtitle);

        titleType.setText(mCardData.getSubTitle());
        title.setText(mCardData.getTitle());
        content.setText(mCardData.getContent());

        String photoUrl = mCardData.getThumbUrl();

        String realWidth = mCardData.getDisplayWidth();
        String realHeight = mCardData.getDisplayHeight();

        // A null or empty size becomes "0"; a zero width gives height 0 instead of dividing by zero.
        realWidth = (null != realWidth && !realWidth.isEmpty()) ? realWidth : "0";
        realHeight = (null != realHeight && !realHeight.isEmpty()) ? realHeight : "0";
        int realW = Integer.parseInt(realWidth);
        int realH = Integer.parseInt(realHeight);

        // The thumbnail fills the screen width and keeps the source aspect ratio. For example, a
        // 1280x720 source on a 1080-pixel-wide screen gives 1080*720/1280 = 607 after integer
        // division.
        int baseW = mContext.getResources().getDisplayMetrics().widthPixels;
        int baseH = realW > 0 ? (baseW * realH) / realW : 0;

        // The cast relies on the thumbnail's parent in view_type_live being a RelativeLayout; the
        // size is written into its existing params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumb
                .getLayoutParams();
        params.width = baseW;
        params.height = baseH;

        final ProgressBar pb = (ProgressBar) v.findViewById(R.id.loadingBar);

        // Image loading and the progress bar are handed to ApplicationImpl.displayImage.
        ApplicationImpl.displayImage(photoUrl, thumb, pb);

        TextView playBt = (TextView) v.findViewById(R.id.type_b_play);

        // The elapsed time must be a numeric string, since parseInt throws on null or non-digit
        // text. Its sign chooses the button style below.
        int etime = Integer.parseInt(timeLeft);

        playBt.setVisibility(View.VISIBLE);
        // Zero means started: the button gets the normal card_btn_dday background, which turns
        // grey when the end value is positive to show that playback has ended.
        if (etime == 0) {
            playBt.setBackgroundResource(R.drawable.card_btn_dday);
            // 시작 됨
            // end time 확인
            if (endDate != null && !endDate.isEmpty()) {
                int eTime = Integer.parseInt(endDate);
                if (eTime > 0) {
                    // 종료됨. PLAY 불가능 표시.
                    playBt.setBackgroundResource(R.drawable.card_btn_dday_gray);
                }
            }
        } else if (etime < 0) {
            // 예정되었거나 끝났음
            if (endDate != null && !endDate.isEmpty()) {
                // For a negative elapsed time, a positive end value greys the button and any other
                // value keeps the normal one. An empty end field leaves the inflated background.
                if (Integer.parseInt(endDate) > 0) {
                    // 종료됨. PLAY 불가능 표시
                    playBt.setBackgroundResource(R.drawable.card_btn_dday_gray);
                } else {
                    playBt.setBackgroundResource(R.drawable.card_btn_dday);
                }
            }
        } else {
            // A positive elapsed time becomes the button label through Utils.pad, and the
            // background stays as inflated.
            timeLeft = Utils.pad(etime);
            playBt.setText(timeLeft);
        }

        playBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without user data only a login toast appears and no request is sent.
                if (ApplicationImpl.mUserData == null) {
                    ApplicationImpl.showToast(R.string.msg_need_login);
                } else {
                    String contentIdx = mCardData.getContentIdx();
                    httpRequestPlayableUrl(contentIdx);
                }
            }
        });
    }

    /**
     * Asks the server whether contentIdx can play now, sending the device language code and the
     * app index with it. Failures are ignored, so nothing is shown when the request fails.
     */
    private void httpRequestPlayableUrl(final String contentIdx) {
        RequestParams params = new RequestParams();
        params.put("content_idx", contentIdx);
        params.put("language", Locale.getDefault().getLanguage());
        params.put("app_idx", ApplicationImpl.APP_IDX);

        ApplicationImpl.mHttpClient.post("https://api.media-host.example/vod/playerRequestPlayableUrl.action", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // The body is decoded with the platform default charset and parsed by Gson
                        // into an untyped map, whose nested objects also come back as maps.
                        String strResp = new String(response);
                        Gson gson = new Gson();
                        Map rst = gson.fromJson(strResp, HashMap.class);
                        if (rst != null) {
                            // The server's LOGIN value is passed to the application so its login
                            // state follows the server's.
                            String isLogin = (String) rst.get("LOGIN");
                            ((ApplicationImpl) ((MainActivity) mContext).getApplication()).revalidateLogin(isLogin);

                            // STATE sits inside the DATA object; values other than "0" to "3"
                            // match no branch and do nothing.
                            Map data = (Map) rst.get("DATA");
                            String state = (String) data.get("STATE");

                            if ("0".equals(state)) {
                                // Coming Soon
                                ApplicationImpl.showToast(R.string.live_coming_soon);
                            } else if ("1".equals(state)) { // Playable
                                // The view hit is sent before the player starts; the request is
                                // asynchronous, so LiveActivity opens without waiting for it.
                                String familyIdx = mCardData.getFamilyIdx();
                                if (familyIdx != null && !familyIdx.isEmpty()) {
                                    httpView(familyIdx);
                                }
                                // The playback URL is read from the top level of the reply, not
                                // from DATA.
                                String url = (String) rst.get("URL");
                                Intent i = new Intent(mContext, LiveActivity.class);
                                i.putExtra("CONTENT_IDX", mCardData.getContentIdx());
                                i.putExtra("CONCERT_IDX", mCardData.getConcertIdx());
                                i.putExtra("URL", url);
                                mContext.startActivity(i);
                            } else if ("2".equals(state)) { // Expire
                                ApplicationImpl.showToast(R.string.live_finished);
                            } else if ("3".equals(state)) { // Ban Country
                                ApplicationImpl.showToast(R.string.live_ban_country);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    }
                });
    }

    /**
     * Posts a view hit for a family and spreads the returned count. It does nothing for a null or
     * "0" family, or when no user is logged in.
     */
    private void httpView(final String familyIdx) {

        if (familyIdx == null || "0".equals(familyIdx)) {
            return;
        }

        if (ApplicationImpl.mUserData == null) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("language", Locale.getDefault().getLanguage());
        params.put("app_idx", ApplicationImpl.APP_IDX);
        params.put("family_idx", familyIdx);

        ApplicationImpl.mHttpClient.post("https://api.media-host.example/vod/playerViewContent.action", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String strResp = new String(response);
                        Gson gson = new Gson();
                        Map rst = gson.fromJson(strResp, HashMap.class);
                        if (rst != null) {
                            String code = (String) rst.get("CODE");
                            if ("SUCCESS".equals(code)) {
                                // DATA holds the new count as a string. It is written to the
                                // visible counter, to this card, and then to every card and
                                // sub-card that shares the family index, so cards built later from
                                // MainActivity.mCardList show the same count.
                                String data = (String) rst.get("DATA");
                                mView.setText(data);
                                mCardData.setViewCount(data);

                                // CARD DATA UPDATE
                                for (CardData cardData : MainActivity.mCardList) {
                                    if (familyIdx.equals(cardData.getFamilyIdx())) {
                                        cardData.setViewCount(data);
                                        if (cardData.getData() != null) {
                                            for (CardData subData : cardData.getData()) {
                                                subData.setViewCount(data);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A failed view hit leaves every counter unchanged.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {

                    }
                });
    }
}
