package tv.quavetra.player;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Shown by LogoActivity when there is no network or the start-up answer does not parse.
 * Its only button closes the app.
 */
public class CloseActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No screen capture exists this early, so the layout has its own plain background.
		setContentView(R.layout.activity_close);

		Button btnClose = (Button) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes every tracked activity, this one included.
				clearActivity();
			}
		});
	}

}
