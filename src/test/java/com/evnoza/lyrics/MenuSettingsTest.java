/*
 * Drives the app's menus, nav bar, contact dialog, push-notification setting, start-up dialogs and
 * ad counting through real activities under Robolectric. Host supplies the local server and
 * settles background work after each step. Most tests start as the launcher would: MainActivity
 * opens, and the tracks screen it forwards to is opened in turn. Server-side effects such as
 * stored push ids are checked by querying the server over HTTP. Flags and counters in App,
 * AdHelper and FlurryAgent are static and feed the assertions, so they are reset before every
 * test.
 */
package com.evnoza.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnoza.helpers.AdHelper;
import com.evnoza.lyrics.activities.BaseActivity;
import com.evnoza.lyrics.activities.ErrorActivity;
import com.evnoza.lyrics.activities.LyricsActivity;
import com.evnoza.lyrics.activities.MainActivity;
import com.evnoza.lyrics.activities.SettingsActivity;
import com.evnoza.lyrics.activities.ShareActivity;
import com.evnoza.lyrics.activities.TrackListActivity;
import com.evnoza.lyrics.dialogs.ContactUsDialog;
import com.evnoza.lyrics.services.GCMIntentService;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdView;

import java.net.URL;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		// Known starting values: no pending ad, zero lyrics views and interstitials, review prompt
		// allowed but not due, and no logged events.
		App.showAd = false;
		App.iAdCount = 0;
		App.timeToAsk = false;
		App.iCanAsk = true;
		AdHelper.interstitialsShown = 0;
		FlurryAgent.loggedEvents.clear();
	}

	/** Launches the app as the launcher does; returns the tracks screen it lands on. */
	private TrackListActivity start() {
		// MainActivity only forwards, so the screen it starts is opened to reach the real landing
		// screen.
		Host.open(MainActivity.class);
		return Host.open(Host.next());
	}

	private static void menu(Activity activity, int id) {
		// Fails the test if the activity did not handle the menu id.
		assertTrue(shadowOf(activity).clickMenuItem(id));
	}

	/** Clicks a nav bar entry; returns the intent it started. */
	private static Intent nav(BaseActivity from, int id) {
		// The nav bar buttons live in the action bar's custom view, not in the content layout.
		from.getSupportActionBar().getCustomView().findViewById(id).performClick();
		return Host.next();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void menuItemsDoTheirJobs() {
		TrackListActivity tracks = start();

		// Host.next drains the started-activity queue after each click, so every assertion sees
		// only the intent from the click just made.
		menu(tracks, R.id.menu_item_settings_action_bar);
		assertEquals(SettingsActivity.class.getName(), Host.next().getComponent().getClassName());

		menu(tracks, R.id.menu_item_contact_action_bar);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ContactUsDialog);

		menu(tracks, R.id.menu_item_rate_action_bar);
		assertEquals("market://details?id=com.evnoza.lyrics", Host.next().getDataString());
		// The review_sent flag set here is what later stops the app from asking for a rating.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("review_sent", false));

		menu(tracks, R.id.menu_item_share_action_bar);
		Intent share = Host.next();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(App.Config.shareAppText(), share.getStringExtra("message"));
		assertTrue(FlurryAgent.loggedEvents.contains("App Shared"));

		menu(tracks, R.id.menu_item_privacy_policy_action_bar);
		// The privacy policy is shown as an alert dialog, not as a new screen.
		assertEquals("Privacy Policy", title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	/** Opens contact us from the menu, fills it in and sends it; returns the dialog. */
	private Dialog contact(BaseActivity screen, String email, String subject, String body) {
		menu(screen, R.id.menu_item_contact_action_bar);
		// The dialog just opened by the menu click; each call opens a fresh one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.contactEmail)).setText(email);
		((EditText) dialog.findViewById(R.id.contactSubject)).setText(subject);
		((EditText) dialog.findViewById(R.id.contactMessage)).setText(body);
		dialog.findViewById(R.id.btnSave).performClick();
		// Sending contacts the server in the background; settling lets the toast or error text
		// appear before the asserts.
		Host.settle();
		return dialog;
	}

	@Test
	public void contactUsChecksFieldsAndReportsTheServersAnswer() {
		TrackListActivity tracks = start();

		// Empty subject: the dialog stays open and shows its error line.
		Dialog dialog = contact(tracks, "me@example.com", "", "Hello");
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.message).getVisibility());

		// An address without a dotted domain is rejected with the specific email message.
		dialog = contact(tracks, "me@example", "Hi", "Hello");
		assertTrue(dialog.isShowing());
		assertEquals("Please enter a valid email address.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

		dialog = contact(tracks, "me@example.com", "Hi", "Hello");
		assertFalse(dialog.isShowing());
		assertEquals("Message sent successfully.", ShadowToast.getTextOfLatestToast());

		// The server stores no message with a blank subject.
		dialog = contact(tracks, "me@example.com", " ", "Hello");
		assertFalse(dialog.isShowing());
		assertEquals("Unable to send, please try again later.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailPattern() {
		TrackListActivity tracks = start();
		// Rejected: no dotted domain, no "@", an upper-case top-level domain, and a space.
		// Accepted: mixed case before the top-level domain, dots, underscores and dashes in the
		// local part, several domain levels, and a dash in the domain.
		String[] bad = { "me@example", "me.example.com", "me@example.COM", "me @example.com" };
		for (String email : bad) {
			assertTrue(email, contact(tracks, email, "s", "b").isShowing());
		}
		for (String email : new String[] { "A.b_c-9@Example.com", "me@host.co.uk", "me@mail.my-site.com" }) {
			assertFalse(email, contact(tracks, email, "s", "b").isShowing());
		}
	}

	private static String serverIds() throws Exception {
		URL list = new URL(Host.base() + "notifications?action=list&package=com.evnoza.lyrics");
		// Raw response body; callers only check whether an id occurs in it.
		return new String(list.openStream().readAllBytes(), "UTF-8");
	}

	/** Clicks the notifications preference and settles. */
	private static void toggleNotifications(SettingsActivity settings) {
		// Position 0 is the notifications preference. Each click flips it.
		settings.getListView().performItemClick(null, 0, 0);
		Host.settle();
	}

	private SettingsActivity openSettings() {
		menu(start(), R.id.menu_item_settings_action_bar);
		// Reaches settings through the menu, as a user would.
		return Host.open(Host.next());
	}

	@Test
	public void settingsRegisterAndUnregisterForPush() throws Exception {
		SettingsActivity settings = openSettings();

		// Turning on gets an id from GCM, registers it with the server and stores the setting.
		toggleNotifications(settings);
		String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(regId.startsWith("standin-"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		assertTrue(App.Settings.allowNotifications());
		assertTrue(serverIds().contains(regId));

		toggleNotifications(settings);
		// Turning off clears the local id, the on-server mark and the setting, and removes the id
		// from the server.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertFalse(App.Settings.allowNotifications());
		assertFalse(serverIds().contains(regId));

		// No active network means the device is offline. The click then opens the error screen.
		// Because the getter defaults to true, reading false proves false was stored.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		toggleNotifications(settings);
		assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("notifications-enabled", true));
		assertEquals(ErrorActivity.class.getName(), Host.next().getComponent().getClassName());
	}

	/** Clicks notifications while the device holds push id "old-id"; returns the on-server mark. */
	private boolean toggle(SettingsActivity settings, boolean onServer, boolean reachable) {
		String api = System.getProperty("notifications.api.url");
		// Writes the id straight into GCM's preference file, so the registrar sees an existing id
		// without registering.
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "old-id").commit();
		GCMRegistrar.setRegisteredOnServer(app, onServer);
		try {
			if (!reachable) {
				// A port nothing listens on, so the server request fails.
				System.setProperty("notifications.api.url", "http://127.0.0.1:1/notifications");
			}
			toggleNotifications(settings);
		} finally {
			// Restored even if the click throws; otherwise later steps would keep using the dead
			// URL.
			System.setProperty("notifications.api.url", api);
		}
		return GCMRegistrar.isRegisteredOnServer(app);
	}

	@Test
	public void registrationCallbacksHandleCodesOneAndTwo() throws Exception {
		SettingsActivity settings = openSettings();
		// Turning on with an id not yet on the server adds it there: 2 leaves it unmarked, 1 marks it.
		assertFalse(toggle(settings, false, false));
		// Each click flips the setting, so every group of three goes on, off, on or off, on, off.
		// The middle call only passes the preset mark through; the first and third show the effect
		// of codes 2 and 1.
		assertFalse(toggle(settings, false, true));
		assertTrue(toggle(settings, false, true));
		assertTrue(serverIds().contains("old-id"));
		// Turning off removes it: 2 keeps the mark, so the next turn-off tries again; 1 clears it.
		assertTrue(toggle(settings, true, false));
		assertTrue(toggle(settings, true, true));
		assertFalse(toggle(settings, true, true));
		assertFalse(serverIds().contains("old-id"));
	}

	@Test
	public void pushMessagePostsNotificationOpeningMain() {
		// Delivers the GCM receive intent directly to the service, skipping the broadcast path.
		Host.handle(new Intent(GCMBaseIntentService.ACTION_RECEIVE).setClass(app, GCMIntentService.class)
				.putExtra("message", "New lyrics added"));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("New lyrics added", shadowOf(notification).getContentText().toString());
		// The intent saved in the notification's PendingIntent, i.e. what tapping it would start.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		Host.open(open);
		// Opening it goes through MainActivity, which forwards to the tracks screen like a normal
		// launch.
		assertEquals(TrackListActivity.class.getName(), Host.next().getComponent().getClassName());
	}

	@Test
	public void startUpRecordsInstallShowsReleaseNotesAndAsksForReview() {
		// Install is logged once on the first launch, the current version code 2 is stored, and a
		// first run shows no alert dialog.
		TrackListActivity tracks = Host.open(nav(start(), R.id.tracks));
		assertEquals(1, Collections.frequency(FlurryAgent.loggedEvents, "Install"));
		SharedPreferences firstRun = app.getSharedPreferences("firstRunPreference", Context.MODE_PRIVATE);
		assertEquals(2, firstRun.getInt("versionCode", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// An upgrade, then a later start of the app.
		firstRun.edit().putInt("versionCode", 1).commit();
		// Re-arms the review flags to the values reset() gave them.
		App.timeToAsk = false;
		App.iCanAsk = true;
		tracks = start();
		// The upgrade start shows the release notes and then stores the current version, so they
		// appear only once.
		assertTrue(title(ShadowAlertDialog.getLatestAlertDialog()).startsWith("What's new in"));
		assertEquals(2, firstRun.getInt("versionCode", 0));
		// The next tracks screen asks for a rating, and Install is still counted only once.
		tracks = Host.open(nav(tracks, R.id.tracks));
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(title(review).startsWith("Rate "));
		assertEquals(1, Collections.frequency(FlurryAgent.loggedEvents, "Install"));

		// Once rated, a later start does not ask.
		menu(tracks, R.id.menu_item_rate_action_bar);
		// Discards the market intent that rating started.
		Host.next();
		App.timeToAsk = false;
		App.iCanAsk = true;
		Host.open(nav(start(), R.id.tracks));
		// No newer alert dialog appeared, so with review_sent set the app did not ask again.
		assertSame(review, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void bannerFollowsEachScreenAndShowAdAsksForOneInterstitial() throws Exception {
		TrackListActivity tracks = start();
		// The banner's resumed flag follows its screen's lifecycle.
		assertTrue(((AdView) tracks.findViewById(R.id.adView)).resumed);
		int[] screens = { R.id.artists, R.id.albums, R.id.news, R.id.search };
		for (int id : screens) {
			Intent next = nav(tracks, id);
			// Built directly, not through Host.open, so the test can pause and resume the screen
			// itself.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
			AdView banner = (AdView) screen.get().findViewById(R.id.adView);
			assertTrue(banner.resumed);
			screen.pause();
			assertFalse(banner.resumed);

			// A flag set while the screen is away is served on its return.
			App.showAd = true;
			screen.resume();
			assertTrue(banner.resumed);
		}
		assertEquals(screens.length, AdHelper.interstitialsShown);

		App.showAd = true;
		// The albums screen serves the pending flag on opening and clears it. The artists screen
		// opened afterwards adds nothing, so the count ends at five.
		Host.open(nav(tracks, R.id.albums));
		assertEquals("AlbumListActivity", AdHelper.lastInterstitialActivity);
		Host.open(nav(tracks, R.id.artists));
		assertEquals(screens.length + 1, AdHelper.interstitialsShown);
	}

	@Test
	public void interstitialCounterAsksOnEveryOddFifthLyricsView() {
		// Only the presets 4, 14 and 24 lead to an interstitial when a lyrics screen is created,
		// i.e. counts one below the odd multiples of five (5, 15, 25).
		int[] counts = { 0, 3, 4, 9, 14, 19, 24 };
		boolean[] asks = { false, false, true, false, true, false, true };
		for (int i = 0; i < counts.length; i++) {
			App.iAdCount = counts[i];
			int before = AdHelper.interstitialsShown;
			// create() alone is enough for the lyrics screen to decide whether to ask.
			Robolectric.buildActivity(LyricsActivity.class).create();
			assertEquals("view " + App.iAdCount, asks[i], AdHelper.interstitialsShown == before + 1);
		}
	}
}
