/*
 * Shows albums in two tabs, "just added" and "top 40", from a single request to
 * LyricsApiIntentService. onCreate styles the action bar, lays out the ad, theme and tabs, then
 * calls getInfo. getInfo starts the service with a ResultReceiver. The receiver parses the JSON
 * reply into mNew and mTop, and setupInitialViews binds both lists on the UI thread. Any parse
 * error or non-success code shows the error page and finishes the activity, and the ad view
 * follows the activity lifecycle.
 */
package com.evnoza.lyrics.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.evnoza.helpers.AdHelper;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.AppTheme;
import com.evnoza.lyrics.R;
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

public class AlbumListActivity extends BaseActivity {

	private ListView mAddedList;
	private ListView mTopList;
	private View mAddedEmpty;
	private View mTopEmpty;
	
	private TabHost tabHost;
	
	/**
	 * Filled only by the receiver in getInfo, by appending, and then handed to the adapters in
	 * setupInitialViews.
	 */
	List<GeneralInfo> mTop = new ArrayList<GeneralInfo>(),
			          mNew = new ArrayList<GeneralInfo>();

	AdView adView;
	
	LayoutInflater inflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (App.Config.isFlurryEnabled()) {
			FlurryAgent.onPageView();
		}
		
		ActionBar bar = getSupportActionBar();
		
		// Assumes the custom action bar view is a ViewGroup; the cast fails otherwise.
		ViewGroup barLayout = (ViewGroup) bar.getCustomView();
		
		int barChildCount = barLayout.getChildCount();
		
		// Marks the albums entry as selected by setting its background, the color of its first
		// child when that is a TextView, and the icon of its second child when that is an
		// ImageView; the instanceof checks guard the casts.
		for (int i = 0; i < barChildCount; i++) {
			View child = barLayout.getChildAt(i);
			
			if (child.getId() == R.id.albums) {
				child.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
				
				if (((ViewGroup) child).getChildAt(0) instanceof TextView) {
					((TextView) ((ViewGroup) child).getChildAt(0)).setTextColor(getResources().getColor(R.color.very_dark_gray));
				}
				
				if (((ViewGroup) child).getChildAt(1) instanceof ImageView) {
					((ImageView) ((ViewGroup) child).getChildAt(1)).setImageResource(R.drawable.nav_albums_selected);
				}
			}
		}
		
		// Must come before the findViewById calls below, which would otherwise return null.
		setContentView(R.layout.activity_album_list);

		adView = (AdView) findViewById(R.id.adView);
		// adView is assigned here and used later in onResume, onPause and onDestroy, so those
		// methods rely on onCreate having set it.
		AdHelper.getBannerAd(this, adView);
		
        AppTheme.apply(findViewById(R.id.albumListActivity).getRootView());

		mAddedEmpty = findViewById(R.id.just_added_empty);
		mTopEmpty = findViewById(R.id.top_empty);
		
		mAddedList = (ListView) findViewById(R.id.just_added_albums_list);
		mTopList = (ListView) findViewById(R.id.top_albums_list);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		tabHost = (TabHost) findViewById(R.id.tabhost);
        // A TabHost found with findViewById needs setup() before any tabs are added.
        tabHost.setup();
        
        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setDividerDrawable(null);
        tabWidget.setBackgroundResource(R.drawable.tab_indicator);

        // Both indicators inflate the same layout and differ only in the label set on textView1.
        View justAddedTab = inflater.inflate(R.layout.tab_indicator_center, null);
        ((TextView) justAddedTab.findViewById(R.id.textView1)).setText("JUST ADDED");
        
        View topAlbumsTab = inflater.inflate(R.layout.tab_indicator_center, null);
        ((TextView) topAlbumsTab.findViewById(R.id.textView1)).setText("TOP 40");
        
        // Tab for just added albums
        TabSpec justAddedSpec = tabHost.newTabSpec("tab1");
                  justAddedSpec.setIndicator(justAddedTab);
        		  justAddedSpec.setContent(R.id.tab_just_added);
        
        // Tab for top albums
        TabSpec topSpec = tabHost.newTabSpec("tab2");
        		topSpec.setIndicator(topAlbumsTab);
        		topSpec.setContent(R.id.tab_top_albums);
        
