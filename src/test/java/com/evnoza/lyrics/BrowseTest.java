/*
 * Tests the three list screens, the launcher and the API service under Robolectric. The screens
 * load the test server's catalogue, show rows through their adapters, open the next screen with
 * the right ids and keep favourites in step with the server. Some tests give a screen's pending
 * callback a made-up body, to check the parsing rules and the error page. Direct service calls go
 * through call, which settles before it reads the captured answer.
 */
package com.evnoza.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evnoza.lyrics.activities.AlbumListActivity;
import com.evnoza.lyrics.activities.ArtistActivity;
import com.evnoza.lyrics.activities.ArtistListActivity;
import com.evnoza.lyrics.activities.ErrorActivity;
import com.evnoza.lyrics.activities.LyricsActivity;
import com.evnoza.lyrics.activities.MainActivity;
import com.evnoza.lyrics.activities.TrackListActivity;
import com.evnoza.lyrics.services.LyricsApiIntentService;
import com.evnoza.lyrics.values.GeneralInfo;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Row i of a list or grid as its adapter shows it. */
	private static View row(Activity screen, int listId, int i) {
		AbsListView list = (AbsListView) screen.findViewById(listId);
		// A null convertView makes the adapter build a fresh row, as it does on first display.
		return list.getAdapter().getView(i, null, list);
	}

	private static int count(Activity screen, int listId) {
		ListAdapter adapter = ((AbsListView) screen.findViewById(listId)).getAdapter();
		// Returning -1 tells a list that was never given an adapter apart from one that is empty.
		return adapter == null ? -1 : adapter.getCount();
	}

	private static int arrow(View row) {
		// Returns the drawable resource id the arrow was created from, so it can be compared with
		// move_up, move_stay and move_down.
		return shadowOf(((ImageView) row.findViewById(R.id.listItemChange)).getDrawable()).getCreatedFromResId();
	}

	/** Sends a service call as a caller would and returns its answer. */
	private String call(Intent intent) {
		// A one-element array lets the anonymous receiver store the answer. If the service never
		// answers, it stays null and the read below throws.
		final Bundle[] answer = new Bundle[1];
		intent.setClass(app, LyricsApiIntentService.class);
		// With a null handler, onReceiveResult runs on the thread that sends the result.
		intent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				answer[0] = resultData;
			}
		});
		app.startService(intent);
		Host.settle();
		return answer[0].getString("response");
	}

	private String addFavorite(String trackId, String albumId) {
		return call(new Intent(LyricsApiIntentService.ACTION_ADD_FAVORITE).putExtra("trackID", trackId)
				.putExtra("albumID", albumId));
	}

	/** Opens a screen and hands its list request's callback the given answer instead of the server's. */
	private <T extends Activity> T answered(Class<T> type, String body) {
		T screen = Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
		Host.answer(1, body);
		return screen;
	}

	private static void assertErrorPage(Activity screen) {
		assertEquals(ErrorActivity.class.getName(), Host.next().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void startFetchesAppUrl() {
		// Cleared first, so the check proves that the start fetched and stored the URL.
		App.url = "";
		Host.open(MainActivity.class);
		assertEquals(Host.base() + "app", App.url);
	}

	@Test
	public void tracksScreenShowsAddedTopAndNoFavorites() {
		TrackListActivity tracks = Host.open(TrackListActivity.class);

		// The counts follow the test catalogue: nine added tracks, five top tracks and no
		// favourites.
		assertEquals(9, count(tracks, R.id.just_added_tracks_list));
		assertEquals(Arrays.asList("Velvet Hours", "Juno Vale - Velvet Hours"),
				Host.texts(row(tracks, R.id.just_added_tracks_list, 0)));

		assertEquals(5, count(tracks, R.id.top_track_list));
		View first = row(tracks, R.id.top_track_list, 0);
		assertEquals(Arrays.asList("1", "Harbour Lights", "The Paper Lanterns - Lanterns at Low Tide"), Host.texts(first));
		// Top rows carry a rank and a movement arrow: up for row 0, unchanged for row 1 and down
		// for row 3.
		assertEquals(R.drawable.move_up, arrow(first));
		assertEquals(R.drawable.move_stay, arrow(row(tracks, R.id.top_track_list, 1)));
		assertEquals(R.drawable.move_down, arrow(row(tracks, R.id.top_track_list, 3)));

		assertEquals(0, count(tracks, R.id.favorite_list));
		assertEquals(tracks.getString(R.string.no_favorites),
				((TextView) tracks.findViewById(R.id.favorite_status)).getText().toString());

		row(tracks, R.id.top_track_list, 0).performClick();
		Intent lyrics = Host.next();
		assertEquals(LyricsActivity.class.getName(), lyrics.getComponent().getClassName());
		assertEquals("301", lyrics.getStringExtra("trackid"));
		assertEquals("201", lyrics.getStringExtra("albumid"));
	}

	@Test
	public void favoriteIconRemovesFavorite() throws Exception {
		// Added on the server before the screen opens, so that the list loads it.
		addFavorite("303", "202");
		TrackListActivity tracks = Host.open(TrackListActivity.class);

		assertEquals(1, count(tracks, R.id.favorite_list));
		View favorite = row(tracks, R.id.favorite_list, 0);
		assertEquals(Arrays.asList("Skies Over Nowhere", "The Paper Lanterns - Paper Skies"), Host.texts(favorite));

		// The icon removes the favourite both from the shown list and from the server.
		favorite.findViewById(R.id.favIcon).performClick();
		Host.settle();
		assertEquals(0, count(tracks, R.id.favorite_list));
		JSONObject onServer = new JSONObject(call(new Intent(LyricsApiIntentService.ACTION_GET_FAVORITES)));
		assertEquals(0, onServer.getJSONArray("favorites").length());
	}

	@Test
	public void artistsScreenShowsAddedTopAndFeatured() {
		ArtistListActivity artists = Host.open(ArtistListActivity.class);

		assertEquals(Arrays.asList("Juno Vale", "R&B"), Host.texts(row(artists, R.id.just_added_artists_list, 0)));
		assertEquals(4, count(artists, R.id.just_added_artists_list));
		assertEquals(3, count(artists, R.id.top_artist_list));
		assertEquals(Arrays.asList("2", "Mira & The Tides", "Folk"), Host.texts(row(artists, R.id.top_artist_list, 1)));
		assertEquals(Arrays.asList("3", "Copperline", "Rock"), Host.texts(row(artists, R.id.top_artist_list, 2)));
		assertEquals(3, count(artists, R.id.featured_list));
		// Featured rows show only the artist name.
		assertEquals(Arrays.asList("Juno Vale"), Host.texts(row(artists, R.id.featured_list, 2)));

		row(artists, R.id.top_artist_list, 2).performClick();
		Intent artist = Host.next();
		assertEquals(ArtistActivity.class.getName(), artist.getComponent().getClassName());
		assertEquals("103", artist.getStringExtra("artistid"));
	}

	@Test
	public void albumsScreenShowsAddedAndTop() {
		AlbumListActivity albums = Host.open(AlbumListActivity.class);

		assertEquals(5, count(albums, R.id.just_added_albums_list));
		assertEquals(Arrays.asList("Velvet Hours", "Juno Vale", "Released: 2014-03-07"),
				Host.texts(row(albums, R.id.just_added_albums_list, 0)));
		assertEquals(4, count(albums, R.id.top_albums_list));
		assertEquals(Arrays.asList("1", "Paper Skies", "The Paper Lanterns", "Released: 2014-02-28"),
				Host.texts(row(albums, R.id.top_albums_list, 0)));

		row(albums, R.id.top_albums_list, 0).performClick();
		Intent artist = Host.next();
		assertEquals(ArtistActivity.class.getName(), artist.getComponent().getClassName());
		assertEquals("101", artist.getStringExtra("artistid"));
		// A top album opens its artist's page with that album chosen through albumid.
		assertEquals("202", artist.getStringExtra("albumid"));
	}

	@Test
	public void recycledAlbumRowDropsTheReleaseLine() {
		String album = "{\"album_title\": \"A\", \"artist_name\": \"B\", \"image_id_uri\": \"i\", \"artist_id\": \"1\","
				+ " \"album_id\": \"2\", \"release_date\": ";
		AlbumListActivity albums = answered(AlbumListActivity.class, "{\"added\": [" + album + "\"2014-01-01\"}, " + album + "\"\"}]}");
		AbsListView list = (AbsListView) albums.findViewById(R.id.just_added_albums_list);
		// Row 0, which has a release date, is passed back as the convertView for row 1, which has
		// none. The reused row must lose the release line and have its description's line limit
		// reset to Integer.MAX_VALUE.
		View row = list.getAdapter().getView(1, row(albums, R.id.just_added_albums_list, 0), list);
		assertEquals(Arrays.asList("A", "B"), Host.texts(row));
		assertEquals(Integer.MAX_VALUE, ((TextView) row.findViewById(R.id.listItemDesc)).getMaxLines());
	}

	@Test
	public void serviceAnswersFeaturedAndFavorites() throws Exception {
		JSONArray featured = new JSONObject(call(new Intent(LyricsApiIntentService.ACTION_GET_FEATURED)))
				.getJSONArray("featured");
		assertEquals(3, featured.length());
		assertEquals("The Paper Lanterns", featured.getJSONObject(0).getString("artist_name"));

		// Only the track and album ids are sent, yet the server's favourite comes back with its
		// song name.
		addFavorite("301", "201");
		JSONArray favorites = new JSONObject(call(new Intent(LyricsApiIntentService.ACTION_GET_FAVORITES)))
				.getJSONArray("favorites");
		assertEquals(1, favorites.length());
		assertEquals("301", favorites.getJSONObject(0).getString("track_id"));
		assertEquals("Harbour Lights", favorites.getJSONObject(0).getString("song_name"));
	}

	@Test
	public void rejectedAnswerShowsErrorPageAndClosesScreen() {
		List<Class<? extends Activity>> screens = Arrays.asList(TrackListActivity.class, ArtistListActivity.class,
				AlbumListActivity.class);
		for (Class<? extends Activity> screen : screens) {
			// A body that is not JSON sends each list screen to the error page and closes that
			// screen.
			assertErrorPage(answered(screen, "<html>503 Service Unavailable</html>"));
		}
	}

	@Test
	public void listParsingRules() {
		// A "null" image falls back to other_image_uri (from the catalogue: Copperline has no image).
		ArtistListActivity artists = Host.open(ArtistListActivity.class);
		GeneralInfo copperline = (GeneralInfo) ((AbsListView) artists.findViewById(R.id.top_artist_list))
				.getAdapter().getItem(2);
		assertEquals(Host.base() + "images/blue.png", copperline.image);

		// Entries without a name are skipped.
		TrackListActivity tracks = answered(TrackListActivity.class, "{\"added\": [{\"track_id\": \"1\"},"
				+ " {\"track_name\": \"Kept\", \"track_id\": \"2\", \"album_id\": \"3\", \"album_title\": \"B\","
				+ " \"artist_id\": \"4\", \"artist_name\": \"C\", \"image_id_uri\": \"null\", \"other_image_uri\": \"o\"}],"
				+ " \"favorites\": [{\"fav_id\": 5}]}");
		// Both the track without a name and the favourite without one are dropped, yet the screen
		// stays open.
		assertFalse(tracks.isFinishing());
		assertEquals(1, count(tracks, R.id.just_added_tracks_list));
		assertEquals("Kept", Host.texts(row(tracks, R.id.just_added_tracks_list, 0)).get(0));
		assertEquals(0, count(tracks, R.id.favorite_list));

		// A kept entry missing a required key fails the whole list: nothing is shown.
		AlbumListActivity albums = answered(AlbumListActivity.class, "{\"added\": [{\"album_title\": \"A\","
				+ " \"artist_name\": \"B\", \"image_id_uri\": \"i\", \"artist_id\": \"1\", \"album_id\": \"2\","
				+ " \"release_date\": \"2014-01-01\"}, {\"album_title\": \"C\", \"artist_name\": \"D\"}]}");
		// The result is -1 because the failure comes before the list is given an adapter.
		assertEquals(-1, count(albums, R.id.just_added_albums_list));
		assertErrorPage(albums);
	}
}
