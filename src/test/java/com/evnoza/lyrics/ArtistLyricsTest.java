/*
 * Drives the artist, bio, image viewer and lyrics screens under Robolectric against the test web
 * API whose base URL comes from the lyrics.api.url system property. Each test checks what a screen
 * shows, which screen it opens next and what the server recorded. Some tests give a screen's
 * pending service callback a made-up body, to reach cases the catalogue lacks. The static counters
 * in App and AdHelper persist between tests in one run, so reset clears them before each test.
 */
package com.evnoza.lyrics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.evnoza.helpers.AdHelper;
import com.evnoza.lyrics.activities.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.*;
import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArtistLyricsTest.AnimatingViewAnimator.class)
public class ArtistLyricsTest {
	/** Robolectric's own ViewAnimator shadow flips without animations; with this one the real flipper animates. */
	@Implements(ViewAnimator.class)
	public static class AnimatingViewAnimator extends ShadowViewGroup { }

	@Before
	public void reset() {
		App.showAd = false;
		App.iAdCount = 0;
		AdHelper.interstitialsShown = 0;
	}

	@Test
	public void artistPageShowsArtistAlbumsAndOpensScreens() {
		ArtistActivity artist = Host.open(intent(ArtistActivity.class, "artistid", "104"));
		// The first four texts are the artist header and the bio link; after them come the shown
		// album's title, label line, release line and songs.
		assertEquals("[JUNO VALE, 2010s, R&B, Read Bio, Velvet Hours, Label: Lumen Sound, Released: 2014, Glass Telephone, Velvet Hours]",
				Host.texts(artist.findViewById(R.id.artistContent)).toString());
		assertShows("plum.png", artist.findViewById(R.id.artistAlbumLarge));
		// The large and small album images are the same cached bitmap.
		assertShows("plum.png", artist.findViewById(R.id.albumSmall));
		ViewGroup gallery = (ViewGroup) artist.findViewById(R.id.artistImageChild);
		assertEquals(3, gallery.getChildCount());

		ListView songs = (ListView) artist.findViewById(R.id.track_list);
		// Row 0 is the first song of the shown album; its extras carry the album, the track, the
		// song name and the upper-case artist name.
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		Bundle lyrics = next(LyricsActivity.class).getExtras();
		assertEquals("205 309 Glass Telephone JUNO VALE", lyrics.getString("albumid") + " " + lyrics.getString("trackid") + " "
				+ lyrics.getString("songName") + " " + lyrics.getString("artistname"));
	}

	@Test
	public void albumsFlipWithArrowsAndSwipeAndTheSongsFollow() {
		View page = Host.open(intent(ArtistActivity.class, "artistid", "101", "albumid", "201")).findViewById(R.id.artistContent);
		ViewAnimator flipper = (ViewAnimator) page.findViewById(R.id.artistAlbumFlipper);
		String low = "[Lanterns at Low Tide, Label: Harbour Light Records, Released: 2012, Harbour Lights, Paper Boats]";
		String skies = "[Paper Skies, Label: Harbour Light Records, Released: 2014, Skies Over Nowhere]";
		// Indices 4 to 8 skip the four header texts. Album 201 has two songs and the next album
		// has one, which is why the window is shorter after a flip.
		assertEquals(low, Host.texts(page).subList(4, 9).toString());
		flipper.getCurrentView().findViewById(R.id.arrowRight).performClick();
		assertEquals(skies, afterFlip(page).subList(4, 8).toString());
		// A rightward drag of 100 px goes back to the earlier album and a leftward drag goes
		// forward, as the arrows do.
		drag(flipper, 20, 100);
		assertEquals(low, afterFlip(page).subList(4, 9).toString());
		drag(flipper, 20, -100);
		assertEquals(skies, afterFlip(page).subList(4, 8).toString());
		flipper.getCurrentView().findViewById(R.id.arrowLeft).performClick();
		assertEquals(low, afterFlip(page).subList(4, 9).toString());
	}

