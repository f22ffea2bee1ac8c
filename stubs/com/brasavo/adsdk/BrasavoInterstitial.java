// Stand-in for the Brasavo ad SDK's interstitial: no network; a plain full-screen dialog naming
// its ad space.
package com.brasavo.adsdk;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public class BrasavoInterstitial extends Dialog {
	public BrasavoInterstitial(Activity activity, String adSpace) {
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView ad = new TextView(activity);
		ad.setText("Ad: " + adSpace);
		setContentView(ad);
	}

	public void close() {
		dismiss();
	}
}
