/*
 * Runs on each launch: it records the start, starts the service's app-URL request without waiting
 * for its answer, then hands over to the tracks screen and closes itself.
 */
package com.evnoza.lyrics.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.evnoza.lyrics.App;
import com.evnoza.lyrics.services.LyricsApiIntentService;

/**
 * The launcher, also opened by push notifications: counts a start, asks the web API for the
 * app's URL and opens the tracks screen.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.Settings.countStart();

		Intent getUrl = new Intent(this, LyricsApiIntentService.class);
		getUrl.setAction(LyricsApiIntentService.ACTION_GET_URL);
		// The cast picks the Parcelable overload of putExtra for the null, and with no callback
		// nothing reports the answer back here.
		getUrl.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, (ResultReceiver) null);
		startService(getUrl);

		startActivity(new Intent(this, TrackListActivity.class));
		finish();
	}
}