	@Test
	public void bioShowsTheArtistAndDropsTheWaitDialog() {
		Host.open(intent(ArtistActivity.class, "artistid", "102")).findViewById(R.id.artistBioLink).performClick();
		BioActivity bio = Host.open(next(BioActivity.class));
		List<String> texts = Host.texts(bio.findViewById(R.id.bioHeader).getRootView());
		assertEquals("[Mira & The Tides, 2010s, Folk]", texts.subList(0, 3).toString());
		assertTrue(texts.get(3).startsWith("Mira & The Tides is a four-piece folk group"));
		assertShows("teal.png", bio.findViewById(R.id.artistAlbumLarge));
		// The wait dialog opened while the bio loads must be dismissed once the bio is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void imageViewerFlingsThroughTheListAndStopsAtItsEnds() {
		ViewGroup gallery = (ViewGroup) Host.open(intent(ArtistActivity.class, "artistid", "104")).findViewById(R.id.artistImageChild);
		gallery.getChildAt(1).findViewById(R.id.thumbnail).performClick();
		ImageViewerActivity viewer = Host.open(next(ImageViewerActivity.class));
		ImageView image = (ImageView) viewer.findViewById(R.id.image_view);
		assertShows("teal.png", image);
		// The viewer starts on the second image. Two leftward drags reach the first image and stay
		// there at the start; three rightward drags pass the second image to the third and stay at
		// the end. Each drag moves 60 px and lifts at 120 px.
		String[] shown = { "amber.png", "amber.png", "teal.png", "plum.png", "plum.png" };
		int[] directions = { -1, -1, 1, 1, 1 };
		for (int i = 0; i < shown.length; i++) {
			drag(image, 200, directions[i] * 60, directions[i] * 120);
			Host.settle();
			assertShows(shown[i], image);
		}
		viewer.findViewById(R.id.okay).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void lyricsPageShowsLicensedOwnOrNoLyricsCountsTheViewAndTheFifthShowsAnInterstitial() throws Exception {
		int views = api("f=update_mobile_traffic_count&ti=301").getInt("count");
		// With three pages already counted, the first page makes four and shows no interstitial;
		// the next page makes five and shows one.
		App.iAdCount = 3;
		LyricsActivity licensed = openLyrics("201", "301", "Harbour Lights", "THE PAPER LANTERNS");
		assertEquals("Harbour Lights", text(licensed, R.id.lyricSong));
		assertEquals("Lanterns at Low Tide", text(licensed, R.id.albumName));
		assertTrue(text(licensed, R.id.lyricText).startsWith("Out past the breakwater"));
		assertEquals(licensed.getString(R.string.lyricfind_text), text(licensed, R.id.lyricSourceName));
		// Two more: one for the page and one for this query, which is itself an update call.
		assertEquals(views + 2, api("f=update_mobile_traffic_count&ti=301").getInt("count"));
		assertEquals(0, AdHelper.interstitialsShown);

		LyricsActivity own = openLyrics("203", "304", "Cedar Smoke", "MIRA & THE TIDES");
		assertTrue(text(own, R.id.lyricText).startsWith("Cedar smoke is rising from the valley floor\n"));
		assertEquals(own.getString(R.string.cms_text), text(own, R.id.lyricSourceName));
		assertEquals(1, AdHelper.interstitialsShown);

		LyricsActivity none = openLyrics("203", "305", "Saltwater Letters", "MIRA & THE TIDES");
		assertEquals("No Lyrics Found", text(none, R.id.lyricText));
		// When no lyrics are found, the request button appears.
		assertEquals(View.VISIBLE, none.findViewById(R.id.requestLyrics).getVisibility());
	}

	@Test
	public void favouriteIconAddsAndRemovesAndTheRateDialogSendsTheStars() throws Exception {
		LyricsActivity page = openLyrics("205", "309", "Glass Telephone", "JUNO VALE");
		String favs = "f=getfavs&di=" + App.Settings.getDeviceKey();
		// The click's server call runs in the background, so the test settles before it checks the
		// label and the server's list.
		page.findViewById(R.id.fav).performClick();
		Host.settle();
		assertEquals(page.getString(R.string.isFav), text(page, R.id.favText));
		assertEquals("309", api(favs).getJSONArray("favorites").getJSONObject(0).getString("track_id"));
		page.findViewById(R.id.fav).performClick();
		Host.settle();
		assertEquals(page.getString(R.string.notFav), text(page, R.id.favText));
		assertEquals(0, api(favs).getJSONArray("favorites").length());

		RatingBar bar = (RatingBar) page.findViewById(R.id.lyricRatebar);
		int shown = ShadowDialog.getShownDialogs().size();
		// Moves 0 px and lifts at 0 px, which is a tap on the bar; the tap must open one more
		// dialog.
		drag(bar, 10, 0, 0); // a tap: down, move, up
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.ratebar)).setRating(4);
		dialog.findViewById(R.id.rate).performClick();
		Host.settle();
		// The chosen four stars show on the page's bar and are stored on the server.
		assertEquals(4f, bar.getRating(), 0f);
		assertEquals(4, api("f=lyrics&ti=309").getJSONObject("lyrics").getInt("rating"));
	}

	@Test
	public void requestButtonSendsOnceAndSaysWhetherItWasSent() throws Exception {
		LyricsActivity page = openLyrics("204", "307", "Midnight Static", "COPPERLINE");
		int before = api("f=request_lyrics&ti=307").getInt("count");
		View request = page.findViewById(R.id.requestLyrics);
		request.performClick();
		ProxySelector direct = ProxySelector.getDefault();
		// Routing every connection through a SOCKS proxy at loopback port 1 makes the pending
		// request fail to connect.
		ProxySelector.setDefault(new ProxySelector() { // the server out of reach: every connection fails
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
			}
			public void connectFailed(URI uri, SocketAddress address, IOException e) { }
		});
		try {
			Host.settle();
		} finally {
			// Restored in finally, so that a failing settle cannot leave later requests, including
			// the api helper's, routed to the dead proxy.
			ProxySelector.setDefault(direct);
		}
		assertEquals("Request Not Sent", shownAlertTitle());

		request.performClick();
		Host.settle();
		AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Request Sent", shownAlertTitle());
		// Two more: the one request that reached the server, and this query; the failed first
		// request added nothing.
		assertEquals(before + 2, api("f=request_lyrics&ti=307").getInt("count"));
		request.performClick();
		// After a request has been sent, a third click starts no service, yet it still shows a
		// fresh Request Sent alert.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		Host.settle();
		assertNotSame(sent, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Request Sent", shownAlertTitle());
	}

	@Test
	public void isIntAcceptsTrimmedUnsignedDigitsOnly() {
		// Surrounding spaces are trimmed and any number of digits is accepted, with no overflow
		// limit; signs, decimal points, letters, empty text and blank text are rejected.
		for (String yes : new String[] { "0", "42 ", " 7", "12345678901234567890", "\u0663" }) {
			assertTrue(yes, BaseActivity.isInt(yes));
		}
		for (String no : new String[] { "", "  ", "-3", "+3", "4.2", "12a" }) {
			assertFalse(no, BaseActivity.isInt(no));
		}
	}

	@Test
	public void missingIdsFetchNothingOrShowTheErrorPage() {
		// No ids at all, or only one of the track and album ids, means no service call is made.
		for (String[] extras : new String[][] { {}, { "trackid", "301" }, { "albumid", "201" } }) {
			Robolectric.buildActivity(LyricsActivity.class, intent(LyricsActivity.class, extras)).setup();
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		}
		// Without artistid the artist page goes to the error page, and so does a bio opened with
		// the key artist instead of artistid.
		Host.open(ArtistActivity.class);
		next(ErrorActivity.class);
		Host.open(intent(BioActivity.class, "artist", "101"));
		next(ErrorActivity.class);

		ArtistActivity noImages = Host.open(intent(ArtistActivity.class, "artistid", "103"));
		// Artist 103 has no images, so the gallery shows its message instead; the artist's album
		// image is still loaded.
		assertEquals("[COPPERLINE, 1990s, Rock, Read Bio,   No images to display at this time.]",
				Host.texts(noImages.findViewById(R.id.artistContent)).subList(0, 5).toString());
		assertShows("blue.png", noImages.findViewById(R.id.artistAlbumLarge));
	}

	@Test
	public void answersWithoutArtistInfoOrAFullDateStillShowAndABioWithoutInfoIsAnError() {
		ArtistActivity artist = Robolectric.buildActivity(ArtistActivity.class, intent(ArtistActivity.class, "artistid", "101")).setup().get();
		// This album answer has no artist fields, so the header texts are missing, and its empty
		// release date leaves nothing after the release label.
		Host.answer(1, "{\"albums\": [{\"album_id\": \"201\", \"album_title\": \"Demo\", \"artist_name\": \"A\", \"release_date\": \"\","
				+ " \"label\": \"Own\", \"image_id_uri\": \"" + image("plum.png") + "\", \"songs\": [{\"title\": \"One\", \"track_id\": \"1\"}]}]}");
		assertEquals("[Read Bio,   No images to display at this time., Demo, Label: Own, Released: , One]",
				Host.texts(artist.findViewById(R.id.artistContent)).toString());

		BioActivity bio = Robolectric.buildActivity(BioActivity.class, intent(BioActivity.class, "artistid", "101")).setup().get();
		// An empty bio answer sends the user to the error page and closes the bio.
		Host.answer(1, "{}");
		next(ErrorActivity.class);
		assertTrue(bio.isFinishing());
	}

	@Test
	public void lyricsPageShowsAgainWhenRecreatedAndWithoutALyricsSection() throws Exception {
		Intent open = intent(LyricsActivity.class, "albumid", "201", "trackid", "301");
		org.robolectric.android.controller.ActivityController<LyricsActivity> page = Robolectric.buildActivity(LyricsActivity.class, open).setup();
		Host.settle();
		// Recreating the activity runs its creation again, and the page must still show its lyrics
		// afterwards.
		page.recreate();
		Host.settle();
		assertTrue(text(page.get(), R.id.lyricText).startsWith("Out past the breakwater"));

		LyricsActivity none = Robolectric.buildActivity(LyricsActivity.class, open).setup().get();
		JSONObject answer = api("f=lyrics&ah=1&ti=301&ai=201");
		// The same answer without its lyrics section gives the no-lyrics text and the
		// not-favourite label.
		answer.remove("lyrics");
		Host.answer(1, answer.toString());
		assertEquals("No Lyrics Found", text(none, R.id.lyricText));
		assertEquals(none.getString(R.string.notFav), text(none, R.id.favText));
	}

	@Test
	public void lyricsOfFifteenCharactersOrNoLyricFoundAreNotShown() throws Exception {
		// After trimming, the second lyric is 15 characters long and is treated as missing, like
		// the no-lyric marker; the 16-character lyric is shown.
		String[] lyrics = { "No Lyric Found", "  fifteen chars!!  ", "sixteen chars!!!" };
		String[] shown = { "No Lyrics Found", "No Lyrics Found", "sixteen chars!!!" };
		for (int i = 0; i < lyrics.length; i++) {
			Intent open = intent(LyricsActivity.class, "albumid", "201", "trackid", "301");
			LyricsActivity page = Robolectric.buildActivity(LyricsActivity.class, open).setup().get();
			// This is the screen's pending service call; its callback is answered below with
			// result code 1 and the body under the key response.
			Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			JSONObject answer = api("f=lyrics&ah=1&ti=301&ai=201"); // the server's answer, with other lyrics in it
			answer.getJSONObject("lyrics").put("lyrics", lyrics[i]);
			Bundle result = new Bundle();
			result.putString("response", answer.toString());
			((ResultReceiver) fetch.getParcelableExtra("com.evnoza.lyrics.intent.extra.CALLBACK")).send(1, result);
			Host.settle();
			assertEquals(shown[i], text(page, R.id.lyricText));
		}
	}

	private static Intent next(Class<?> screen) {
		Intent next = Host.next();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static Intent intent(Class<?> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// Extras come in key, value pairs; an odd count would throw on the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	/** The lyrics page as the list screens open it. */
	private static LyricsActivity openLyrics(String album, String track, String song, String artist) {
		return Host.open(intent(LyricsActivity.class, "albumid", album, "trackid", track, "songName", song, "artistname", artist));
	}

	private static String text(LyricsActivity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static String image(String name) {
		return Host.base() + "images/" + name;
	}

	/** The view shows the bitmap downloaded (and cached) from the server's image. */
	private static void assertShows(String name, View view) {
		// The bitmap must be the same instance as the cache's entry for that server URL, which
		// proves the view shows the downloaded image and not the loading or error bitmap.
		assertSame(name, App.imageCache.get(image(name)), ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
	}

	private static String shownAlertTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getTitle().toString();
	}

	private static JSONObject api(String query) throws Exception {
		// Queries the server directly, not through the app, so the check reflects what the server
		// stored.
		try (InputStream in = new URL(System.getProperty("lyrics.api.url") + "?" + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** Lets the flip animation run to its end; then the page's texts. */
	private static List<String> afterFlip(View page) {
		// Advances the main looper's clock by one second, so the flip animation ends before the
		// texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.settle();
		return Host.texts(page);
	}

	/** A finger down at x 160, moved by each offset in turn (20 ms apart) and lifted at the last. */
	private static void drag(View view, int y, int... dx) {
		// Example: drag(view, 20, 100) puts the finger down at x 160 and lifts it at x 260 20 ms
		// later.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, y, 0));
		for (int i = 0; i < dx.length; i++) {
			int action = i == dx.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (i + 1), action, 160 + dx[i], y, 0));
		}
	}
}
