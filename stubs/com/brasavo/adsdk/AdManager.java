// Stand-in for the Brasavo ad SDK's ad manager: no network; its banner is a plain view naming
// its ad space.
package com.brasavo.adsdk;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdManager {
	private final Context context;
	private final String adSpace;

	public AdManager(Context context, String adSpace) {
		this.context = context;
		this.adSpace = adSpace;
	}

	public void showBanner(BrasavoAdPlaceholder placeholder) {
		TextView banner = new TextView(context);
		banner.setText("Ad: " + adSpace);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.DKGRAY);
		placeholder.removeAllViews();
		placeholder.addView(banner);
	}
}
