/*
 * Collects a refund request for one purchase and posts it to the server. onCreate takes the
 * purchase fields from the extras set by the purchase history rows, shows them, picks one of two
 * layouts by CONKET_TYPE and wires the inputs. The reason box drives a delayed length counter
 * through mHandler. The agreement checkbox enables the send button, and a tap on send runs
 * validate before httpRequestRefund. The server's reply decides between a toast that keeps the
 * screen open and one that closes it.
 */
package tv.quavetra.player;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import tv.quavetra.player.common.Utils;

public class RefundActivity extends BaseActivity {
	private EditText mOrderId;
	private Button mCommitSend;
	private TextView mTextCounter;
	private EditText mRefundReason;
	private String mConketId;
	private CheckBox mCheckOnline;

	private String mProductName;
	private TextView mProductNameView;

	private TextView mProductContentView;

	private TextView mProductPriceView;

	private TextView mProductDateView;
	private TextView mTitle;

	private String mConketType;

	private LinearLayout mLayoutMd;

	private LinearLayout mLayoutOnline;

	/**
	 * Created as a field, so it binds to the looper of the thread constructing the activity, the
	 * main thread, and handleMessage may touch views. Message 100 shows the reason's current
	 * length against a fixed 100; for example, 42 characters gives "42/100".
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				int length = mRefundReason.getText().length();
				mTextCounter.setText(length + "/100");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refund);
		// PurchaseHistoryActivity writes these extras under the same key names; an absent key
		// yields null.
		mConketId = getIntent().getStringExtra("CONKET_ID");
		mProductName = getIntent().getStringExtra("PRODUCT_NAME");
		mConketType = getIntent().getStringExtra("CONKET_TYPE");
		String content = getIntent().getStringExtra("CONTENT");
		String price = getIntent().getStringExtra("PRICE");
		String purchaseDate = getIntent().getStringExtra("PURCHASE_DATE");
		final RelativeLayout setting_full = (RelativeLayout) findViewById(R.id.setting_full);

		// As on the purchase list, the captured bitmap is applied now if the layout has a width,
		// otherwise from a global-layout listener that stays registered.
		final Bitmap image = ApplicationImpl.getScreenCaptureImg();
		if (setting_full.getWidth() > 0) {
			setting_full.setBackgroundDrawable(new BitmapDrawable(
					getResources(), image));
		} else {
			setting_full.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							setting_full
									.setBackgroundDrawable(new BitmapDrawable(
											getResources(), image));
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
				// Returning false keeps the touch unconsumed, so the click listener still finishes
				// the activity after the alpha feedback.
				return false;
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTitle = (TextView) findViewById(R.id.title);
		mProductNameView = (TextView) findViewById(R.id.tv_product);
		mProductNameView.setText(mProductName);

		mProductContentView = (TextView) findViewById(R.id.tv_product_content);
		mProductContentView.setText(content);

		mProductPriceView = (TextView) findViewById(R.id.tv_price);
		mProductPriceView.setText(price);

		mProductDateView = (TextView) findViewById(R.id.tv_date);
		// Keeps only the text before the first space, so a value shaped "<date> <time>" shows just
		// "<date>". The converted string must contain a space; otherwise indexOf gives -1 and
		// substring throws.
		String pDate = Utils.convertCurrentTimeZone(purchaseDate);
		pDate = pDate.substring(0, pDate.indexOf(" "));
		mProductDateView.setText(getString(R.string.purchase_date) + " "
				+ pDate);

		mCommitSend = (Button) findViewById(R.id.btn_send);

		mCheckOnline = (CheckBox) findViewById(R.id.cb_agree_online);

		// CONKET_TYPE "1" shows layout_md with the guide title, and "2" shows layout_online with
		// the request title; any other value leaves both layouts and the title as the layout file
		// sets them.
		mLayoutMd = (LinearLayout) findViewById(R.id.layout_md);
		mLayoutOnline = (LinearLayout) findViewById(R.id.layout_online);

		// md
		if ("1".equals(mConketType)) {
			mLayoutMd.setVisibility(View.VISIBLE);
			mLayoutOnline.setVisibility(View.GONE);
			mTitle.setText(R.string.refund_btn_guide);
		} else if ("2".equals(mConketType)) {
			mLayoutMd.setVisibility(View.GONE);
			mLayoutOnline.setVisibility(View.VISIBLE);
			mTitle.setText(R.string.refund_btn_request);
		}

		mOrderId = (EditText) findViewById(R.id.et_orderid);
		mOrderId.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only tints the field by whether it holds text; the empty check that blocks
				// sending is in validate.
				if (s.length() > 0) {
					mOrderId.setBackgroundResource(R.color.edittext_nonblank);
				} else {
					mOrderId.setBackgroundResource(R.color.edittext_blank);
				}
			}

		});

		mTextCounter = (TextView) findViewById(R.id.string_counter);

		mRefundReason = (EditText) findViewById(R.id.et_reason);
		mRefundReason.addTextChangedListener(new TextWatcher() {

			// The length at the last change, so the counter is rescheduled only when the length
			// actually changes, not when text is replaced by text of equal length.
			int preCount = 0;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					mRefundReason
							.setBackgroundResource(R.color.edittext_nonblank);
				} else {
					mRefundReason.setBackgroundResource(R.color.edittext_blank);
				}
				int nowCount = s.length();
				if (preCount != nowCount) {
					preCount = nowCount;

					// Removing the pending message before posting debounces the counter to 300 ms
					// after the last length change. Five characters typed 100 ms apart give a
					// single update showing "5/100".
					mHandler.removeMessages(100);
					mHandler.sendEmptyMessageDelayed(100, 300);
				}
			}

		});

		mCheckOnline
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Send is enabled and opaque only while the box is checked, and is dimmed
						// to 0.3 when it is cleared; validate does not look at the box, so this
						// listener is its only gate.
						if (isChecked) {
							mCommitSend.setEnabled(true);
							mCommitSend.setAlpha(1.0f);
						} else {
							mCommitSend.setEnabled(false);
							mCommitSend.setAlpha(0.3f);
						}
					}
				});

		mCommitSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is posted unless validate passes; on failure validate has already shown
				// a toast.
				if (validate()) {
					httpRequestRefund();
				}
			}
		});
	}

	/**
	 * Checks the order number first and then the reason, and shows one toast for the first empty
	 * field. Whitespace counts as text, because only isEmpty is tested.
	 */
	private boolean validate() {

		boolean isValid = false;
		if (mOrderId.getText().toString().isEmpty()) {
			ApplicationImpl.showToast(R.string.refund_orderno_hint);
		} else if (mRefundReason.getText().toString().isEmpty()) {
			ApplicationImpl.showToast(R.string.refund_reason_desc);
		} else {
			isValid = true;
		}

		return isValid;
	}

