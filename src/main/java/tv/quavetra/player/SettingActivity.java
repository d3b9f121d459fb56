package tv.quavetra.player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Settings menu opened from the home screen: the notice list and the four texts of
 * TermsActivity.
 */
public class SettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// setting_full 레이아웃에  화면 캡처 이미지 배경을 set 함.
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

		// 이전 화면으로 돌아가는 back button
		ImageView btnBack = (ImageView) findViewById(R.id.setting_back);
		btnBack.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setAlpha(0.6f);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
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

		TextView notice = (TextView) findViewById(R.id.setting_notice);
		notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, NoticeActivity.class));
			}
		});

		// Each entry passes the "type" extra that TermsActivity reads to pick its title and text.
		setTermsEntry(R.id.setting_service_terms, "service_terms");
		setTermsEntry(R.id.setting_paid_terms, "paid_terms");
		setTermsEntry(R.id.setting_privacy_terms, "privacy_terms");
		setTermsEntry(R.id.setting_inquery, "inquery");
	}

	private void setTermsEntry(int viewId, final String type) {
		TextView entry = (TextView) findViewById(viewId);
		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, TermsActivity.class);
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});
	}

}
