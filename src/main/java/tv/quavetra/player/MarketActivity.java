/*
 * Shows a purchase screen over the captured screen image, with a back button, a banner that opens
 * a web page, a QR button that opens CodeAuthenticationActivity, and a buy link that launches
 * another installed app or falls back to the shop URL. Whether the market section is shown is
 * decided once, in setContentView, from the EntireData held in MainActivity's static field. That
 * data must therefore be set before this screen opens. When the authentication screen returns
 * RESULT_OK, a refresh broadcast is sent and this screen closes.
 */
package tv.quavetra.player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import tv.quavetra.player.data.EntireData;

public class MarketActivity extends BaseActivity {
    EntireData mEntireData;
    String mConcertIdx;
    View mMarketLayout;
    LinearLayout mBtnQr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mConcertIdx = intent.getStringExtra("CONCERT_IDX");
        // The reference comes from MainActivity's static field, not from the intent. Both the shop
        // URL and the market list below read it, so it must be non-null by the time this screen is
        // created.
        mEntireData = MainActivity.mEntireData;

        setContentView();


    }

    /**
     * Builds the whole screen in one pass, in this order: layout, background, back button, banner,
     * QR and buy listeners, then market visibility. Every findViewById call needs setContentView
     * to have run first.
     */
    private void setContentView() {
        // 화면에 보여질 ui content 를 셋팅함
        setContentView(R.layout.activity_market);

        // setting_full 레이아웃에  화면 캡처 이미지 배경을 set 함.
        final RelativeLayout setting_full = (RelativeLayout) findViewById(R.id.setting_full);
        final Bitmap image = ApplicationImpl.getScreenCaptureImg();
        // The width is still 0 before the first layout pass, so in that case the image is applied
        // from a global layout listener instead. That listener is never removed, so it also
        // reapplies the image on each later layout pass.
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
        // Dims the button to 60% while pressed and restores it on release or cancel; returning
        // false lets the click listener below still receive the touch.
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
                MarketActivity.this.finish();
            }
        });


        // Market layout
        mMarketLayout = findViewById(R.id.layout_market);

        // banner_youdo
        ImageView bannerYoudo = (ImageView) findViewById(R.id.banner_youdo);
        bannerYoudo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.partner-app.example"));
                // EXTRA_APPLICATION_ID carries this app's package name, so a browser can reuse one
                // window for repeated launches from this app.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, "tv.quavetra.player");
                startActivity(intent);
            }
        });

        mBtnQr = (LinearLayout) findViewById(R.id.btn_qr);
        mBtnQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MarketActivity.this, CodeAuthenticationActivity.class);
                // Request code 1000 is matched in onActivityResult. There a RESULT_OK reply sends
                // the refresh broadcast and closes this screen.
                startActivityForResult(intent, 1000);
            }
        });
        TextView goToMarket = (TextView) findViewById(R.id.buy_conket);
        goToMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    // getLaunchIntentForPackage returns null when that package is not installed or
                    // has no launcher activity, so the else branch opens the shop URL instead.
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.idolmedia.YouDoAPP");
                    if (intent != null) {
                        startActivity(intent);
                    } else {

                        Intent webintent = new Intent(Intent.ACTION_VIEW, Uri.parse(mEntireData.getShopUrl()));
                        webintent.putExtra(Browser.EXTRA_APPLICATION_ID, "tv.quavetra.player");
                        startActivity(webintent);
                    }
                }catch (Exception e) {
                    // An exception thrown while resolving or starting the other app, such as
                    // ActivityNotFoundException, falls back to the same shop URL intent as the
                    // not-installed branch.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mEntireData.getShopUrl()));
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, "tv.quavetra.player");
                    startActivity(intent);
                }
            }
        });





        // Only the first entry with OS "ANDROID" and SALES_AREA "CN" decides visibility. Sales
        // types "0" and "1" hide the market layout, and "2" and "3" show it. Any other type, a
        // null list, or no matching entry leaves the visibility the layout sets. For example,
        // entries IOS/CN/2, ANDROID/CN/1, ANDROID/CN/3 hide it, because the loop breaks at the
        // second entry.
        ArrayList<Map> marketList = mEntireData.getMarketList();
        if(marketList != null){
            for(Map marketInfo : marketList){
                String os = (String) marketInfo.get("OS");
                String salesArea = (String) marketInfo.get("SALES_AREA");
                String salesType = (String) marketInfo.get("SALES_TYPE");
                // TextUtils.equals treats two nulls as equal and a single null as unequal, so an
                // entry missing OS or SALES_AREA never matches.
                if(TextUtils.equals("ANDROID", os) && TextUtils.equals("CN", salesArea)){
                    if(TextUtils.equals("0", salesType)){
                        mMarketLayout.setVisibility(View.GONE);
                    } else if(TextUtils.equals("1", salesType)){
                        mMarketLayout.setVisibility(View.GONE);
                    } else if(TextUtils.equals("2", salesType)){
                        mMarketLayout.setVisibility(View.VISIBLE);
                    } else if(TextUtils.equals("3", salesType)){
                        mMarketLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Request code 1000 comes from the QR button. On RESULT_OK it broadcasts
        // ACTION_REFRESH_VIEW for any receivers registered for that action, then closes. Code 1001
        // closes on RESULT_OK without broadcasting. Any other code, or a result other than
        // RESULT_OK, leaves the screen open.
        switch(requestCode){
            case 1000:
                if (RESULT_OK == resultCode) {

                    Intent intent = new Intent(ApplicationImpl.ACTION_REFRESH_VIEW);
                    sendBroadcast(intent);

                    finish();
                }
                break;
            case 1001:
                if (RESULT_OK == resultCode) {

                    finish();
                }
                break;
            default:
                break;
        }

    }


}
