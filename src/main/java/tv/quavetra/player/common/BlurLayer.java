/*
 * A plain View subclass offering the code and XML-inflation constructors, with no drawing or
 * layout behaviour of its own.
 */
package tv.quavetra.player.common;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.util.AttributeSet;
import android.view.View;

public class BlurLayer extends View {

	/**
	 * Holds all four BlurMaskFilter styles, in enum order.
	 */
	private BlurMaskFilter.Blur[] blurFilter = { BlurMaskFilter.Blur.NORMAL,
			BlurMaskFilter.Blur.SOLID, BlurMaskFilter.Blur.INNER,
			BlurMaskFilter.Blur.OUTER };

	public BlurLayer(Context context) {
		super(context);
	}

	public BlurLayer(Context context, AttributeSet attr) {
		super(context, attr);
	}
}
