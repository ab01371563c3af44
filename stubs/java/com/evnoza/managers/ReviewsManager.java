// Stand-in for the maker's shared library class com.evnoza.managers.ReviewsManager (not available
// here), written from the app's calls: asks the user once for a store review.
package com.evnoza.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class ReviewsManager {
	/** The default SharedPreferences key the app also sets from its "rate" menu item. */
	public static final String KEY_REVIEW_SENT = "review_sent";

	private final Activity mActivity;

	public ReviewsManager(Activity activity) {
		mActivity = activity;
	}

	/** Shows the review request unless a review was already sent. */
	public void askForReview() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		if (prefs.getBoolean(KEY_REVIEW_SENT, false) || mActivity.isFinishing()) {
			return;
		}

		CharSequence label = mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager());
		new AlertDialog.Builder(mActivity)
				.setTitle("Rate " + label)
				.setMessage("If you enjoy " + label + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_REVIEW_SENT, true).commit();
						try {
							mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + mActivity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				})
				.setNeutralButton("Later", null)
				.setNegativeButton("No", null)
				.show();
	}
}
