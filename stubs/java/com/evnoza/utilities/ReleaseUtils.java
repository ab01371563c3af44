// Stand-in for the maker's shared library class com.evnoza.utilities.ReleaseUtils (not available
// here), written from the app's calls.
package com.evnoza.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

public final class ReleaseUtils {
	private ReleaseUtils() { }

	/** Shows the release notes of the installed version. */
	public static void showReleaseNotes(Activity activity) {
		String versionName = "";
		try {
			versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		if (versionName == null) versionName = "";

		CharSequence label = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
		new AlertDialog.Builder(activity)
				.setTitle("What's new in " + label + " " + versionName)
				.setMessage("Version " + versionName + " has been installed. This release brings fixes "
						+ "and improvements.")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
