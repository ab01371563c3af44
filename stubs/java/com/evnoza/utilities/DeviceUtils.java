// Stand-in for the maker's shared library class com.evnoza.utilities.DeviceUtils (not available
// here), written from the app's calls.
package com.evnoza.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public final class DeviceUtils {
	private static final String PREFERENCES = "com.evnoza.utilities.DeviceUtils";
	private static final String KEY_DEVICE_ID = "device_id";

	private DeviceUtils() { }

	/** The device's ANDROID_ID, or else an id generated once and kept in SharedPreferences. */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0) return id;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		synchronized (DeviceUtils.class) {
			id = prefs.getString(KEY_DEVICE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(KEY_DEVICE_ID, id).commit();
			}
		}
		return id;
	}
}
