/*
 * Drives the search screens through Robolectric: SearchActivity is reached from the tracks
 * screen's nav bar or opened directly, and its three field-and-button pairs start
 * SearchResultsActivity, whose rows are checked against what the server returns. The helpers form
 * a pipeline. results types a term and creates the results screen without running pending work,
 * settled then lets the request finish, rows lays out the list and collects its row views, and
 * assertRow checks each row's texts and image. fed skips the search screen and answers the results
 * screen's request with a given JSON body. Each test starts with an emptied App.imageCache, which
 * assertRow relies on.
 */
package com.evnoza.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoza.lyrics.activities.ArtistActivity;
import com.evnoza.lyrics.activities.BaseActivity;
import com.evnoza.lyrics.activities.LyricsActivity;
import com.evnoza.lyrics.activities.MainActivity;
import com.evnoza.lyrics.activities.SearchActivity;
import com.evnoza.lyrics.activities.SearchResultsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Each array is indexed by search type: 0 artist, 1 song and 2 album. That index is what the
	 * go button sends as the searchtype extra, and the voice button asks with request code 1010
	 * plus it.
	 */
	static final int[] FIELDS = { R.id.artistSearchText, R.id.songSearchText, R.id.albumSearchText };
	static final int[] GO = { R.id.artistGoBtn, R.id.songGoBtn, R.id.albumGoBtn };
	static final int[] VOICE = { R.id.artistVoiceButton, R.id.songVoiceButton, R.id.albumVoiceButton };

	/**
	 * Runs before every test: App.showAd is switched off and App.imageCache emptied, so
	 * assertRow's cache lookup can only find bitmaps fetched during the current test.
	 */
	@Before
	public void reset() {
		App.showAd = false;
		App.imageCache.evictAll();
	}

	@Test
	public void searchScreenFromNavStartsSearchesAndFillsFieldsByVoice() {
		// MainActivity hands off at once: the next started intent is the tracks screen, whose
		// custom action bar holds the nav item that starts SearchActivity.
		Host.open(MainActivity.class);
		BaseActivity tracks = Host.open(Host.next());
		tracks.getSupportActionBar().getCustomView().findViewById(R.id.search).performClick();
		SearchActivity search = Host.open(Host.next());

		// The search nav item marks the current screen with a very_light_gray background and the
		// nav_search_selected icon as the entry's second child.
		ViewGroup entry = (ViewGroup) search.getSupportActionBar().getCustomView().findViewById(R.id.search);
		assertEquals(search.getResources().getColor(R.color.very_light_gray), ((ColorDrawable) entry.getBackground()).getColor());
		assertEquals(R.drawable.nav_search_selected, shadowOf(((ImageView) entry.getChildAt(1)).getDrawable()).getCreatedFromResId());

		// Empty and whitespace-only text are both rejected with the same toast and start no
		// screen, so the term is checked after trimming.
		for (String blank : new String[] { "", "   " }) {
			((EditText) search.findViewById(R.id.songSearchText)).setText(blank);
			search.findViewById(R.id.songGoBtn).performClick();
			assertEquals("You must enter a search word or phrase", ShadowToast.getTextOfLatestToast());
			assertNull(Host.next());
		}
		// Exactly two toasts in all, one per blank attempt; nothing else on the screen toasts.
		assertEquals(2, ShadowToast.shownToastCount());

		// Each type's go button sends its own index and the trimmed term, so "  paper skies "
		// arrives as "paper skies".
		for (int type = 0; type < 3; type++) {
			((EditText) search.findViewById(FIELDS[type])).setText("  paper skies ");
			search.findViewById(GO[type]).performClick();
			Intent started = Host.next();
			assertEquals(SearchResultsActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(type, started.getIntExtra("searchtype", -1));
			assertEquals("paper skies", started.getStringExtra("searchstring"));
		}

		ShadowActivity shadow = shadowOf(search);
		// Each voice button asks the speech recognizer for a result with code 1010 plus its type,
		// so 1010, 1011 and 1012, and the reply is routed by that code back to the matching field.
		for (int type = 0; type < 3; type++) {
			search.findViewById(VOICE[type]).performClick();
			ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
			assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
			assertEquals(1010 + type, asked.requestCode);
			// Of several recognised phrases, only the first is written into the field.
			Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
					new ArrayList<String>(Arrays.asList("velvet hours " + type, "velvet towers")));
			shadow.receiveResult(asked.intent, Activity.RESULT_OK, heard);
			assertEquals("velvet hours " + type, ((EditText) search.findViewById(FIELDS[type])).getText().toString());
			// Nothing heard, without a list or with an empty one: the field keeps its text.
			for (Intent none : new Intent[] { new Intent(), new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>()) }) {
				// A fresh request each time, so the result received matches a pending request
				// code.
				search.findViewById(VOICE[type]).performClick();
				shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, none);
				assertEquals("velvet hours " + type, ((EditText) search.findViewById(FIELDS[type])).getText().toString());
			}
		}
	}

	@Test
	public void resultsShowWhatTheServerMatchedAndRowsOpenTheirScreens() {
		SearchActivity search = Host.open(SearchActivity.class);
		// results runs no pending work, so the Searching... dialog is still up until Host.settle
		// lets the server's answer arrive and dismisses it.
		SearchResultsActivity artists = results(search, 0, "lanterns");
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertTrue(Host.texts(wait.getWindow().getDecorView()).contains("Searching..."));
		Host.settle();
		assertFalse(wait.isShowing());
		// The header is the search type in capitals plus the row count: one artist matches
		// "lanterns".
		assertEquals("ARTIST - 1 FOUND", ((TextView) artists.findViewById(R.id.searchResults)).getText().toString());
		List<View> rows = rows(artists);
		assertRow(rows.get(0), "amber.png", "The Paper Lanterns");
		// An artist row opens ArtistActivity with only artistid and no albumid.
		rows.get(0).performClick();
		Intent opened = Host.next();
		assertEquals(ArtistActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("101", opened.getStringExtra("artistid"));
		assertFalse(opened.hasExtra("albumid"));

		// "er" matches three song titles; each song row shows the title, then artist and album
		// joined by " - ".
		SearchResultsActivity songs = settled(results(search, 1, "er"));
		assertEquals("SONG - 3 FOUND", ((TextView) songs.findViewById(R.id.searchResults)).getText().toString());
		rows = rows(songs);
		assertRow(rows.get(0), "amber.png", "Paper Boats", "The Paper Lanterns - Lanterns at Low Tide");
		assertRow(rows.get(1), "red.png", "Skies Over Nowhere", "The Paper Lanterns - Paper Skies");
		assertRow(rows.get(2), "teal.png", "Saltwater Letters", "Mira & The Tides - Salt and Cedar");
		// A song row opens the lyrics page with the album and track ids plus the song and artist
		// names it shows.
		rows.get(2).performClick();
		opened = Host.next();
		assertEquals(LyricsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("203", opened.getStringExtra("albumid"));
		assertEquals("305", opened.getStringExtra("trackid"));
		assertEquals("Saltwater Letters", opened.getStringExtra("songName"));
		assertEquals("Mira & The Tides", opened.getStringExtra("artistname"));

		SearchResultsActivity albums = settled(results(search, 2, "radio"));
		assertEquals("ALBUM - 1 FOUND", ((TextView) albums.findViewById(R.id.searchResults)).getText().toString());
		rows = rows(albums);
		assertRow(rows.get(0), "blue.png", "Rust Belt Radio", "Copperline");
		// An album row also opens ArtistActivity, this time with both the artist's and the album's
		// id.
		rows.get(0).performClick();
		opened = Host.next();
		assertEquals(ArtistActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("103", opened.getStringExtra("artistid"));
		assertEquals("204", opened.getStringExtra("albumid"));

		// No match: the server answers the body "null", which counts as no results.
		SearchResultsActivity none = settled(results(search, 0, "zzz"));
		// The whole content view holds only the no-match text, and the wait dialog is gone.
		assertEquals(Arrays.asList("No Items Found Matching Search"), Host.texts(none.findViewById(android.R.id.content)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void songTitlesAndPictureFallback() {
		// Both images are served by the test server; picture_uri carries the fallback image and
		// image_id_uri the preferred one.
		String image = Host.base() + "images/amber.png";
		String picture = Host.base() + "images/teal.png";
		// song is an unclosed object shared by both rows: the first closes it after adding title
		// and image_id_uri, the second closes it bare.
		String song = "{'album_id':'201','artist_name':'A','release_title':'R','track_id':'301','picture_uri':'" + picture + "'";
		SearchResultsActivity songs = fed(1, "[" + song + ",'title':'T','image_id_uri':'" + image + "'}," + song + "}]");
		// Creating a results screen and feeding it starts no other screen.
		assertNull(Host.next());
		List<View> rows = rows(songs);
		// With a title and image_id_uri the row shows the title, "artist - release" and the
		// image_id_uri image. Without them, the release title R moves into the title slot, the
		// subtitle is just the artist A, and the picture_uri image teal.png is shown.
		assertRow(rows.get(0), "amber.png", "T", "A - R");
		assertRow(rows.get(1), "teal.png", "R", "A");

		// Artist and album rows show the picture_uri image when that is the only image they are
		// given.
		assertRow(rows(fed(0, "[{'artist_id':'101','artist_name':'N','picture_uri':'" + picture + "'}]")).get(0), "teal.png", "N");
		assertRow(rows(fed(2, "[{'artist_id':'101','album_id':'201','album_title':'L','artist_name':'N','picture_uri':'"
				+ picture + "'}]")).get(0), "teal.png", "L", "N");
	}

	/** Types the term into the type's field, clicks its go button and creates the results screen it starts. */
	static SearchResultsActivity results(SearchActivity search, int type, String term) {
		((EditText) search.findViewById(FIELDS[type])).setText(term);
		search.findViewById(GO[type]).performClick();
		// setup creates, starts and resumes the screen but runs no pending work, so callers can
		// still see the wait dialog; settled runs it.
		return Robolectric.buildActivity(SearchResultsActivity.class, Host.next()).setup().get();
	}

	/**
	 * Runs the pending work, so the search response has been shown, and hands back the same screen
	 * for chaining with results.
	 */
	static SearchResultsActivity settled(SearchResultsActivity activity) {
		Host.settle();
		return activity;
	}

	/** A results screen whose search request is answered with body instead of by the server. */
	static SearchResultsActivity fed(int type, String body) {
		// Opened directly, as the search screen would open it, with a fixed term; the answer comes
		// from body whatever the term is.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)
				.putExtra("searchtype", type).putExtra("searchstring", "x");
		SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
		// The JSON is written with single quotes for readability and turned into double quotes
		// before it is answered. The returned request must carry the type name that
		// Constants.searchTypes gives for the index.
		Intent request = Host.answer(1, body.replace('\'', '"'));
		assertEquals(Constants.searchTypes[type], request.getStringExtra("type"));
		return activity;
	}

	/**
	 * Collects the row views of the results list: populateItems makes the ListView create its
	 * children, and Host.settle lets their image loads finish before the rows are read.
	 */
	static List<View> rows(SearchResultsActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.searchResultsList);
		shadowOf(list).populateItems();
		Host.settle();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		// Every adapter item must have a row on screen, so a caller's row indexes cover the whole
		// result.
		assertEquals(list.getAdapter().getCount(), rows.size());
		return rows;
	}

	/** The row shows these texts and the image the server serves under images/name. */
	static void assertRow(View row, String image, String... texts) {
		assertEquals(Arrays.asList(texts), Host.texts(row));
		// assertSame rather than assertEquals: the row must show the very bitmap App.imageCache
		// holds for that URL, which holds only when the row's image went through the cache.
		Bitmap served = App.imageCache.get(Host.base() + "images/" + image);
		assertNotNull(served);
		assertSame(served, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.albumSmall)).getDrawable()).getBitmap());
	}
}
