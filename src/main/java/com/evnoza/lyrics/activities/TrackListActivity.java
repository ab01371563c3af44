/*
 * Shows three track lists in tabs: just added, daily top and the user's favorites. It also
 * highlights the tracks entry in the action bar, wires up the banner ad and tab analytics, and may
 * ask for a review. One service request returns a single JSON response, and its "favorites", "top"
 * and "added" arrays fill the three list fields. The list views are bound only once the whole
 * response has parsed. A bad result code or bad JSON instead shows the error page and closes the
 * activity, and nothing in this class refreshes the lists after that first load.
 */
package com.evnoza.lyrics.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.evnoza.helpers.AdHelper;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.AppTheme;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.adapters.FavoritesListAdapter;
import com.evnoza.lyrics.adapters.GeneralListAdapter;
import com.evnoza.lyrics.services.LyricsApiIntentService;
import com.evnoza.lyrics.values.FavoritesInfo;
import com.evnoza.lyrics.values.GeneralInfo;
import com.evnoza.managers.ReviewsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows the just added, daily top and favorite tracks in tabs.
 */
public class TrackListActivity extends BaseActivity {
	AdView adView;
	LayoutInflater inflater;
	private View mAddedEmpty;
	private View mTopEmpty;
	private View mFavoriteEmpty;
	private ListView mFavoriteList;
	private ListView mAddedList;
	private ListView mTopList;
	TabWidget tabWidget;
	private TabHost tabHost;

	/**
	 * Filled only by getInfo's callback and then handed to the adapters in setupInitialViews;
	 * until the response arrives they are empty, so the favorites analytics below reports "false".
	 */
	List<FavoritesInfo> mFavorites = new ArrayList<FavoritesInfo>();
	List<GeneralInfo> mTop = new ArrayList<GeneralInfo>();
	List<GeneralInfo> mNew = new ArrayList<GeneralInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (App.Config.isFlurryEnabled()) {
			FlurryAgent.onPageView();
		}

		// Styling nav bar.
		ActionBar mActionBar = getSupportActionBar();
		// Needs a custom view already set on the action bar; a null here fails at getChildCount,
		// and each child with id tracks is cast to ViewGroup without a check.
		ViewGroup customView = (ViewGroup) mActionBar.getCustomView();
		int barChildCount = customView.getChildCount();

		for (int j = 0; j < barChildCount; j++) {
			View child = customView.getChildAt(j);
			if (child.getId() == R.id.tracks) {
				child.setBackgroundColor(getResources().getColor(
						R.color.very_light_gray));
				// The instanceof checks guard only the casts of the first and second
				// grandchildren: a non-TextView first child keeps its color and a non-ImageView
				// second child keeps its icon.
				if (((ViewGroup) child).getChildAt(0) instanceof TextView) {
					((TextView) ((ViewGroup) child).getChildAt(0))
							.setTextColor(getResources().getColor(
									R.color.very_dark_gray));
				}
				if (((ViewGroup) child).getChildAt(1) instanceof ImageView) {

					((ImageView) ((ViewGroup) child).getChildAt(1))
							.setImageResource(R.drawable.nav_tracks_selected);
				}
			}
		}

		// Must come before every findViewById below, which would otherwise return null from the
		// old content.
		setContentView(R.layout.activity_track_list);
		adView = (AdView) findViewById(R.id.adView);
		AdHelper.getBannerAd(this, adView);

		AppTheme.apply(findViewById(R.id.trackListActivity).getRootView());

		mAddedEmpty = findViewById(R.id.just_added_empty);
		mTopEmpty = findViewById(R.id.top_empty);
		mFavoriteEmpty = findViewById(R.id.favorite_empty);
		mAddedList = (ListView) findViewById(R.id.just_added_tracks_list);
		mTopList = (ListView) findViewById(R.id.top_track_list);
		mFavoriteList = (ListView) findViewById(R.id.favorite_list);

		// Custom tab indicators.
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// A TabHost found by id rather than hosted by TabActivity needs setup() before addTab, or
		// adding a tab throws.
		tabHost.setup();
		tabWidget = tabHost.getTabWidget();
		tabWidget.setDividerDrawable(null);
		tabWidget.setBackgroundResource(R.drawable.tab_indicator);

		// Each tab gets its own inflated indicator because one View can have only one parent; the
		// three differ only in their label text.
		View tabView1 = inflater.inflate(R.layout.tab_indicator_center, null);
		((TextView) tabView1.findViewById(R.id.textView1))
				.setText("JUST ADDED");

