/*
 * Places a banner ad into a LinearLayout of the host activity unless GlobalSettings marks the app
 * as pro or sponsored. The constructor does the placement once. update re-checks the status on
 * resume and can only remove the ad, and destroy releases the AdView if one was made.
 */
package de.melvanex.whoscalling.activity;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.melvanex.whoscalling.GlobalSettings;

public class AdMobHelper {
	private final LinearLayout adParent;
	private AdView adView;

	public AdMobHelper(Activity context, int adParentId) {
		adParent = context.findViewById(adParentId);
		// Layouts without this parent get no ad, and adView stays null.
		if(adParent == null) {
			return;
		}

		// remove for pro or sponsored version
		if(GlobalSettings.getInstance(context).isPro()
				|| GlobalSettings.getInstance(context).isSponsored()) {
			// Clears the parent so pro and sponsored users see no banner.
			adParent.removeAllViews();
			return;
		}
		
		// Create an ad.
		adView = new AdView(context);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.BANNER);
		adView.loadAd(new AdRequest.Builder().build());

		// add adView to adParent
		adParent.removeAllViews();
		adParent.addView(adView);
	}

	public void update(Activity context) {
		// remove for pro or sponsored version
		if(adParent != null && (GlobalSettings.getInstance(context).isPro()
				|| GlobalSettings.getInstance(context).isSponsored())) {
			adParent.removeAllViews();
		}
	}
	
	public void destroy() {
		// adView is null when no ad was created.
		if(adView != null) {
			adView.destroy();
		}
	}
}
