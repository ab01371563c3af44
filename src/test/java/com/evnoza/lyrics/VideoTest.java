/*
 * Tests the video features end to end: the lyrics page's first tab lists videos found for the
 * song, the picker lists the same matches with a header, and both hand a video id to
 * YouTubeVideoPlayerActivity in the video extra. The player shows the album and song details
 * carried as Serializable extras, passes the id to its YouTubePlayerView, and starts a standalone
 * player for full screen. The private helpers build the intents those screens are opened with, so
 * tests can open any screen directly. One test replaces the feed by pointing the youtube.feed.url
 * system property at a local server.
 */
package com.evnoza.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnoza.lyrics.activities.AlbumListActivity;
import com.evnoza.lyrics.activities.ArtistListActivity;
import com.evnoza.lyrics.activities.LyricsActivity;
import com.evnoza.lyrics.activities.MainActivity;
import com.evnoza.lyrics.activities.NewsListActivity;
import com.evnoza.lyrics.activities.SearchActivity;
import com.evnoza.lyrics.activities.TrackListActivity;
import com.evnoza.lyrics.values.GeneralInfo;
import com.evnoza.lyrics.youtube.YouTubeVideoPickerActivity;
import com.evnoza.lyrics.youtube.YouTubeVideoPlayerActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * Class name that every video row click is expected to start.
	 */
	private static final String PLAYER = YouTubeVideoPlayerActivity.class.getName();

	@Test
	public void lyricsTabListsMatchingVideosAndARowPlaysOne() {
		Host.open(MainActivity.class);
		TrackListActivity tracks = Host.open(Host.next());
		ListView top = (ListView) tracks.findViewById(R.id.top_track_list);
		// The row is found by the item's trackName rather than by position, and its click listener
		// lives on the view getView builds, so clicking that view opens the lyrics page.
		for (int i = 0; i < top.getAdapter().getCount(); i++) {
			if ("Harbour Lights".equals(((GeneralInfo) top.getAdapter().getItem(i)).trackName)) {
				top.getAdapter().getView(i, null, top).performClick();
			}
		}
		LyricsActivity lyrics = Host.open(Host.next());

		// The tab label carries the number of videos found, here two for Harbour Lights.
		assertEquals("YOUTUBE (2)", tab1(lyrics));
		// The videos are direct children of this group, one per match, in feed order.
		ViewGroup rows = (ViewGroup) lyrics.findViewById(R.id.list);
		assertEquals(2, rows.getChildCount());
		assertRow(rows.getChildAt(0), "hl-official-01", "The Paper Lanterns - Harbour Lights (Official Video)");
		assertRow(rows.getChildAt(1), "hl-live-02", "The Paper Lanterns - Harbour Lights (Live at the Pier)");

		// The player intent carries the clicked row's id plus the page's album and song objects,
		// which the player shows.
		rows.getChildAt(1).performClick();
		Intent play = Host.next();
		assertEquals(PLAYER, play.getComponent().getClassName());
		assertEquals("hl-live-02", play.getStringExtra("video"));
		assertEquals("Lanterns at Low Tide", ((LyricsActivity.AlbumInfo) play.getSerializableExtra("albuminfo")).album_title);
		assertEquals("Harbour Lights", ((LyricsActivity.SongInfo) play.getSerializableExtra("trackinfo")).title);

		// Opening the player hands the id to its YouTubePlayerView, whose held player then reports
		// that it is playing.
		YouTubeVideoPlayerActivity player = Host.open(play);
		assertEquals("hl-live-02", standIn(player).videoId);
		assertTrue(standIn(player).playing);
	}

	@Test
	public void pickerListsMatchesAndARowOpensThePlayer() {
		LyricsActivity lyrics = lyrics("201", "301", "Harbour Lights", "The Paper Lanterns");
		// moreVideos opens the picker; its header gives the artist, then the song with the match
		// count.
		lyrics.findViewById(R.id.moreVideos).performClick();
		YouTubeVideoPickerActivity picker = Host.open(Host.next());

		assertEquals(Arrays.asList("The Paper Lanterns", "Harbour Lights - 2 FOUND"),
				Host.texts(picker.findViewById(R.id.contentVideos)).subList(0, 2));
		ListView list = (ListView) picker.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertRow(row, "hl-live-02", "The Paper Lanterns - Harbour Lights (Live at the Pier)");

		// Item clicks go to the list's listener with position 1, which opens the player for the
		// second match.
		list.performItemClick(row, 1, 1);
		Intent play = Host.next();
		assertEquals(PLAYER, play.getComponent().getClassName());
		assertEquals("hl-live-02", play.getStringExtra("video"));
	}

	@Test
	public void rotatedPickerListsTheMatchesAgain() {
		// The first load is allowed to finish before recreate, so the test checks that the
		// recreated screen lists the two matches again and shows its content.
		ActivityController<YouTubeVideoPickerActivity> controller = Robolectric.buildActivity(
				YouTubeVideoPickerActivity.class, picker("The Paper Lanterns", "Harbour Lights")).setup();
		Host.settle();
		controller.recreate();
		Host.settle();
		YouTubeVideoPickerActivity picker = controller.get();
		assertEquals(View.VISIBLE, picker.findViewById(R.id.contentVideos).getVisibility());
		assertEquals(2, ((ListView) picker.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void playerShowsTheSongPlaysTheVideoAndGoesFullScreenOnce() throws Exception {
		ActivityController<YouTubeVideoPlayerActivity> controller = Robolectric.buildActivity(
				YouTubeVideoPlayerActivity.class, player("hl-live-02")).setup();
		Host.settle();
		YouTubeVideoPlayerActivity player = controller.get();
		// its views are looked up and filled in portrait only
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				player.getPackageManager().getActivityInfo(player.getComponentName(), 0).screenOrientation);

		assertEquals(Arrays.asList("THE PAPER LANTERNS", "HARBOUR LIGHTS", "Full Screen", "Out past the breakwater",
				"Lyrics (c) Harbour Light Publishing (sample)", "The Paper Lanterns", "Lanterns at Low Tide", "Indie Pop",
				"Harbour Light Records", "2012-05-14"), Host.texts(player.findViewById(R.id.contentVideo)));
		assertEquals("hl-live-02", standIn(player).videoId);
		// Opening the player asks for playback of the intent's video id.
		assertTrue(standIn(player).playRequested);

		View fullScreen = player.findViewById(R.id.btnFullScreen);
		fullScreen.performClick();
		// Full screen hands the same id to the standalone player, autoplaying and not as a
		// lightbox, with no-history as the only flag, and it shows the loading view.
		Intent standalone = Host.next();
		assertEquals("hl-live-02", standalone.getStringExtra(YouTubeStandalonePlayer.EXTRA_VIDEO_ID));
		assertTrue(standalone.getBooleanExtra(YouTubeStandalonePlayer.EXTRA_AUTOPLAY, false));
		assertFalse(standalone.getBooleanExtra(YouTubeStandalonePlayer.EXTRA_LIGHTBOX_MODE, true));
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, standalone.getFlags());
		assertEquals(View.VISIBLE, player.findViewById(R.id.loading).getVisibility());
		// A second click while the standalone player is pending starts nothing.
		fullScreen.performClick();
		assertNull(Host.next());

		// Pausing and resuming, as on returning from full screen, shows the content again and
		// allows another full-screen start.
		controller.pause().resume();
		assertEquals(View.VISIBLE, player.findViewById(R.id.contentVideo).getVisibility());
		fullScreen.performClick();
		assertEquals("hl-live-02", Host.next().getStringExtra(YouTubeStandalonePlayer.EXTRA_VIDEO_ID));

		int[] nav = { R.id.artists, R.id.albums, R.id.tracks, R.id.news, R.id.search };
		Class<?>[] screens = { ArtistListActivity.class, AlbumListActivity.class, TrackListActivity.class,
				NewsListActivity.class, SearchActivity.class };
		for (int i = 0; i < nav.length; i++) {
			// The player's nav bar is on the platform action bar, not the support one the other
			// screens use, but it starts the same five screens.
			player.getActionBar().getCustomView().findViewById(nav[i]).performClick();
			assertEquals(screens[i].getName(), Host.next().getComponent().getClassName());
		}
	}

	@Test
	public void playerWithoutVideoPlaysTheDefaultAndFailedInitialisationTellsTheUser() {
		YouTubeVideoPlayerActivity player = Host.open(player(null));
		// With no video extra, the player falls back to a fixed id.
		assertEquals("wKJ9KzGQq0w", standIn(player).videoId);

		YouTubePlayerView view = (YouTubePlayerView) player.findViewById(R.id.youtube_view);
		// Called directly to simulate a failed initialisation. A missing service yields an alert
		// whose positive button opens the YouTube app's store page, started for a result.
		player.onInitializationFailure(view, YouTubeInitializationResult.SERVICE_MISSING);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals("market://details?id=com.google.android.youtube",
				shadowOf(player).getNextStartedActivityForResult().intent.getDataString());

		// Other failures only show a toast, with the result's name in the text.
		player.onInitializationFailure(view, YouTubeInitializationResult.NETWORK_ERROR);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("NETWORK_ERROR"));
	}

	@Test
	public void onlyLimitedSyndicationIsLeftOutAndAFeedWithoutEntriesListsNone() {
		// restricted in some regions, not by VEVO: kept (limitedSyndication cases: Harbour Lights above)
		assertPicked("The Paper Lanterns", "Paper Boats", "ps-official-05");

		// A feed with no entries gives an empty picker whose header counts 0, and the lyrics
		// page's tab then shows YOUTUBE (0) with no rows.
		YouTubeVideoPickerActivity none = assertPicked("Copperline", "Rust Belt Radio");
		assertEquals("Rust Belt Radio - 0 FOUND",
				((TextView) none.findViewById(R.id.youtubeHeaderSong)).getText().toString());
		LyricsActivity lyrics = lyrics("204", "306", "Rust Belt Radio", "Copperline");
		assertEquals("YOUTUBE (0)", tab1(lyrics));
		assertEquals(0, ((ViewGroup) lyrics.findViewById(R.id.list)).getChildCount());
	}

	@Test
	public void videoIdIsTakenAfterVideosSlashOrVEquals() throws Exception {
		// Three entries whose id values exercise the extraction: the id ends at & or at ?, and it
		// is missing when neither videos/ nor v= occurs, so tag:video:zz gives null.
		final String feed = "{'feed':{'entry':[{'id':{'$t':'http://h/watch?v=ab_C-1&f=x'},'title':{'$t':'A'},'content':{'$t':'a'}},"
				+ "{'id':{'$t':'http://h/feeds/videos/xy-2?alt=json'},'title':{'$t':'B'},'content':{'$t':'b'}},"
				+ "{'id':{'$t':'tag:video:zz'},'title':{'$t':'C'},'content':{'$t':'c'}}]}}";
		// Port 0 lets the system pick a free port, which is read back from getAddress for the feed
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				// Every path gets the same feed, with a Content-Length matching the bytes written.
				byte[] body = feed.getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		// The previous value is saved and put back in finally, so later tests read the normal
		// feed.
		String served = System.getProperty("youtube.feed.url");
		System.setProperty("youtube.feed.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/videos");
		try {
			// assertPicked reads the video extra of the next started intent, so null here expects
			// the picker's third row to start an intent without a video string. On the lyrics page
			// below, that row starts nothing.
			assertPicked("The Paper Lanterns", "Harbour Lights", "ab_C-1", "xy-2", null);

			ViewGroup rows = (ViewGroup) lyrics("201", "301", "Harbour Lights", "The Paper Lanterns").findViewById(R.id.list);
			assertEquals(3, rows.getChildCount());
			rows.getChildAt(0).performClick();
			assertEquals("ab_C-1", Host.next().getStringExtra("video"));
			rows.getChildAt(1).performClick();
			assertEquals("xy-2", Host.next().getStringExtra("video"));
			// no id: the row does nothing
			rows.getChildAt(2).performClick();
			assertNull(Host.next());
		} finally {
			System.setProperty("youtube.feed.url", served);
			server.stop(0);
		}
	}

	/**
	 * Opens the picker for artist and song, checks that it lists exactly as many matches as ids,
	 * and clicks each row in order, expecting the player intent for the same id; the picker is
	 * returned for further checks.
	 */
	private static YouTubeVideoPickerActivity assertPicked(String artist, String song, String... ids) {
		YouTubeVideoPickerActivity picker = Host.open(picker(artist, song));
		ListView list = (ListView) picker.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(ids.length, adapter.getCount());
		for (int i = 0; i < ids.length; i++) {
			list.performItemClick(adapter.getView(i, null, list), i, i);
			assertEquals(ids[i], Host.next().getStringExtra("video"));
		}
		return picker;
	}

	/**
	 * The title is the row's first text, and the id is the one given to the thumbnail's loader.
	 */
	private static void assertRow(View row, String id, String title) {
		assertEquals(title, Host.texts(row).get(0));
		assertEquals(id, ((YouTubeThumbnailView) row.findViewById(R.id.thumbnail)).getLoader().getVideoId());
	}

	/**
	 * Reads the text of the first tab's indicator, where the lyrics page shows its video count.
	 */
	private static String tab1(LyricsActivity lyrics) {
		TabHost tabHost = (TabHost) lyrics.findViewById(R.id.tabhost);
		View indicator = shadowOf(shadowOf(tabHost).getSpecByTag("tab1")).getIndicatorAsView();
		return ((TextView) indicator.findViewById(R.id.textView1)).getText().toString();
	}

	/**
	 * The player held by the activity's YouTubePlayerView, whose videoId, playing and
	 * playRequested fields show what the activity asked it to do.
	 */
	private static YouTubePlayerView.StandInPlayer standIn(YouTubeVideoPlayerActivity player) {
		return ((YouTubePlayerView) player.findViewById(R.id.youtube_view)).getPlayer();
	}

	/** A lyrics page as a track row opens it. */
	private static LyricsActivity lyrics(String albumId, String trackId, String song, String artist) {
		return Host.open(new Intent(RuntimeEnvironment.getApplication(), LyricsActivity.class).putExtra("albumid", albumId)
				.putExtra("trackid", trackId).putExtra("songName", song).putExtra("artistname", artist));
	}

	/** The picker as LyricsActivity opens it: album and song info as Serializable extras. */
	private static Intent picker(String artist, String song) {
		LyricsActivity.AlbumInfo album = new LyricsActivity.AlbumInfo();
		album.artist_name = artist;
		LyricsActivity.SongInfo track = new LyricsActivity.SongInfo();
		track.title = song;
		return new Intent(RuntimeEnvironment.getApplication(), YouTubeVideoPickerActivity.class)
				.putExtra("albuminfo", album).putExtra("trackinfo", track);
	}

	/** The player as a lyrics page row or a picker row opens it, for "Harbour Lights". */
	private static Intent player(String video) {
		LyricsActivity.AlbumInfo album = new LyricsActivity.AlbumInfo();
		album.artist_name = "The Paper Lanterns";
		album.album_title = "Lanterns at Low Tide";
		album.main_genre = "Indie Pop";
		album.label = "Harbour Light Records";
		album.release_date = "2012-05-14";
		LyricsActivity.SongInfo track = new LyricsActivity.SongInfo();
		track.title = "Harbour Lights";
		track.error = "0";
		track.lyrics = "Out past the breakwater";
		track.copyright = "Lyrics (c) Harbour Light Publishing (sample)";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeVideoPlayerActivity.class)
				.putExtra("albuminfo", album).putExtra("trackinfo", track);
		// A null video leaves the extra out entirely, which is the case the default-video test
		// needs.
		return video == null ? intent : intent.putExtra("video", video);
	}
}
