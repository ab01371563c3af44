// Stand-in for the maker's shared library class com.evnoza.utilities.ConnectivityUtils (not
// available here), written from the app's calls.
package com.evnoza.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {
	private ConnectivityUtils() { }

	/** True when the active network is connected. */
	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
