// Stand-in for the Google AdMob SDK (com.google.ads): the banner view. No ad service is used, so
// loadAd shows a plain placeholder text of the banner's size instead of an ad.
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends LinearLayout {

	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		float density = getResources().getDisplayMetrics().density;
		TextView placeholder = new TextView(getContext());
		placeholder.setText("Ad banner placeholder");
		placeholder.setGravity(Gravity.CENTER);
		removeAllViews();
		addView(placeholder, new LinearLayout.LayoutParams((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density)));
	}

	public void destroy() {
		removeAllViews();
	}
}