		View tabView2 = inflater.inflate(R.layout.tab_indicator_center, null);
		((TextView) tabView2.findViewById(R.id.textView1))
				.setText("DAILY TOP 100");

		View tabView3 = inflater.inflate(R.layout.tab_indicator_center, null);
		((TextView) tabView3.findViewById(R.id.textView1)).setText("MY FAVS");

		// Insertion order fixes the indices: tab1 is 0, tab2 is 1 and tab3 is 2, so
		// setCurrentTab(1) selects the daily top tab.
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tabView1)
				.setContent(R.id.tab_just_added));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tabView2)
				.setContent(R.id.tab_top_tracks));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(tabView3)
				.setContent(R.id.tab_favorite));

		// Preselecting top tab
		tabHost.setCurrentTab(1);

		// Registered after setCurrentTab(1), so the initial selection of the top tab logs nothing;
		// only later switches to tab2 or tab3 send an event.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("tab3")) {
					if (App.Config.isFlurryEnabled()) {
						Map<String, String> params = new HashMap<String, String>();

						// Reads mFavorites at the moment of the switch, so it reflects rows
						// already removed through the favorites adapter, which shares this list.
						params.put(
								"hasFavorites",
								mFavorites.size() > 0 ? "true" : "false");

						FlurryAgent.logEvent("Viewed Favorites", params);
					}
				} else if (tabId.equals("tab2")) {
					if (App.Config.isFlurryEnabled()) {
						Map<String, String> params = new HashMap<String, String>();

						params.put("type", "tracks");

						FlurryAgent.logEvent("Viewed Top", params);
					}
				}
			}
		});

		// Request for review.
		if (App.Settings.getStartCount() > 1 && App.timeToAsk && App.iCanAsk) {
			App.timeToAsk = false;
			App.iCanAsk = false;
			// Posting defers the review request to the UI thread's queue so it runs after onCreate
			// has returned instead of in the middle of it.
			findViewById(android.R.id.content).post(new Runnable() {
				@Override
				public void run() {
					ReviewsManager reviewsManager = new ReviewsManager(
							TrackListActivity.this);
					reviewsManager.askForReview();
				}
			});
		} else {
			App.timeToAsk = true;
		}

		// The only data load for this screen; the tab contents show their empty placeholders until
		// the callback binds adapters.
		getInfo();
	}

	/**
	 * Sends one ACTION_GET_TRACK_LIST_INFO request and handles the answer in the receiver below.
	 * The lists are never cleared, so calling this twice would append duplicate rows.
	 */
	public void getInfo() {
		Intent lyricsApiTracks = new Intent(this, LyricsApiIntentService.class);
		lyricsApiTracks
				.setAction(LyricsApiIntentService.ACTION_GET_TRACK_LIST_INFO);
		lyricsApiTracks.putExtra(
				LyricsApiIntentService.EXTRA_CALLBACK,
				new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {
						if (LyricsApiIntentService.SUCCESS == resultCode) {
							try {
								// Each of the three arrays is optional, and a missing key leaves
								// that list empty, which still counts as success.
								JSONObject response = new JSONObject(
										resultData.getString("response"));

								if (response.has("favorites")) {
									JSONArray favorites = response
											.getJSONArray("favorites");

									int j = favorites.length();

									for (int i = 0; i < j; ++i) {
										JSONObject favorite = favorites
												.getJSONObject(i);

										FavoritesInfo favoritesInfo = new FavoritesInfo();

										// Items without song_name are skipped. For the rest every
										// other key is required, since getString and getInt throw
										// JSONException when a key is absent, and one such item
										// sends the whole screen to the error path.
										if (favorite.has("song_name")) {
											favoritesInfo.songName = favorite
													.getString("song_name");
											favoritesInfo.favID = favorite
													.getInt("fav_id");
											favoritesInfo.albumID = favorite
													.getString("album_id");
											favoritesInfo.trackID = favorite
													.getString("track_id");
											favoritesInfo.artistName = favorite
													.getString("artist_name");
											favoritesInfo.albumName = favorite
													.getString("album_name");

											String itemImage = favorite
													.getString("image_id_uri")
													.trim();

											if (itemImage != null) {
												favoritesInfo.imagePath = itemImage;
											}

											mFavorites.add(favoritesInfo);
										}
									}
								}

								// Top.
								if (response.has("top")) {
									JSONArray top = response.getJSONArray("top");

									int j = top.length();

									for (int i = 0; i < j; ++i) {
										JSONObject topItem = top
												.getJSONObject(i);

										GeneralInfo generalInfo = new GeneralInfo();

										// The type "tracks" tells GeneralListAdapter to show track
										// labels and to open LyricsActivity on click.
										generalInfo.type = "tracks";

										if (topItem.has("track_name")) {
											generalInfo.trackName = topItem
													.getString("track_name");

											String itemImage = topItem
													.getString("image_id_uri")
													.trim();

											// org.json's getString turns a JSON null into the text
											// "null", so a null image_id_uri falls back to
											// other_image_uri; that fallback value is used
											// untrimmed.
											if (itemImage.startsWith("null")) {
												itemImage = topItem
														.getString("other_image_uri");
											}

											generalInfo.image = itemImage;
											generalInfo.trackId = topItem
													.getString("track_id");
											generalInfo.albumId = topItem
													.getString("album_id");
											generalInfo.albumName = topItem
													.getString("album_title");
											generalInfo.artistId = topItem
													.getString("artist_id");
											generalInfo.artistName = topItem
													.getString("artist_name");
											// Only top items carry rank and change;
											// GeneralListAdapter shows the rank number and an up,
											// down or flat arrow from them, while added items
											// leave both untouched.
											generalInfo.rank = topItem
													.getInt("rank");
											generalInfo.changeAmount = topItem
													.getInt("change");

											mTop.add(generalInfo);
										}
									}
								}

								// Added.
								if (response.has("added")) {
									JSONArray added = response
											.getJSONArray("added");

									int j = added.length();

									for (int i = 0; i < j; ++i) {
										JSONObject addedItem = added
												.getJSONObject(i);

										GeneralInfo generalInfo = new GeneralInfo();

										generalInfo.type = "tracks";

										if (addedItem.has("track_name")) {
											generalInfo.trackName = addedItem
													.getString("track_name");

											String itemImage = addedItem
													.getString("image_id_uri")
													.trim();

											if (itemImage.startsWith("null")) {
												itemImage = addedItem
														.getString("other_image_uri");
											}

											generalInfo.image = itemImage;
											generalInfo.trackId = addedItem
													.getString("track_id");
											generalInfo.albumId = addedItem
													.getString("album_id");
											generalInfo.albumName = addedItem
													.getString("album_title");
											generalInfo.artistId = addedItem
													.getString("artist_id");
											generalInfo.artistName = addedItem
													.getString("artist_name");

											mNew.add(generalInfo);
										}
									}
								}

								// Reached only after all three arrays parse; an exception from any
								// item skips this, even if earlier lists were already filled.
								setupInitialViews();
							} catch (JSONException e) {
								e.printStackTrace();
								showErrorPage();
								finish();
							}
						} else {
							// Any code other than SUCCESS takes the same path as a parse failure:
							// error page, then finish.
							showErrorPage();
							finish();
						}
					}
				});
		this.startService(lyricsApiTracks);
	}

	/**
	 * Builds the adapters on the UI thread, because it is called from the receiver's thread and
	 * views may only be touched on the UI thread.
	 */
	private void setupInitialViews() {
		Runnable mRunnable = new Runnable() {

			@Override
			public void run() {
				GeneralListAdapter mTopAdapter = new GeneralListAdapter(
						TrackListActivity.this, R.layout.list_item_top,
						R.id.listItemName, mTop);
				GeneralListAdapter mNewTracksAdapter = new GeneralListAdapter(
						TrackListActivity.this, R.layout.list_item_general,
						R.id.listItemName, mNew);
				FavoritesListAdapter mFavListAdapter = new FavoritesListAdapter(
						TrackListActivity.this, R.layout.favorites_item,
						R.id.songName, mFavorites);

				// The just-added and top placeholders are hidden unconditionally, even when their
				// lists came back empty. The favorites placeholder stays visible when empty, with
				// its progress hidden and the no_favorites text shown.
				mAddedEmpty.setVisibility(View.GONE);
				mTopEmpty.setVisibility(View.GONE);

				if (mFavorites.size() > 0) {
					mFavoriteEmpty.setVisibility(View.GONE);
				} else {
					findViewById(R.id.favorite_progress).setVisibility(
							View.GONE);
					((TextView) findViewById(R.id.favorite_status))
							.setText(getString(R.string.no_favorites));
				}

				// Each adapter wraps the very list instance filled above, so a row deleted in the
				// favorites adapter also disappears from mFavorites.
				mAddedList.setAdapter(mNewTracksAdapter);
				mTopList.setAdapter(mTopAdapter);
				mFavoriteList.setAdapter(mFavListAdapter);
			}

		};

		runOnUiThread(mRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The ad view is tied to the activity lifecycle: resumed and paused with it, and destroyed
		// before super.onDestroy runs.
		adView.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		adView.pause();
	}

	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}
}
