/*
 * Screen where the user enters a code in two fields, an order id and a 4-digit number, to certify
 * the device with the server. The send button is enabled only while the order id has at least 2
 * characters and the digit field exactly 4. Sending joins the two fields and posts the result. The
 * reply first goes to ApplicationImpl.revalidateLogin and then decides the toast; only a
 * STATUS_CODE of "0" sets RESULT_OK and closes the screen. The background and back button are
 * wired inline, the same way as in BaseActivity's helpers.
 */
package tv.quavetra.player;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class CodeAuthenticationActivity extends BaseActivity {
	
	EditText mOrderId;
	EditText mDigit;
	/**
	 * Assigned only after both text watchers are added, but text can only change after onCreate
	 * returns, so the watchers always find it set.
	 */
	private Button mCommitSend;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_codeauthentication);

		// Blurred screen capture as background
		final RelativeLayout setting_full = (RelativeLayout) findViewById(R.id.setting_full);
		final Bitmap image = ApplicationImpl.getScreenCaptureImg();
		if (setting_full.getWidth() > 0) {
			setting_full.setBackgroundDrawable(new BitmapDrawable(getResources(), image));
		} else {
			setting_full.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {				
				@Override
				public void onGlobalLayout() {
					setting_full.setBackgroundDrawable(new BitmapDrawable(getResources(), image));
				}
			});
		}
		
		ImageView btnBack = (ImageView) findViewById(R.id.setting_back);
		btnBack.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setAlpha(0.6f);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setAlpha(1.0f);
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
		
		mOrderId = (EditText) findViewById(R.id.et_orderid);
		mOrderId.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					mOrderId.setBackgroundResource(R.color.edittext_nonblank);
				}else{
					mOrderId.setBackgroundResource(R.color.edittext_blank);
				}

				// With order id "AB" and digits "1234", the button is enabled at full opacity;
				// with order id "A", or with 3 or 5 digits, it is disabled at 0.3 alpha. Before
				// the first edit, the button keeps whatever state the layout gives it.
				if (mOrderId.getText().length()>1 && mDigit.getText().length()==4) {
					mCommitSend.setEnabled(true);
					mCommitSend.setAlpha(1.0f);
				} else {
					mCommitSend.setEnabled(false);
					mCommitSend.setAlpha(0.3f);
				}
			}
		});
		
		mDigit = (EditText) findViewById(R.id.et_digit);
		mDigit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				if(s.length() > 0){
					mDigit.setBackgroundResource(R.color.edittext_nonblank);
				}else{
					mDigit.setBackgroundResource(R.color.edittext_blank);
				}
				
				// Same rule as the order id watcher, so editing either field re-evaluates the
				// button.
				if (mOrderId.getText().length()>1 && mDigit.getText().length()==4) {
					mCommitSend.setEnabled(true);
					mCommitSend.setAlpha(1.0f);
				} else {
					mCommitSend.setEnabled(false);
					mCommitSend.setAlpha(0.3f);
				}
			}
		});
		
		mCommitSend = (Button) findViewById(R.id.btn_send);
		mCommitSend.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// With order id "AB" and digits "1234", the request sends "AB1234" as conket_id.
				String code = mOrderId.getText().toString() + mDigit.getText().toString();
				httpDeviceCertify(code);
			}
		});
		
	}

	final void httpDeviceCertify(final String code){
		
		RequestParams params = new RequestParams();
		params.put("conket_id", code);
		params.put("app_idx", ApplicationImpl.APP_IDX);
		ApplicationImpl.mHttpClient.post(ApplicationImpl.SERVER + "/playerConketCertify.action", params, new AsyncHttpResponseHandler() {
			// Created in onStart and cancelled in onSuccess or onFailure, then cancelled again in
			// onFinish.
			ProgressDialog mDialog;
			
			@Override
			public void onStart() {
				mDialog = new ProgressDialog(CodeAuthenticationActivity.this);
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
				mDialog.cancel();
				ApplicationImpl.showToast(R.string.logo_fail_network);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				mDialog.cancel();
        		String text = new String(response);
        		Gson gson = new Gson();
        		Map result = null;
        		try {
        		    // A body that is not valid JSON leaves result null, and an empty body also
        		    // gives null, so both skip the handling below.
        		    result = gson.fromJson(text, HashMap.class);
        		} catch (JsonSyntaxException e) {
        		    // a body that is not JSON, such as an error page, counts as an empty one
        		}
        		
        		if(result != null) {
		        	// LOGIN is checked before CODE, so a forced logout happens whatever the
		        	// outcome of the certification.
		        	String login = (String) result.get("LOGIN");
		        	((ApplicationImpl) getApplication()).revalidateLogin(login);

		        	String state = (String) result.get("CODE");
		        	if("SUCCESS".equals(state)) {
		        		// Under CODE "SUCCESS", DATA must be a map. STATUS_CODE "0" means success,
		        		// "1" and "2" show different failure toasts, and any other value shows
		        		// nothing.
		        		state =(String) ((Map)result.get("DATA")).get("STATUS_CODE");
    					if("0".equals(state)){
    						ApplicationImpl.showToast(R.string.codeauth_success);
    						setResult(RESULT_OK);
    						finish();
    					} else if("1".equals(state)){
    						ApplicationImpl.showToast(R.string.codeauth_fail_toast1);
    					} else if("2".equals(state)){
    						ApplicationImpl.showToast(R.string.codeauth_fail_toast2);
    					}
		        	} else if("ERROR".equals(state)) {
						// Shows the server's own error text as given.
						ApplicationImpl.showToast((String) result.get("MESSAGE"));
		        	}
        		}
			}
		});
	}
}
