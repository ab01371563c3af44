/*
 * Keeps the state the screens share for the life of the process, and reaches resources and the
 * private "settings" preferences through the instance stored in onCreate. Config and Settings must
 * therefore not be called before that onCreate has run. Every Settings setter writes with commit,
 * so the value is on disk when the call returns, and setAppUrl also updates the in-memory url that
 * shareAppText reads.
 */
package com.evnoza.lyrics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.UUID;

/**
 * The application: shared state the screens read, the build's configuration flags and the
 * "settings" preferences that SettingsActivity binds.
 */
public class App extends Application {
	/** One-shot: set when a screen is created, so that the next resume (its own first) asks for one interstitial. */
	public static boolean showAd = false;
	/** Lyrics pages viewed, for the interstitial counter. */
	public static int iAdCount = 0;
	/** The review request waits for the second tracks-screen visit of a start. */
	public static boolean timeToAsk = false;
	/** The review request is made at most once a run. */
	public static boolean iCanAsk = true;
	/** The app's store URL, as the web API gives it. */
	public static String url = "";
	/** Downloaded images, shared by every screen. */
	public static LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(64);

	private static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before the next line, which reaches the preferences through this instance.
		instance = this;
		// Keeps the empty default until setAppUrl has saved an answer from the web API.
		url = Settings.prefs().getString("appUrl", url);
	}

	public static class Config {
		public static boolean isFlurryEnabled() {
			return instance.getResources().getBoolean(R.bool.flurry_enabled);
		}

		public static String shareAppText() {
			// Formatted with the app name and the current url, which stays empty until it is
			// fetched or restored.
			return instance.getString(R.string.share_app_text, instance.getString(R.string.app_name), url);
		}
	}

	public static class Settings {
		static SharedPreferences prefs() {
			return instance.getSharedPreferences("settings", Context.MODE_PRIVATE);
		}

		/** A key for this device, made on first use and kept. */
		public static synchronized String getDeviceKey() {
			String key = prefs().getString("deviceKey", null);
			// Only a first call finds no key; being synchronized, two first calls cannot each make
			// and store a different one.
			if (key == null) {
				key = UUID.randomUUID().toString();
				prefs().edit().putString("deviceKey", key).commit();
			}
			return key;
		}

		public static void setAppUrl(String appUrl) {
			url = appUrl;
			prefs().edit().putString("appUrl", appUrl).commit();
		}

		public static int getStartCount() {
			return prefs().getInt("startCount", 0);
		}

		public static void countStart() {
			// Example: a stored 2 becomes 3; with nothing stored, the default 0 makes the first
			// start count as 1.
			prefs().edit().putInt("startCount", getStartCount() + 1).commit();
		}

		public static boolean allowNotifications() {
			return prefs().getBoolean("allowNotifications", false);
		}

		public static void setAllowNotifications(boolean allow) {
			prefs().edit().putBoolean("allowNotifications", allow).commit();
		}

		/** Writes the preference that SettingsActivity shows. */
		public static void setNotificationsEnabled(boolean enabled) {
			prefs().edit().putBoolean("notifications-enabled", enabled).commit();
		}
	}
}
