/*
 * Shows one of three bundled text documents, or a fixed inquiry message, chosen by the "type"
 * intent extra. onCreate sets the captured-screen background and the back button the same way the
 * other setting screens do. It then sets the title and reads the matching asset, picking the
 * Korean-named file when the device language is "ko" and the _en file otherwise. The collected
 * text goes into text_terms with one setText call.
 */
package tv.quavetra.player;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * @see 이용약관
 *
 */
public class TermsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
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
				// Returning false lets the click listener below still receive the tap and finish
				// the activity.
				return false;
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView titleView = (TextView) findViewById(R.id.title);
		// Recognised types are service_terms, paid_terms, privacy_terms and inquery; any other
		// value, or a missing extra, leaves the layout's title and an empty text.
		String type = getIntent().getStringExtra("type");
		InputStream is;
		StringBuilder text = new StringBuilder();
		try {
			String langCode = Locale.getDefault().getLanguage();
			if ("service_terms".equals(type)) {
				titleView.setText(R.string.setting_terms);
				if ("ko".equals(langCode)) {
					is = getAssets().open("termsofservice.txt");
				} else {
					is = getAssets().open("termsofservice_en.txt");
				}
				// Each line read gets "\n" appended, so the shown text ends with a newline even if
				// the asset does not; InputStreamReader decodes with the platform default charset,
				// which is UTF-8 on Android.
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line + "\n");
				}
				br.close();
				is.close();
			} else if ("paid_terms".equals(type)) {
				titleView.setText(R.string.setting_paid_terms);
				if ("ko".equals(langCode)) {
					is = getAssets().open("paidservice.txt");
				} else {
					is = getAssets().open("paidservice_en.txt");
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line + "\n");
				}
				br.close();
				is.close();
			} else if ("privacy_terms".equals(type)) {
				titleView.setText(R.string.setting_privacy_terms);
				if ("ko".equals(langCode)) {
					is = getAssets().open("privacy.txt");
				} else {
					is = getAssets().open("privacy_en.txt");
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line + "\n");
				}
				br.close();
				is.close();
			} else if ("inquery".equals(type)) {
				titleView.setText(R.string.inquery);
				text.append(getString(R.string.inquery_desc));
			}
		} catch (IOException e) {
			// An IOException, such as a missing asset, is only logged; any lines read before it
			// are still shown below.
			e.printStackTrace();
		}
		
		TextView termsView = (TextView)findViewById(R.id.text_terms);
		termsView.setText(text);
	}

}
