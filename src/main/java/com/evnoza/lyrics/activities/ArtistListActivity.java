/*
 * Shows three tabbed artist lists (just added, top 40 and featured), all filled from one request
 * to LyricsApiIntentService. onCreate relies on BaseActivity.onCreate having installed the custom
 * action bar, marks its artists button as selected, builds the tabs and then calls getInfo. The
 * service replies through a ResultReceiver whose callback parses the JSON into mFeatured, mTop and
 * mNew and hands them to setupInitialViews, which binds adapters on the UI thread. A non-success
 * result or a JSON error opens the error page and finishes this activity.
 */
package com.evnoza.lyrics.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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
import com.evnoza.lyrics.adapters.FeaturedAdapter;
import com.evnoza.lyrics.adapters.GeneralListAdapter;
import com.evnoza.lyrics.services.LyricsApiIntentService;
import com.evnoza.lyrics.values.GeneralInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistListActivity extends BaseActivity {
    private TabHost tabHost;
    private ListView mAddedList;
    /**
     * The three lists are appended to by getInfo's callback and shared by reference with the
     * adapters built in setupInitialViews.
     */
    List<GeneralInfo> mFeatured = new ArrayList<GeneralInfo>();
	List<GeneralInfo> mTop = new ArrayList<GeneralInfo>();
	List<GeneralInfo> mNew = new ArrayList<GeneralInfo>();
	LayoutInflater inflater;
	private ListView mTopList;
	private GridView mFeaturedList;
	private View mTopEmpty;
	private View mFeaturedEmpty;
	private View mAddedEmpty;
	AdView adView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (App.Config.isFlurryEnabled()) {
        	FlurryAgent.onPageView();
        }
        
        ActionBar bar = getSupportActionBar();

		// The custom view is set in BaseActivity.onCreate, so super.onCreate must run before this
		// lookup or there would be no bar layout to search.
		ViewGroup barLayout = (ViewGroup) bar.getCustomView();
		
		final int barChildCount = barLayout.getChildCount();
		
		for (int i = 0; i < barChildCount; i++) {
			View child = barLayout.getChildAt(i);
			
			// Only the artists button is restyled; its first child is expected to be the label and
			// its second the icon, and the instanceof checks skip either one if the layout
			// differs.
			if (child.getId() == R.id.artists) {
				child.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
				if (((ViewGroup) child).getChildAt(0) instanceof TextView) {
					((TextView)(((ViewGroup) child).getChildAt(0))).setTextColor(getResources().getColor(R.color.very_dark_gray));
				}
				if (((ViewGroup) child).getChildAt(1) instanceof ImageView) {
					((ImageView)(((ViewGroup) child).getChildAt(1))).setImageResource(R.drawable.nav_artists_selected);
				}
			}
		}
        
        setContentView(R.layout.activity_artist_list);
        adView = (AdView) findViewById(R.id.adView);
		AdHelper.getBannerAd(this, adView);
        
        AppTheme.apply(findViewById(R.id.artistListActivity).getRootView());
        
        mAddedEmpty = findViewById(R.id.just_added_empty);
        mTopEmpty = findViewById(R.id.top_empty);
        mFeaturedEmpty = findViewById(R.id.featured_empty);
        mAddedList = (ListView) findViewById(R.id.just_added_artists_list);
        mTopList = (ListView) findViewById(R.id.top_artist_list);
        mFeaturedList = (GridView) findViewById(R.id.featured_list);
        
        
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        tabHost = (TabHost) findViewById(R.id.tabhost);
        // setup() is required before addTab when the TabHost is looked up with findViewById rather
        // than hosted by a TabActivity.
        tabHost.setup();

        TabWidget tabWidget = tabHost.getTabWidget();

        tabWidget.setDividerDrawable(null);

        tabWidget.setBackgroundResource(R.drawable.tab_indicator);

        //JUST ADDED
        View view1 = inflater.inflate(R.layout.tab_indicator_center, null);
        final TextView tabTitle1 = (TextView) view1.findViewById(R.id.textView1);
        tabTitle1.setText("JUST ADDED");

        //TOP 40
        View view2 = inflater.inflate(R.layout.tab_indicator_center, null);
        final TextView tabTitle2 = (TextView) view2.findViewById(R.id.textView1);
        tabTitle2.setText("TOP 40");

        //FEATURED
        View view3 = inflater.inflate(R.layout.tab_indicator_center, null);
        final TextView tabTitle3 = (TextView) view3.findViewById(R.id.textView1);
        tabTitle3.setText("FEATURED");

        // The tags tab1 to tab3 are what the change listener below compares against, so renaming a
        // tag here means changing it there too.
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(view1).setContent(R.id.tab_just_added));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(view2).setContent(R.id.tab_top_artists));
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(view3).setContent(R.id.tab_featured));

        // Only tab2 and tab3 log events; switching back to the first tab logs nothing.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            	if(tabId.equals("tab3")) {
            		if (App.Config.isFlurryEnabled()) {
            			Map<String, String> artistParams = new HashMap<String, String>();
            			FlurryAgent.logEvent("Viewed Featured Artists", artistParams);
            		}
				} else if(tabId.equals("tab2")) {
					if (App.Config.isFlurryEnabled()) {
						Map<String, String> topParams = new HashMap<String, String>();
						topParams.put("type", "artists");
						FlurryAgent.logEvent("Viewed Top", topParams);
					}
				}
			}
        });

        // The lists start empty and are filled only once the service replies.
        getInfo();
    }
    
    public void getInfo() {
		Intent intentGetList = new Intent(this, LyricsApiIntentService.class);
		intentGetList.setAction(LyricsApiIntentService.ACTION_GET_ARTIST_LIST_INFO);
		// A ResultReceiver with a null Handler runs onReceiveResult on whatever thread sends the
		// result, which is why views are bound through setupInitialViews instead of being touched
		// here.
		intentGetList.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (LyricsApiIntentService.SUCCESS == resultCode) {
					try {
						// The body arrives as a JSON string under the key response; each of the
						// three top-level arrays is optional and is skipped when absent.
						final JSONObject jsonObject = new JSONObject(resultData.getString("response"));
						
						if (jsonObject.has("featured")) {
							JSONArray mJSONArray = jsonObject.getJSONArray("featured");
							int length = mJSONArray.length();
							for(int i = 0; i < length; i++) {
								final JSONObject mObj = mJSONArray.getJSONObject(i);
								GeneralInfo gInfo = new GeneralInfo();
								// Entries without artist_name are dropped; for the rest, every
								// field read with getString or getInt must exist, or the
								// JSONException aborts the whole parse.
								if (mObj.has("artist_name")) {
									gInfo.type = "artist";
									gInfo.artistName = mObj.getString("artist_name");
									// The trimmed primary URI is replaced by other_image_uri when
									// it begins with null, so a value of "null" falls back to the
									// second field, which is used without trimming.
									String uri = mObj.getString("image_id_uri").trim();
									if(uri.startsWith("null")) {
										uri = mObj.getString("other_image_uri");
									}
									gInfo.image = uri;
									gInfo.artistId = mObj.getString("artist_id");
									mFeatured.add(gInfo);
								}
							}
						}
						
						if(jsonObject.has("top")) {
							JSONArray mJSONArray = jsonObject.getJSONArray("top");
							int length = mJSONArray.length();
							for(int i = 0; i < length; i++) {
								final JSONObject mObj = mJSONArray.getJSONObject(i);
								GeneralInfo gInfo = new GeneralInfo();
								gInfo.type = "artist";
								if(mObj.has("artist_name")) {
									gInfo.artistName = mObj.getString("artist_name");
									String uri = mObj.getString("image_id_uri").trim();
									if(uri.startsWith("null")) {
										uri = mObj.getString("other_image_uri");
									}
									gInfo.image = uri;
									gInfo.artistId = mObj.getString("artist_id");
									
									gInfo.genre = mObj.getString("genre");
									// Top entries also need integer rank and change fields on top
									// of the ones featured entries use.
									gInfo.rank = mObj.getInt("rank");
									gInfo.changeAmount = mObj.getInt("change");
									
									mTop.add(gInfo);
								}
							}
						}
						
						// Added entries take genre but no rank or change.
						if(jsonObject.has("added")) {
							JSONArray mJSONArray = jsonObject.getJSONArray("added");
							int length = mJSONArray.length();
							for(int i = 0; i < length; i++) {
								final JSONObject mObj = mJSONArray.getJSONObject(i);
								GeneralInfo gInfo = new GeneralInfo();
								gInfo.type = "artist";
								if(mObj.has("artist_name")) {
									gInfo.artistName = mObj.getString("artist_name");
									String uri = mObj.getString("image_id_uri").trim();
									if(uri.startsWith("null")) {
										uri = mObj.getString("other_image_uri");
									}
									gInfo.image = uri;
									gInfo.artistId = mObj.getString("artist_id");
									
									gInfo.genre = mObj.getString("genre");
									
									mNew.add(gInfo);
								}
							}
						}
						
						// Runs even when all three arrays were missing, in which case the lists
						// stay empty but the placeholders are still hidden.
						setupInitialViews();
					} catch (JSONException e) {
						// A malformed response is handled like a failed request: the error page
						// opens and this screen closes.
						e.printStackTrace();
						showErrorPage();
						ArtistListActivity.this.finish();
					}
				} else {
					showErrorPage();
					ArtistListActivity.this.finish();
				}
			}
		});
		// The request runs in the service, so this method returns at once, before any list is
		// filled.
		startService(intentGetList);
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The banner is paused and resumed with the activity so it stops refreshing while the
    	// screen is hidden.
    	adView.resume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	adView.pause();
    }
    
    @Override
    public void onDestroy() {
    	// The ad view is destroyed before the activity itself tears down.
    	adView.destroy();
    	super.onDestroy();
    }
    
    /**
	 * Binds the loaded artist lists to their views on the UI thread.
	 */
	private void setupInitialViews() {
		// The adapters wrap the same list objects that getInfo's callback filled; list_item_top is
		// used for the ranked list and featured_item for the grid.
		Runnable mRunnable = new Runnable() {
			
			@Override
			public void run() {
				GeneralListAdapter topAdapter = new GeneralListAdapter(ArtistListActivity.this, R.layout.list_item_top,
						R.id.listItemName, mTop);
				
				GeneralListAdapter newAdapter = new GeneralListAdapter(ArtistListActivity.this, R.layout.list_item_general,
						R.id.listItemName, mNew);
				
				FeaturedAdapter featuredAdapter = new FeaturedAdapter(ArtistListActivity.this, R.layout.featured_item,
						R.id.artistName, mFeatured);
				
				// The empty placeholders are hidden once data arrives, whether or not each list
				// actually has entries.
				mAddedEmpty.setVisibility(View.GONE);
				mTopEmpty.setVisibility(View.GONE);
				mFeaturedEmpty.setVisibility(View.GONE);
				
				mAddedList.setAdapter(newAdapter);
				mTopList.setAdapter(topAdapter);
				mFeaturedList.setAdapter(featuredAdapter);
			}
		};
		
		// Needed because the caller runs on the receiver's callback thread, not necessarily the
		// main one.
		runOnUiThread(mRunnable);
	}
}
