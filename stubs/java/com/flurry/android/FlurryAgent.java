// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent). Not the real library:
// events go to android.util.Log and are kept in static lists that tests can read.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	/** Names of the logged events, in order. */
	public static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());
	/** Parameters of each logged event (empty map when none), parallel to loggedEvents. */
	public static final List<Map<String, String>> loggedEventParams = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Error ids passed to onError, in order. */
	public static final List<String> loggedErrors = Collections.synchronizedList(new ArrayList<String>());

	public static volatile int pageViews;
	/** Sessions started and not yet ended. */
	public static volatile int openSessions;
	public static volatile String userId;

	private FlurryAgent() { }

	public static void onStartSession(Context context, String apiKey) {
		// Sessions are only counted here, and the key is only logged; the Flurry SDK uses the key
		// to report the session to its servers.
		openSessions++;
		Log.i(TAG, "session start " + context.getClass().getSimpleName() + " key=" + apiKey);
	}

	public static void onEndSession(Context context) {
		openSessions--;
		Log.i(TAG, "session end " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		pageViews++;
		Log.i(TAG, "page view");
	}

	public static void setUserId(String id) {
		userId = id;
		Log.i(TAG, "user id " + id);
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Map<String, String> copy = parameters == null ? new HashMap<String, String>() : new HashMap<String, String>(parameters);
		synchronized (loggedEvents) {
			loggedEvents.add(eventId);
			loggedEventParams.add(Collections.unmodifiableMap(copy));
		}
		Log.i(TAG, "event " + eventId + " " + copy);
	}

	public static void onError(String errorId, String message, String errorClass) {
		loggedErrors.add(errorId);
		Log.e(TAG, "error " + errorId + " (" + errorClass + "): " + message);
	}
}
