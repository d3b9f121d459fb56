/*
 * Stand-in for SparkButton (com.varunest.sparkbutton), a like button with a burst animation,
 * which no reachable registry serves. A plain square: grey when unchecked, pink when checked;
 * playAnimation gives a short pop (shrink, then spring back).
 */
package com.varunest.sparkbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SparkButton extends ImageView {

	private static final int COLOR_CHECKED = Color.rgb(233, 30, 99);
	private static final int COLOR_UNCHECKED = Color.rgb(189, 189, 189);

	public SparkButton(Context context) {
		super(context);
		init();
	}

	public SparkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// A wrap_content size still shows the square.
		int min = (int) (32 * getResources().getDisplayMetrics().density);
		setMinimumWidth(min);
		setMinimumHeight(min);
		setChecked(false);
	}

	public void setChecked(boolean checked) {
		setSelected(checked);
		setBackgroundColor(checked ? COLOR_CHECKED : COLOR_UNCHECKED);
	}

	public void playAnimation() {
		animate().cancel();
		setScaleX(0.6f);
		setScaleY(0.6f);
		animate().scaleX(1f).scaleY(1f).setDuration(300).start();
	}
}
