/*
 * Builds one VOD card from view_type_vod. init fills the counts, titles and a thumbnail sized to
 * the screen width from the CardData; this card has no date and no elapsed-time styling. Tapping
 * either the thumbnail or the play icon posts the content index, and no login is checked first.
 * Any parsed reply refreshes the login state and posts a view hit through httpView when the card
 * has a family index. It then opens LiveActivity when a URL is present. httpView copies the
 * returned view count into this card and into the matching cards in MainActivity.mCardList.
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
import tv.quavetra.player.data.CardData;

public class TypeVodView extends LinearLayout {

    /**
     * Cast to MainActivity in both reply handlers to reach the application, so it must be one when
     * replies arrive.
     */
    private Context mContext;
    private CardData mCardData;
    /**
     * mView is rewritten by httpView's reply with the new view count.
     */
    private TextView mLike, mView;
    private View mLikeLayout;

    public TypeVodView(final Context context, CardData data) {
        super(context);

        mContext = context;
        mCardData = data;

        init();
    }

    private void init() {

        final LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true means v is this view, so the lookups search its inflated children.
        final View v = li.inflate(R.layout.view_type_vod, this, true);

        String familyIdx = mCardData.getFamilyIdx();
        String likeCount = mCardData.getLikeCount();
        String viewCount = mCardData.getViewCount();

        mLikeLayout = v.findViewById(R.id.like_layout);
        mLike = (TextView) v.findViewById(R.id.btn_like);
        mView = (TextView) v.findViewById(R.id.btn_view);

        // Counters show only when the family index is neither null nor "0", which are the same
        // cards httpView serves.
        if (familyIdx != null && !"0".equals(familyIdx)) {
            mLike.setText(likeCount);
            mView.setText(viewCount);
        } else {
            mLikeLayout.setVisibility(View.GONE);
        }

        ImageView thumb = (ImageView) v.findViewById(R.id.type_a_thumb);

        TextView titleType = (TextView) v.findViewById(R.id.title_type);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView content = (TextView) v.findViewById(R.id.content);

        titleType.setText(mCardData.getSubTitle());
        title.setText(mCardData.getTitle());
        content.setText(mCardData.getContent());

        final ProgressBar pb = (ProgressBar) v.findViewById(R.id.loadingBar);

        String realWidth = mCardData.getDisplayWidth();
        String realHeight = mCardData.getDisplayHeight();

        // A null or empty size becomes "0"; a zero width gives height 0 instead of dividing by zero.
        realWidth = (null != realWidth && !realWidth.isEmpty()) ? realWidth : "0";
        realHeight = (null != realHeight && !realHeight.isEmpty()) ? realHeight : "0";
        int realW = Integer.parseInt(realWidth);
        int realH = Integer.parseInt(realHeight);

        // For example, a 640x360 source on a 1080-pixel-wide screen gives 1080*360/640 = 607
        // pixels tall, keeping the same 16:9 shape.
        int baseW = mContext.getResources().getDisplayMetrics().widthPixels;
        int baseH = realW > 0 ? (baseW * realH) / realW : 0;

        // The cast relies on the thumbnail sitting in a RelativeLayout in view_type_vod; the size
        // is set in place on its existing params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumb
                .getLayoutParams();
        params.width = baseW;
        params.height = baseH;

        ApplicationImpl.displayImage(mCardData.getThumbUrl(), thumb, pb);

        ImageView playBt = (ImageView) v.findViewById(R.id.type_a_play);

        // Same id as thumb, so this is the same ImageView, and the thumbnail itself becomes a
        // second tap target.
        ImageView imgThumb = (ImageView) v.findViewById(R.id.type_a_thumb);

        // The content index is captured once here, so both listeners send the value the card had
        // at build time.
        final String contentIdx = mCardData.getContentIdx();

        imgThumb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No logged-in check comes before this request.
                httpRequestPlayableUrl(contentIdx);
            }
        });

        playBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                httpRequestPlayableUrl(contentIdx);
            }
        });
    }

    /**
     * Skips a null or "0" family and a missing user. Otherwise it posts the family index with the
     * language and app index as a view hit.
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
                            // This reply also carries LOGIN, which refreshes the application's
                            // login state before CODE is checked.
                            String isLogin = (String) rst.get("LOGIN");
                            ((ApplicationImpl) ((MainActivity) mContext).getApplication()).revalidateLogin(isLogin);

                            String code = (String) rst.get("CODE");
                            if ("SUCCESS".equals(code)) {
                                // On SUCCESS the count string replaces the visible counter and
                                // this card's count. It also replaces the count of every list card
                                // sharing the family index and of all its sub-cards.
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

                    // A failed view hit changes nothing.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {

                    }
                });
    }

    /**
     * Posts the content index with the device language and app index; failures are ignored.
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
                        String strResp = new String(response);
                        Gson gson = new Gson();
                        Map rst = gson.fromJson(strResp, HashMap.class);
                        // No STATE is checked here: any parsed response that carries a URL opens
                        // LiveActivity with it, and one without a URL (an ERROR) opens nothing.
                        if (rst != null) {
                            // The login state is refreshed from every parsed reply, even one that
                            // will not play.
                            String isLogin = (String) rst.get("LOGIN");
                            ((ApplicationImpl) ((MainActivity) mContext).getApplication()).revalidateLogin(isLogin);

                            // The view hit is posted before the URL check, so it is sent whether
                            // or not the player opens.
                            String familyIdx = mCardData.getFamilyIdx();
                            if (familyIdx != null && !familyIdx.isEmpty()) {
                                // View Update
                                httpView(familyIdx);
                            }
                            String url = (String) rst.get("URL");
                            if (url == null) {
                                return;
                            }
                            Intent i = new Intent(mContext, LiveActivity.class);
                            // LiveActivity receives the URL as MOVIE_URI along with the title and
                            // both indexes.
                            i.putExtra("MOVIE_URI", url);
                            i.putExtra("MOVIE_TITLE", mCardData.getTitle());
                            i.putExtra("CONCERT_IDX", mCardData.getConcertIdx());
                            i.putExtra("CONTENT_IDX", mCardData.getContentIdx());
                            mContext.startActivity(i);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    }
                });
    }
}
