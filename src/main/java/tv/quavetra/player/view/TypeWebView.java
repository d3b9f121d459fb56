/*
 * Renders one card as a vertical LinearLayout: it inflates the layout, fills the title, subtitle
 * and content from the CardData, and sizes the thumbnail to the screen width while keeping the
 * card's aspect ratio. Like and view counts are shown only when the card has a family index other
 * than "0". Tapping the thumbnail always opens BrowserActivity with the card's content URL. When
 * the card has a family index, the tap also posts a view to the server, and a SUCCESS reply writes
 * the returned count into the label, the card and the shared card list.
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
import tv.quavetra.player.BrowserActivity;
import tv.quavetra.player.MainActivity;
import tv.quavetra.player.R;
import tv.quavetra.player.data.CardData;

public class TypeWebView extends LinearLayout
{
    /**
     * Must be a MainActivity, because the response handler in httpView casts it to one to reach
     * the application.
     */
    private Context    mContext;
    private CardData   mCardData;
    private View       mLikeLayout;
    private TextView   mLike;
    /**
     * Holds the view-count label, which httpView's async response handler updates after init has
     * finished.
     */
    private TextView   mView;

    public TypeWebView(Context context, CardData data) {
        super(context);
        
        mContext  = context;
        mCardData = data;
        init();
    }

    private void init()
    {
        // View 불러오기
        String  infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li  = (LayoutInflater) getContext().getSystemService(infService);
        View    v          = li.inflate(R.layout.view_type_web, this, true);

        // View 참조
        ImageView thumb     = (ImageView) v.findViewById(R.id.type_b_thumb);
        TextView  titleType = (TextView ) v.findViewById(R.id.title_type);
        TextView  title     = (TextView ) v.findViewById(R.id.title);
        TextView  content   = (TextView ) v.findViewById(R.id.content);

        title.setText(mCardData.getTitle());
        titleType.setText(mCardData.getSubTitle());
        content.setText(mCardData.getContent());

        // 이미지 사이즈 설정
        String photoUrl   = mCardData.getThumbUrl();
        String strWidth   = mCardData.getDisplayWidth();
        String strHeight  = mCardData.getDisplayHeight();
        // A null or empty dimension becomes "0". Any other non-numeric text would make parseInt
        // throw.
        strWidth          = ( null != strWidth  && false == strWidth.isEmpty())?  strWidth : "0";
        strHeight         = ( null != strHeight && false == strHeight.isEmpty())? strHeight: "0";

        int    imageWidth  = Integer.parseInt(strWidth);
        int    imageHeight = Integer.parseInt(strHeight);

        int    viewWidth   = mContext.getResources().getDisplayMetrics().widthPixels;
        // Scales the height to the screen width. For example, a 640x360 image on a 1080-pixel
        // screen gives 1080*360/640 = 607 after integer division. A width of 0 gives a height of 0
        // instead of dividing by zero.
        int    viewHeight  = imageWidth > 0 ? viewWidth * imageHeight / imageWidth : 0;

        // The cast assumes the thumbnail's parent in the layout is a RelativeLayout.
        RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
        lParam.width  = viewWidth;
        lParam.height = viewHeight;

        // 좋아요, 조회수 추가
        String likeCount   = mCardData.getLikeCount();
        String viewCount   = mCardData.getViewCount();
        String familyIdx   = mCardData.getFamilyIdx();
        likeCount = ( null != likeCount && false == likeCount.isEmpty())? likeCount: "0";
        viewCount = ( null != viewCount && false == viewCount.isEmpty())? viewCount: "0";

        mLikeLayout = v.findViewById(R.id.like_layout);
        mLike       = (TextView) v.findViewById(R.id.btn_like);
        mView       = (TextView) v.findViewById(R.id.btn_view);

        // Hides the whole like and view block for cards with no family index or with "0". The
        // counts are filled in only otherwise.
        if(null == familyIdx || "0".equals(familyIdx)) {
            mLikeLayout.setVisibility(View.GONE);
        }
        else {
            mLike.setText(likeCount);
            mView.setText(viewCount);
        }

        // progress bar
        ProgressBar pb = (ProgressBar) v.findViewById(R.id.loadingBar);
        // 아이콘 이미지 설정
        ApplicationImpl.displayImage(photoUrl, thumb, pb);

        // 버튼 이벤트 설정
        setButtonRegister(v);
    }

    private void setButtonRegister(View v)
    {
        ImageView thumb = (ImageView) v.findViewById(R.id.type_b_thumb);

        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String familyIdx = mCardData.getFamilyIdx();
                // Only null and empty are filtered here. httpView itself also returns early for
                // "0" or when no user is logged in.
                if(familyIdx != null && familyIdx.isEmpty() == false) {
                    httpView(familyIdx);
                }
                // The browser opens whether or not the view post was sent or succeeds.
                Intent intent = new Intent(mContext, BrowserActivity.class);
                intent.putExtra("URL", mCardData.getContentUrl());
                mContext.startActivity(intent);
            }
        });
    }

    private void httpView(String fIdx)
    {
        if (fIdx == null || "0".equals(fIdx) == true || ApplicationImpl.mUserData == null)
            return;

        RequestParams params = new RequestParams();
        String language     = Locale.getDefault().getLanguage();

        params.put("language",   language);
        params.put("app_idx",    ApplicationImpl.APP_IDX);
        params.put("family_idx", fIdx);

        // The post runs asynchronously, so the browser has usually started before either callback
        // fires.
        ApplicationImpl.mHttpClient.post("https://api.example/app/playerViewContent.action", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onFailure(int status, Header[] headers, byte[] response, Throwable throwable) {
            }

            @Override
            public void onSuccess(int status, Header[] headers, byte[] response) {
                //Gson
                String jsonString = new String(response);
                Gson gsonJson = new Gson();
                // Expects a JSON object whose LOGIN, CODE and DATA fields are strings.
                Map<String, String> map = gsonJson.fromJson(jsonString, HashMap.class);

                if(map != null) {
                    String loginStatus = map.get("LOGIN");
                    ((ApplicationImpl) (((MainActivity) mContext).getApplication())).revalidateLogin(loginStatus);

                    String code = map.get("CODE");
                    if("SUCCESS".equals(code)) {
                        String number = map.get("DATA");
                        mView.setText(number);
                        mCardData.setViewCount(number);

                        // keep the shared card list in sync with the new view count
                        for(CardData data : MainActivity.mCardList) {
                            // Every list entry with the same family index gets the new count, and
                            // so do all of its child cards.
                            if(fIdx.equals(data.getFamilyIdx())) {
                                data.setViewCount(number);
                                if(data.getData() != null) {
                                    for(CardData child : data.getData()) {
                                        child.setViewCount(number);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