        // Tabs appear in the order they are added, so "tab1" (just added) is the one shown first.
        tabHost.addTab(justAddedSpec); 
        tabHost.addTab(topSpec); 
        
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// Only switching to the top tab logs an analytics event, tagged with type
				// "albums".
				if (tabId.equals("tab2")) {
					if (App.Config.isFlurryEnabled()) {
						Map<String, String> parameters = new HashMap<String, String>();
			            parameters.put("type", "albums");

			            FlurryAgent.logEvent("Viewed Top", parameters);
		            }
				}
			}
		});
        
		getInfo();
	}
	
	public void getInfo() {
    	final Intent mServiceIntent = new Intent(AlbumListActivity.this, LyricsApiIntentService.class);
		
		mServiceIntent.setAction(LyricsApiIntentService.ACTION_GET_ALBUM_LIST_INFO);
		
		// With a null handler, onReceiveResult runs on the thread that delivers the result, not
		// the main thread, which is why setupInitialViews posts its view work to the UI thread.
		final ResultReceiver receiver = new ResultReceiver(null) {
			@Override
		    protected void onReceiveResult(int resultCode, Bundle resultData) {
		    	if (LyricsApiIntentService.SUCCESS == resultCode) {
		    		try {
						JSONObject json = new JSONObject(resultData.getString("response"));
						
						if (json.has("added")) {
							JSONArray arr = json.getJSONArray("added");
							
							int j = arr.length();
							
							JSONObject obj;
							GeneralInfo ai;
							
							for (int i = 0; i < j; i++) {
								obj = arr.getJSONObject(i);
								ai = new GeneralInfo();
								ai.type = "album";
								// Entries without album_title are skipped. The other fields are
								// read with getString, so one missing field throws JSONException
								// and sends the whole reply to the error path.
								if (obj.has("album_title")) {
									ai.albumName = obj.getString("album_title");
									ai.artistName = obj.getString("artist_name");
									
									// If the trimmed image_id_uri starts with "null", for example
									// the literal "null", other_image_uri is used instead, without
									// trimming.
									String thumb = obj.getString("image_id_uri").trim();
									
									if (thumb.startsWith("null")) {
										thumb = obj.getString("other_image_uri");
									}
									
									ai.image = thumb;
									ai.artistId = obj.getString("artist_id");
									ai.albumId = obj.getString("album_id");
									
									ai.additionalInfo = obj.getString("release_date");
									
									mNew.add(ai);
								}
							}
						}
						
						// Parsed the same way as "added", plus rank and change. getInt throws if
						// either is absent or not numeric.
						if (json.has("top")) {
							JSONArray arr = json.getJSONArray("top");
							
							int j = arr.length();
							
							JSONObject obj;
							GeneralInfo ai;
							
							for (int i = 0; i < j; i++) {
								obj = arr.getJSONObject(i);
								ai = new GeneralInfo();
								ai.type = "album";
								if (obj.has("album_title")) {
									ai.albumName = obj.getString("album_title");
									ai.artistName = obj.getString("artist_name");
									
									String thumb = obj.getString("image_id_uri").trim();
									
									if (thumb.startsWith("null")) {
										thumb = obj.getString("other_image_uri");
									}
									
									ai.image = thumb;
									ai.albumId = obj.getString("album_id");
									ai.artistId = obj.getString("artist_id");
									
									ai.additionalInfo = obj.getString("release_date");
									
									ai.rank = obj.getInt("rank");
									ai.changeAmount = obj.getInt("change");
									
									mTop.add(ai);
								}
							}
						}
						
						// Reached only when both sections parse. If an exception is thrown, items
						// already appended stay in the lists, but the activity finishes.
						setupInitialViews();
					} catch (JSONException e) {
						Log.e("Lyrics :: AlbumListActivity", "JSONException: " + e.toString());
						e.printStackTrace();
						
						// ERROR!
						showErrorPage();
						
						finish();
					}
		    	} else {
		    		// ERROR!
		    		showErrorPage();
		    		
		    		finish();
		    	}
		    }
		};
		
		// The service reports back through this receiver; only LyricsApiIntentService.SUCCESS
		// leads to parsing.
		mServiceIntent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, receiver);
		startService(mServiceIntent);
    }
	
	@Override 
	public void onResume() {
		super.onResume();
		adView.resume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		adView.pause();
	}

	@Override
	public void onDestroy() {
		// The ad view is destroyed before the activity's own teardown.
		adView.destroy();
		super.onDestroy();
	}
	
	
	/**
	 * Fills both tab lists with the loaded albums on the UI thread
	 * and hides their empty views.
	 */
	private void setupInitialViews() {
		// The top list uses the list_item_top row layout and the just-added list uses
		// list_item_general. Both empty views are hidden even if a list came back with no items.
		Runnable mRunnable = new Runnable() {

			@Override
			public void run() {				
				GeneralListAdapter topalbums = new GeneralListAdapter(AlbumListActivity.this, R.layout.list_item_top, R.id.listItemName, mTop);
				GeneralListAdapter justadded = new GeneralListAdapter(AlbumListActivity.this, R.layout.list_item_general, R.id.listItemName, mNew);
				
				mAddedEmpty.setVisibility(View.GONE);
				mTopEmpty.setVisibility(View.GONE);
				
				mAddedList.setAdapter(justadded);
				mTopList.setAdapter(topalbums);
			}
			
		};
		
		runOnUiThread(mRunnable);
	}
	
}
