/*
 * Lists notices fetched from the server over the captured screen image; tapping a row opens
 * NoticeViewActivity with that row's NOTICE_IDX. onCreate attaches the adapter to the empty
 * noticeList and then calls httpNoticeList. The success callback replaces the list's contents and
 * notifies the adapter, so the list fills in only when a SUCCESS response arrives. noticeList is
 * the one piece of state shared by the adapter, the item click listener and the response handler.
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;

public class NoticeActivity extends BaseActivity {
    ListView mListView;
    NoticeAdapter mNoticeAdapter;

    /**
     * Each element is a Gson-decoded map with keys such as NOTICE_IDX, TITLE and INSERT_DATE. Row
     * n on screen is always noticeList.get(n).
     */
    ArrayList<Map> noticeList = new ArrayList<Map>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setContentView(R.layout.activity_notice);


        // setting_full 레이아웃에  화면 캡처 이미지 배경을 set 함.
        final RelativeLayout setting_full = (RelativeLayout) findViewById(R.id.setting_full);
        final Bitmap image = ApplicationImpl.getScreenCaptureImg();

        // A zero width means layout has not run yet, so the image is applied from a layout
        // listener instead.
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
                NoticeActivity.this.finish();
            }
        });

        mNoticeAdapter = new NoticeAdapter();
        mListView = (ListView) findViewById(R.id.notice_list);
        mListView.setAdapter(mNoticeAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes noticeList directly. This works because getView draws row n
                // from noticeList.get(n), while the adapter's getItem returns only null.
                String noticeIdx = (String) noticeList.get(position).get("NOTICE_IDX");
                Intent intent = new Intent(getApplicationContext(), NoticeViewActivity.class);
                intent.putExtra("NOTICE_IDX", noticeIdx);
                startActivity(intent);

            }
        });

        // Runs after the adapter is attached, so the callback's notifyDataSetChanged reaches a
        // list that is already bound.
        httpNoticeList();

    }

    /**
     * Reads noticeList from the enclosing activity instead of holding its own copy. getItem and
     * getItemId return null and 0, so callers must read rows from noticeList itself.
     */
    class NoticeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return noticeList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new row and does not reuse convertView.
            View itemLayout = View.inflate(getApplicationContext(), R.layout.view_notice, null);

            TextView titleView = (TextView) itemLayout.findViewById(R.id.title);
            TextView dateView = (TextView) itemLayout.findViewById(R.id.date);

            Map map = noticeList.get(position);
            String title = (String)map.get("TITLE");
            String dateData = (String)map.get("INSERT_DATE");


            // INSERT_DATE is parsed as Seoul time and then formatted as a day in the device's time
            // zone, so the shown day can differ. For example, 02:00 on some day in Seoul (UTC+9)
            // is 17:00 the previous day in UTC, so a device set to UTC shows the previous day's
            // date.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone time = TimeZone.getTimeZone("Asia/Seoul");
            df.setTimeZone(time);
            // date stays null when INSERT_DATE is missing or fails to parse, and the row then
            // shows an empty date.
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
            String localTime = date == null ? "" : df2.format(date);

            titleView.setText(title);
            dateView.setText(localTime);
            return  itemLayout;

        }
    }

    final void httpNoticeList(){

        RequestParams params = new RequestParams();
        String language = Locale.getDefault().getLanguage();
        // Locale.getLanguage gives a lowercase code such as "en" or "ko".
        params.put("language", language);
        params.put("app_idx", ApplicationImpl.APP_IDX);

        ApplicationImpl.mHttpClient.post("https://api.player-service.example/service/playerNoticeList.action", params, new AsyncHttpResponseHandler() {

            ProgressDialog mDialog;

            @Override
            public void onStart() {
                // onFinish runs after both success and failure, so the dialog is cancelled
                // whatever the outcome. The custom layout is set after show() because
                // ProgressDialog fills in its own content while it is being shown, which would
                // replace a layout set earlier. The transparent window background leaves only that
                // layout visible.
                mDialog = new ProgressDialog(NoticeActivity.this);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mDialog.show();
                mDialog.setContentView(R.layout.custom_progressdialog);

            }

            @Override
            public void onFinish() {
                mDialog.cancel();
            }

            // A failed request changes nothing, so on first load the list stays empty.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {


                // new String uses the platform default charset, which is UTF-8 on Android.
                String responseString = new String(response);
                Gson gson = new Gson();
                Map resultMap = null;
                try {
                    // Decoding into a raw HashMap turns nested objects into maps and numbers into
                    // Double, so the String casts below assume LOGIN, CODE and the DATA fields are
                    // JSON strings. An empty body makes fromJson return null, which skips all
                    // handling below.
                    resultMap = gson.fromJson(responseString, HashMap.class);
                } catch (JsonSyntaxException e) {
                    // a body that is not JSON, such as an error page, counts as an empty one
                }

                if(resultMap != null){

                    String login = (String)resultMap.get("LOGIN");
                    ApplicationImpl applicationImpl = (ApplicationImpl)getApplication();
                    // Every parsed response passes LOGIN to revalidateLogin, before CODE is
                    // checked and whatever its value.
                    applicationImpl.revalidateLogin(login);

                    String code = (String)resultMap.get("CODE");
                    // Only a SUCCESS code replaces the list; any other code leaves the current
                    // rows in place.
                    if("SUCCESS".equals(code)){

                        List<Map> dataList = (List<Map>)resultMap.get("DATA");
                        // Clearing and then refilling keeps the same list object that the adapter
                        // and click listener read, so notifyDataSetChanged is enough to redraw.
                        noticeList.clear();
                        noticeList.addAll(dataList);
                        mNoticeAdapter.notifyDataSetChanged();

                    }

                } else {

                    if(resultMap != null && resultMap.get("CODE").equals("ERROR")){

                    }

                }
            }
        });
    }

}
