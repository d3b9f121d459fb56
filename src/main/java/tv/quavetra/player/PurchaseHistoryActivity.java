/*
 * Fetches the purchase history from the server and shows it as a list in which each row either
 * opens a refund request or explains why no refund is offered. onCreate sets the captured screen
 * image as the background, wires the back button, attaches the adapter and empty view, and then
 * posts the request. The response handler refills mPurchaseHistoryList, the one list shared with
 * the adapter, and notifies the adapter. getView builds every row from the map at its position.
 * Refundable rows hand their fields to RefundActivity through intent extras.
 */
package tv.quavetra.player;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

public class PurchaseHistoryActivity extends BaseActivity {
	ListView		mListView;
	/**
	 * One map per purchase, as parsed from the response's DATA array; the handler refills it in
	 * place and the adapter reads it by position, so both must keep using this same list object.
	 */
	ArrayList<Map>  mPurchaseHistoryList = new ArrayList<Map>();
	PurchaseHistoryAdapter mPurchaseHistoryAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_history);

		final RelativeLayout setting_full = (RelativeLayout) findViewById(R.id.setting_full);

		// The screen-capture bitmap comes from the application object. If the layout has no width
		// yet, the bitmap is applied from a global-layout listener instead; that listener is not
		// removed, so it sets the background again on every later layout pass.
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
        // Dims the back arrow while pressed and restores it on release or cancel; returning false
        // leaves the event unconsumed, so the click listener below still fires and finishes the
        // activity.
        btnBack.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			v.setAlpha(0.6f);
        		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
        			v.setAlpha(1.0f);
        		}
				return false;
			}});
        btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}}); 
 
        
        mPurchaseHistoryAdapter = new PurchaseHistoryAdapter();
        View emptyView = findViewById(R.id.empty_view);
        mListView = (ListView)findViewById(R.id.notice_list);
        mListView.setAdapter(mPurchaseHistoryAdapter);
        // With the empty view registered, the list shows empty_view whenever getCount returns 0,
        // including the time before the response arrives.
        mListView.setEmptyView(emptyView);
        
       	// The request starts last, so the adapter is already attached when the handler calls
       	// notifyDataSetChanged.
       	httpPurchaseHistoryList();
	}
	
	final void httpPurchaseHistoryList() {
        RequestParams params = new RequestParams();
        // Sends the device's language code from the default Locale along with a fixed app_idx.
        params.put("language", Locale.getDefault().getLanguage());
        
        params.put("app_idx", "9");
        ApplicationImpl.mHttpClient.post("https://service.vendor.example/app/playerPurchaseHistory.action", params, new AsyncHttpResponseHandler() {
			ProgressDialog mDialog;
			@Override
			public void onStart() {
				 // A new dialog is built for each request and kept in this handler's field so
				 // onFinish can cancel it; the custom layout is set after show() so it replaces
				 // the content the dialog installs when shown.
				 mDialog = new ProgressDialog(PurchaseHistoryActivity.this);
				 mDialog.setCanceledOnTouchOutside(false);
				 mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		   		 mDialog.show();
		   		 mDialog.setContentView(R.layout.custom_progressdialog);
			}

			@Override
			public void onFinish() {
				// The library calls onFinish after both success and failure, so the dialog is
				// dismissed either way.
				mDialog.cancel();
			}
    		
			@Override 
			public void onSuccess(int statusCode, Header[] headers, byte[] response) { 
				// The body is decoded with the platform default charset and parsed by Gson into an
				// untyped HashMap; the String casts here and in getView require LOGIN, CODE and
				// each row field to arrive as JSON strings.
				String res = new String(response);
				Gson gson = new Gson();
				Map jsonObject = gson.fromJson(res, HashMap.class);
				
				if (jsonObject != null) {
					
					// LOGIN goes to the application before CODE is checked, so it runs for every
					// parsed response, whatever its status.
					String login_data = (String) jsonObject.get("LOGIN");
					((ApplicationImpl) getApplication()).revalidateLogin(login_data);
					
					String status_text = (String) jsonObject.get("CODE");
					if ("SUCCESS".equals(status_text)) {
						// On SUCCESS, DATA must be an array of objects, which Gson gives as a list
						// of maps; clearing and refilling the existing list keeps the adapter on
						// the data it reads.
						List<Map> mContentList = (List<Map>) jsonObject.get("DATA");
						mPurchaseHistoryList.clear();
						mPurchaseHistoryList.addAll(mContentList);
						mPurchaseHistoryAdapter.notifyDataSetChanged();
					}
				} else {
					if (jsonObject != null && jsonObject.get("CODE").equals("ERROR")) {

					}
				}
			} 
  
			@Override 
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) { 
				
			} 
        });
      
	}
	
	/**
	 * Only getCount and getView carry data; each row is built from the map at its position.
	 */
	class PurchaseHistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPurchaseHistoryList.size();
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
			// A fresh row is inflated on every call and convertView is not reused, so each row
			// gets its own views and listeners.
			View surface = View.inflate(getApplicationContext(), R.layout.view_purchase_history, null);	
			TextView titleView = (TextView) surface.findViewById(R.id.title);
			ImageView noCancelView = (ImageView) surface.findViewById(R.id.btn_no_cancel);
			ImageView refundBtn = (ImageView) surface.findViewById(R.id.btn_cancel);
			final Map map = mPurchaseHistoryList.get(position);
			final String conketId = (String) map.get("CONKET_ID");
			final String conketType = (String) map.get("CONKET_TYPE");
			final String title = (String) map.get("PRODUCT_NAME");
			String market = (String) map.get("MARKET");
			String thumbUrl = (String) map.get("THUMB_URL");

			// ELAPSED_TIME and VIEW_COUNT arrive as strings; an absent or empty value counts as 0,
			// and any other value must parse as an int.
			int elapsedTime = 0;
			final String elapsedTimeStr = (String) map.get("ELAPSED_TIME");
			if (elapsedTimeStr != null && !elapsedTimeStr.isEmpty()) {
				elapsedTime = Integer.parseInt(elapsedTimeStr);
			}
			
			int viewCount = 0;
			final String viewCountStr = (String) map.get("VIEW_COUNT");
			if (viewCountStr != null && !viewCountStr.isEmpty()) {
				viewCount = Integer.parseInt(viewCountStr);
			}
			
			titleView.setText(title);

			final String content = (String) map.get("CONTENT");
			final String price = (String) map.get("PRICE");
			final String purchase_date = (String) map.get("PURCHASE_DATE");
			
			// A row is non-refundable if it was viewed, if ELAPSED_TIME is over 30, or if MARKET
			// is anything but "1". VIEW_COUNT "0", ELAPSED_TIME "31", MARKET "1" hides the refund
			// button and shows the no-cancel mark, while ELAPSED_TIME "30" on the same row still
			// opens the refund screen.
			if (viewCount > 0 || elapsedTime > 30 || !"1".equals(market)) {
				refundBtn.setVisibility(View.GONE);
				noCancelView.setVisibility(View.VISIBLE);
				final String msg;
				// Reasons are tested in the same order as the condition above, so the first that
				// applies wins: VIEW_COUNT "2" with ELAPSED_TIME "40" shows the used reason.
				// MARKET "2" gets the other-OS text, and any other value except "1" gets the
				// visit-site text.
				if (viewCount > 0) {
					msg = getString(R.string.purchase_reason_used);
				} else if (elapsedTime > 30) {
					msg = getString(R.string.purchase_reason_timeover);
				} else if ("2".equals(market)) {
					msg = getString(R.string.purchase_reason_other_os);
				} else if (!"1".equals(market) && !"2".equals(market)) {
					msg = getString(R.string.purchase_reason_visit_site);
				} else {
					msg = "";
				}
				
				// A tap on a non-refundable row only shows the chosen reason; the OK button just
				// closes the dialog.
				surface.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog alertDialog = new AlertDialog.Builder(PurchaseHistoryActivity.this, R.style.MyDialogTheme).setMessage(msg).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							
							}
						}).create();
				        alertDialog.show();
					}
				});
			} else {
				surface.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// RefundActivity reads these exact extra names, so both sides must change
						// together.
						Intent intent = new Intent(PurchaseHistoryActivity.this, RefundActivity.class);
						intent.putExtra("CONKET_ID", conketId);
						intent.putExtra("CONKET_TYPE", conketType);
						intent.putExtra("PRODUCT_NAME", title);
						intent.putExtra("CONTENT", content);
						intent.putExtra("PRICE", price);
						intent.putExtra("PURCHASE_DATE", purchase_date);
						startActivity(intent);
					}
				});
			}

			return surface;
		}
		
	}
	
}