	final void httpRequestRefund() {
		RequestParams params = new RequestParams();
		params.put("conket_id", mConketId);
		params.put("user_email", ApplicationImpl.mUserData.getEmail());
		// market is always sent as "1"; purchase history rows open this screen only when their
		// MARKET is "1".
		params.put("market", "1");
		params.put("order_id", mOrderId.getText().toString());
		params.put("refund_reason", mRefundReason.getText().toString());

		ApplicationImpl.mHttpClient.post(
				"https://service.vendor.example/app/playerRefundInsert.action", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						String res = new String(response);
						Gson gson = new Gson();
						Map jsonObject = null;
						try {
							jsonObject = gson.fromJson(res, HashMap.class);
						} catch (JsonSyntaxException e) {
							// a body that is not JSON, such as an error page, counts as an empty one
						}

						if (jsonObject != null) {

							// As on the purchase list, LOGIN goes to the application for every
							// parsed response before CODE is checked.
							String login_data = (String) jsonObject
									.get("LOGIN");
							((ApplicationImpl) getApplication())
									.revalidateLogin(login_data);

							// CODE holds the status and DATA a result string. On SUCCESS, DATA "2"
							// shows the already-processing toast and keeps the screen open, while
							// any other DATA shows the success toast and finishes. Any other CODE,
							// or a body that did not parse, shows the network-failure toast.
							String status_code = (String) jsonObject
									.get("CODE");
							String status_text = (String) jsonObject
									.get("DATA");

							if ("SUCCESS".equals(status_code)) {// 성공
								if ("2".equals(status_text)) {
									ApplicationImpl
											.showToast(R.string.refund_already_processing);
								} else {
									ApplicationImpl
											.showToast(R.string.refund_request_ok);
									RefundActivity.this.finish();
								}
							} else { // 실패
								ApplicationImpl
										.showToast(R.string.logo_fail_network);

							}
						} else {
							ApplicationImpl.showToast(R.string.logo_fail_network);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						// Transport errors and non-2xx responses land here and get the same
						// network-failure toast as an unreadable body.
						ApplicationImpl.showToast(R.string.logo_fail_network);
					}
				});
	}
}
