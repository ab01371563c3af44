// Stand-in for the maker's shared library class com.evnoza.helpers.AdHelper (not available here),
// written from the app's calls. No ads network: the banner stays an empty view and an
// interstitial "shown" is logged and counted.
package com.evnoza.helpers;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdView;

public final class AdHelper {
	private static final String TAG = "AdHelper";

	/** Interstitials shown; the caller decides when to ask (the app counts views in App.iAdCount), so each request shows one. */
	public static volatile int interstitialsShown;
	/** Simple name of the activity the last interstitial was shown over. */
	public static volatile String lastInterstitialActivity;

	private AdHelper() { }

	public static void getBannerAd(Activity activity, AdView adView) {
		Log.i(TAG, "banner for " + activity.getClass().getSimpleName() + (adView == null ? " (no view)" : ""));
	}

	/** Shows an interstitial over activity; frequency is how often the caller asks for one, logged only. */
	public static void getInterstitialAd(Activity activity, int frequency) {
		synchronized (AdHelper.class) {
			interstitialsShown++;
			lastInterstitialActivity = activity.getClass().getSimpleName();
		}
		Log.i(TAG, "interstitial #" + interstitialsShown + " over " + lastInterstitialActivity + " (every " + frequency + ")");
	}
}
