// Stand-in for the maker's shared library class com.evnoza.utilities.PrivacyUtils (not available
// here), written from the app's calls.
package com.evnoza.utilities;

import android.app.Activity;
import android.app.AlertDialog;

public final class PrivacyUtils {
	private PrivacyUtils() { }

	public static void showPrivacyPolicy(Activity activity) {
		CharSequence label = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
		new AlertDialog.Builder(activity)
				.setTitle("Privacy Policy")
				.setMessage(label + " sends an anonymous device id with your requests so it can keep your "
						+ "favorites, and records anonymous usage statistics. If you enable notifications, "
						+ "your push registration id is stored to send them. No other personal "
						+ "information is collected or shared.")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
