/*
 * Shows one notice's title, date and content, fetched from the server by the NOTICE_IDX extra that
 * NoticeActivity passes. onCreate sets up the captured-image background and the back button, reads
 * the index, and binds the three text views before posting the request, because the success
 * callback writes into those fields. The text views stay as the layout defines them until a
 * SUCCESS response arrives, and remain that way if the request fails.
 */
package tv.quavetra.player;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;

public class NoticeViewActivity extends BaseActivity {
    String mNoticeIdx;
    TextView mTitle;
    TextView mDate;
    TextView mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notice_view);


        // setting_full 레이아웃에  화면 캡처 이미지 배경을 set 함.
        final RelativeLayout setting_full = (RelativeLayout) findViewById(R.id.setting_full);
        final Bitmap image = ApplicationImpl.getScreenCaptureImg();

        // A zero width means no layout pass has run yet, so the image is set from a global layout
        // listener instead. That listener also reapplies the image on every later pass.
        if(setting_full.getWidth() > 0) {
            setting_full.setBackgroundDrawable(new BitmapDrawable(getResources(), image));
        } else {
            setting_full.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setting_full.setBackgroundDrawable(new BitmapDrawable(getResources(), image));
                }
            });
        }

        // 이전 화면으로 돌아가는 back button
        ImageView btnBack = (ImageView) findViewById(R.id.setting_back);
        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.6f);
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setAlpha(1.0f);
                }
                return false;
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoticeViewActivity.this.finish();
            }
        });


        Intent intent = getIntent();
        // Must be read before httpNoticeView, because the request sends this field.
        mNoticeIdx= intent.getStringExtra("NOTICE_IDX");

        // Looked up before the request starts, because the success callback writes to these
        // fields.
        mTitle = (TextView) findViewById(R.id.notice_title);
        mDate = (TextView) findViewById(R.id.notice_date);
        mContent = (TextView) findViewById(R.id.notice_content);

        httpNoticeView();

    }

    final void httpNoticeView(){

        RequestParams params = new RequestParams();
        // Sends the notice index together with the device language code and APP_IDX.
        params.put("notice_idx", mNoticeIdx);
        String language = Locale.getDefault().getLanguage();
        params.put("language", language);
        params.put("app_idx", ApplicationImpl.APP_IDX);

        ApplicationImpl.mHttpClient.post("https://api.player-service.example/service/playerNoticeView.action", params, new AsyncHttpResponseHandler() {

            ProgressDialog mDialog;

            @Override
            public void onStart() {
                // Created in onStart and cancelled in onFinish, which runs after success or
                // failure. The custom layout goes in after show() because ProgressDialog sets its
                // own content while it is being shown.
                mDialog = new ProgressDialog(NoticeViewActivity.this);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mDialog.show();
                mDialog.setContentView(R.layout.custom_progressdialog);

            }

            @Override
            public void onFinish() {
                mDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {


                String responseString = new String(response);
                Gson gson = new Gson();
                Map resultMap = null;
                try {
                    // An empty body makes fromJson return null, and a non-JSON body is caught just
                    // below; both skip all handling. Nested objects decode to maps, which is why
                    // DATA is cast to Map.
                    resultMap = gson.fromJson(responseString, HashMap.class);
                } catch (JsonSyntaxException e) {
                    // a body that is not JSON, such as an error page, counts as an empty one
                }

                if(resultMap != null){

                    String login = (String)resultMap.get("LOGIN");
                    ApplicationImpl applicationImpl = (ApplicationImpl)getApplication();
                    // LOGIN is passed to revalidateLogin on every parsed response, before CODE is
                    // checked.
                    applicationImpl.revalidateLogin(login);

                    String code = (String)resultMap.get("CODE");
                    if("SUCCESS".equals(code)){

                        // Here DATA is a single JSON object holding TITLE, INSERT_DATE and
                        // CONTENT, unlike the list that the notice list request returns.
                        Map map  = (Map)resultMap.get("DATA");

                        String title = (String)map.get("TITLE");
                        String dateData = (String)map.get("INSERT_DATE");
                        String content = (String)map.get("CONTENT");

                        // The stored time is read as Seoul time and shown as a day in the device's
                        // time zone. For example, 01:00 in Seoul (UTC+9) is 16:00 the previous day
                        // in UTC, so a device set to UTC shows the earlier date.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        TimeZone time = TimeZone.getTimeZone("Asia/Seoul");
                        df.setTimeZone(time);
                        Date date = null;
                        try {
                            if (dateData != null) {
                                date = df.parse(dateData);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
                        time = TimeZone.getDefault();
                        df2.setTimeZone(time);
                        // A missing or unparsable INSERT_DATE shows an empty date instead of
                        // failing.
                        String localTime = date == null ? "" : df2.format(date);


                        // The handler was created on the main thread in onCreate, so the library
                        // delivers this callback there and the text views can be set directly.
                        mTitle.setText(title);
                        mDate.setText(localTime);
                        mContent.setText(content);

                    }

                } else {

                    if(resultMap != null && resultMap.get("CODE").equals("ERROR")){

                    }

                }
            }
        });
    }
}
