package tv.quavetra.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

		setCapturedBackground();
		setBackButton();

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
