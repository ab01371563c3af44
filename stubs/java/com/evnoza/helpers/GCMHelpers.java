// Stand-in for the maker's shared library class com.evnoza.helpers.GCMHelpers (not available
// here), written from the app's calls.
package com.evnoza.helpers;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public final class GCMHelpers {
	/** The GCM project number the registration is made for. */
	public static final String SENDER_ID = "000000000000";

	private GCMHelpers() { }

	public static void register(Context context) {
		GCMRegistrar.register(context, SENDER_ID);
	}

	public static void unregister(Context context) {
		GCMRegistrar.unregister(context);
	}
}
