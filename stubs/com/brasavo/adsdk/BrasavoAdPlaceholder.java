// Stand-in for the Brasavo ad SDK's banner placeholder: a plain frame that the layout inflates.
package com.brasavo.adsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BrasavoAdPlaceholder extends FrameLayout {
	public BrasavoAdPlaceholder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
