/*
 * Shows the signed-in user's ID, with entries for purchase history, password change and logout,
 * over the captured screen image. The ID is read from ApplicationImpl.mUserData while the screen
 * is built, so that object must be set before this screen opens. Logout posts a request. Any
 * response that parses clears the shared cookie store and user data, returns RESULT_OK and closes
 * the screen. A network failure only shows a toast.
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
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

public class ProfileActivity extends BaseActivity {
    TextView mUserEmail;
    TextView mLogout;
    RelativeLayout mPurchaseHistory;
    RelativeLayout mChangePassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView();


    }

    private void setContentView() {
        // 화면에 보여질 ui content 를 셋팅함
        setContentView(R.layout.activity_profile);

        // setting_full 레이아웃에  화면 캡처 이미지 배경을 set 함.
        final RelativeLayout setting_full = (RelativeLayout) findViewById(R.id.setting_full);
        final Bitmap image = ApplicationImpl.getScreenCaptureImg();
        // The width is 0 until the first layout pass, so in that case the image is set from a
        // global layout listener that also runs on every later pass.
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
                ProfileActivity.this.finish();
            }
        });

        mUserEmail = (TextView) findViewById(R.id.user_email);
        // Dereferences mUserData, so opening this screen after a logout, when it has been set to
        // null, would throw.
        mUserEmail.setText(" " + ApplicationImpl.mUserData.getUserId());

        mPurchaseHistory = (RelativeLayout) findViewById(R.id.profile_purchase_history);
        mPurchaseHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both entries start their screens without a request code, so nothing they return
                // reaches this screen.
                Intent intent = new Intent(getApplicationContext(), PurchaseHistoryActivity.class);
                startActivity(intent);
            }
        });

        mChangePassword = (RelativeLayout) findViewById(R.id.profile_change_password);
        mChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PasswordChangeActivity.class);
                startActivity(intent);
            }
        });

        // 로그아웃
        mLogout = (TextView) findViewById(R.id.btn_logout);
        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logout runs only through the server request; nothing local is cleared until its
                // response arrives.
                httpUserLogout();
            }
        });

    }



    private void httpUserLogout(){
        RequestParams params = new RequestParams();
        String language = Locale.getDefault().getLanguage();
        params.put("language", language);
        // Sends only the language code and APP_IDX, the same parameters the notice requests use,
        // and no user field.
        params.put("app_idx", ApplicationImpl.APP_IDX);

        ApplicationImpl.mHttpClient.post("https://api.player-service.example/service/playerUserLogout.action", params, new AsyncHttpResponseHandler() {

            ProgressDialog mDialog;
            @Override
            public void onStart() {
                // The dialog blocks touches outside it until onFinish cancels it after either
                // outcome. The custom layout is set after show() so it replaces the content
                // ProgressDialog builds while it is shown.
                mDialog = new ProgressDialog(ProfileActivity.this);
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
                // On failure the user stays signed in locally and the screen stays open.
                ApplicationImpl.showToast(R.string.logo_fail_network);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String responseString = new String(response);
                Gson gson = new Gson();
                // An empty body makes fromJson return null, which is reported like a network
                // failure.
                Map resultMap = gson.fromJson(responseString, HashMap.class);

                if(resultMap == null){
                    ApplicationImpl.showToast(R.string.logo_fail_network);
                    return;
                }

                // Logs out locally whatever CODE the server returned: any response that parses is
                // enough. Clearing the shared cookie store means later requests from mHttpClient
                // send no session cookies, and nulling mUserData leaves no user for screens that
                // read it.
                ApplicationImpl.mCookieStore.clear();
                ApplicationImpl.mUserData = null;
                ApplicationImpl.showToast(R.string.toast_logout);
                // A caller that started this screen for a result receives RESULT_OK after the
                // logout. The activity then closes, so the cleared user data is not read again
                // here.
                setResult(MainActivity.RESULT_OK);
                finish();

            }
        });
    }


}
