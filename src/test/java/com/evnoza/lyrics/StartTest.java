/*
 * Checks the launch path: MainActivity starts the tracks screen, which is built with three tabs, a
 * nav bar of five items that each start their own screen, and a settings item in the options menu.
 * Each check reads the intent the last action started, so every click is followed by exactly one
 * Host.next.
 */
package com.evnoza.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import com.evnoza.lyrics.activities.AlbumListActivity;
import com.evnoza.lyrics.activities.ArtistListActivity;
import com.evnoza.lyrics.activities.MainActivity;
import com.evnoza.lyrics.activities.NewsListActivity;
import com.evnoza.lyrics.activities.SearchActivity;
import com.evnoza.lyrics.activities.SettingsActivity;
import com.evnoza.lyrics.activities.TrackListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherLandsOnTracksWithNavAndMenu() {
		Host.open(MainActivity.class);
		Intent landed = Host.next();
		assertEquals(TrackListActivity.class.getName(), landed.getComponent().getClassName());

		TrackListActivity tracks = Host.open(landed);
		TabHost tabHost = (TabHost) tracks.findViewById(R.id.tabhost);
		for (String tab : new String[] { "tab1", "tab2", "tab3" }) {
			// Each of the three tab tags must have a spec registered on the TabHost.
			assertNotNull(shadowOf(tabHost).getSpecByTag(tab));
		}

		int[] nav = { R.id.artists, R.id.albums, R.id.tracks, R.id.news, R.id.search };
		Class<?>[] screens = { ArtistListActivity.class, AlbumListActivity.class, TrackListActivity.class,
				NewsListActivity.class, SearchActivity.class };
		for (int i = 0; i < nav.length; i++) {
			// The nav bar sits in the custom view of the support action bar. Each item starts its
			// screen even when it is the current one, as the tracks item shows.
			tracks.getSupportActionBar().getCustomView().findViewById(nav[i]).performClick();
			assertEquals(screens[i].getName(), Host.next().getComponent().getClassName());
		}

		// The menu item is wrapped the way the action bar library passes it; true means the screen
		// handled it.
		assertTrue(tracks.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
				new RoboMenuItem(R.id.menu_item_settings_action_bar))));
		assertEquals(SettingsActivity.class.getName(), Host.next().getComponent().getClassName());
	}
}
