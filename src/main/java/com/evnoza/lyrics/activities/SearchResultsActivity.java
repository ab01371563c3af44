/*
 * Shows search results. onCreate reads a search type index and a search string from the launching
 * intent, shows a wait dialog and asks LyricsApiIntentService for matches. The service answers
 * through a ResultReceiver, whose callback parses a JSON array into SearchResultsInfo rows in
 * mData, picking fields by search type. setupInitialViews then switches to the UI thread to show
 * either an empty message or a list with a count, dismisses the dialog and reports the search
 * through log. A failure code or a JSON error dismisses the dialog, shows the error page and
 * closes the activity.
 */
package com.evnoza.lyrics.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.Constants;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.adapters.SearchResultsListAdapter;
import com.evnoza.lyrics.services.LyricsApiIntentService;
import com.evnoza.lyrics.values.SearchResultsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends BaseActivity {

	TextView mEmpty;
	ListView mResults;
	/**
	 * Filled only by the result callback and read by setupInitialViews and log; rows are appended
	 * and never cleared here, so a second getSearchData call would add to the first set.
	 */
	List<SearchResultsInfo> mData = new ArrayList<SearchResultsInfo>();
	private SearchResultsListAdapter mAdapter;
	Dialog mWaitDialog;
	
	TextView searchCountText;
	/**
	 * -1 means no type was passed; the search only starts when both this and searchString have
	 * been set from the extras.
	 */
	int searchType = -1;
	String searchString = null;
	String mSearchTypeName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(App.Config.isFlurryEnabled()) FlurryAgent.onPageView();
		
		ActionBar bar = getSupportActionBar();
		ViewGroup barLayout = (ViewGroup) bar.getCustomView();
		int barChildCount = barLayout.getChildCount();
		// Finds the custom action bar child with the search id and restyles it as the selected
		// tab; it assumes that child is a ViewGroup.
		for (int i = 0; i < barChildCount; i++){
			View child = barLayout.getChildAt(i);
			
			if (child.getId() == R.id.search) {
				child.setBackgroundColor(this.getResources().getColor(R.color.very_light_gray));
				// Child 0 is recoloured only if it is a TextView and child 1 gets the selected
				// icon only if it is an ImageView, so other layouts are left as they are.
				if(((ViewGroup)child).getChildAt(0) instanceof TextView) {
					((TextView) ((ViewGroup)child).getChildAt(0)).setTextColor(this.getResources().getColor(R.color.very_dark_gray));
				}
				if(((ViewGroup)child).getChildAt(1) instanceof ImageView) {
					((ImageView)((ViewGroup)child).getChildAt(1)).setImageResource(R.drawable.nav_search_selected);
				}
			}
		}
		setContentView(R.layout.activity_search_results);
		searchCountText = (TextView) findViewById(R.id.searchResults);
		mResults = (ListView) findViewById(R.id.searchResultsList);
		mEmpty = ((TextView) findViewById(R.id.empty));
		
		mWaitDialog = new Dialog(this);
		mWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mWaitDialog.setContentView(R.layout.search_dlg);
		// The dialog is shown before the request starts and is dismissed in setupInitialViews,
		// or on an error path before the activity closes.
		mWaitDialog.show();
		  
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if(extras.containsKey("searchtype")) {
				
				searchType = extras.getInt("searchtype");
				// Index 0, 1 or 2 gives the count label ARTIST, SONG or ALBUM; the same index
				// picks the request type from Constants.searchTypes, and any other value leaves
				// the label null.
				switch(searchType) {
					case 0: {
						mSearchTypeName = "ARTIST";
					}break;
					case 1: {
						mSearchTypeName = "SONG";
					}break;
					case 2: {
						mSearchTypeName = "ALBUM";
					}break;
				}
			}
			if(extras.containsKey("searchstring")) {
				searchString = extras.getString("searchstring");
			}
			if(searchType != -1 && searchString != null) {
				getSearchData(Constants.searchTypes[searchType], searchString);
			}
		}
		
	}

	
	/**
	 * Sends the search to LyricsApiIntentService and handles its reply in the callback below, so
	 * results arrive after this method has returned.
	 */
	public void getSearchData(String type, String searchTerm) {
		Intent searchintent = new Intent(this, LyricsApiIntentService.class);
		searchintent.setAction(LyricsApiIntentService.ACTION_GET_SEARCH);
		searchintent.putExtra("type", type);
		searchintent.putExtra("searchTerm", searchTerm);
		// The receiver has a null handler, so onReceiveResult runs on the thread that delivers the
		// result, not the UI thread.
		searchintent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if(LyricsApiIntentService.SUCCESS == resultCode) {
					try {

						JSONArray json;
						String response = resultData.getString("response");
						// A missing, blank or literal "null" response skips parsing and leaves
						// mData empty, so setupInitialViews shows the no-results message.
						if(response != null && (response.trim().equals("null") == false) && (response.trim().length() > 0)) {
							json = new JSONArray(response);
							String itemName = null;
							String itemImage = null;
							String itemID = null;
							String itemOtherID = null;
							String itemDesc = null;
							String itemPic = null;
							String artistName = null;
							JSONObject item;
							for(int x=0; x < json.length(); x++) {
								// Reset for each item so a field absent in one type's branch
								// cannot carry over from the previous row.
								itemImage = null; 
								itemName = null; 
								itemID = null;
								itemOtherID = null;
								itemDesc = null;
								itemPic = null;
								artistName = null;
								item = json.getJSONObject(x);
								switch(searchType) {
									case 0: {
										// getString throws JSONException when a key is missing,
										// which sends the whole search to the error path, not just
										// this row.
										itemID = item.getString("artist_id");
										itemName = item.getString("artist_name");
										artistName = itemName;
										itemDesc = "";
										// The isNull check keeps a JSON null as a Java null, so
										// the picture_uri fallback below applies.
										itemImage = item.isNull("image_id_uri") ? null : item.getString("image_id_uri");
										itemPic = item.getString("picture_uri");
									}break;
									case 1: {
										itemID = item.getString("album_id");
										// With a title the row reads as the track: for title "X",
										// artist "A" and release "R" the name is "X" and the
										// description "A - R"; without one the release title
										// becomes the name and the artist the description.
										if(item.has("title")) {
											itemName = item.getString("title");
											itemDesc = item.getString("artist_name") + " - " + item.getString("release_title");
											artistName = item.getString("artist_name");
										} else {
											itemName = item.getString("release_title");
											itemDesc = item.getString("artist_name");
											artistName = item.getString("artist_name");
										}
										itemOtherID = item.getString("track_id");
										itemImage = item.isNull("image_id_uri") ? null : item.getString("image_id_uri");
										itemPic = item.getString("picture_uri");
									}break;
									case 2: {
										itemID = item.getString("artist_id");
										itemOtherID = item.getString("album_id");
										itemName = item.getString("album_title");
										itemDesc = item.getString("artist_name");
										artistName = itemDesc;
										itemImage = item.isNull("image_id_uri") ? null : item.getString("image_id_uri");
										itemPic = item.getString("picture_uri");
									}break;
								}
								SearchResultsInfo si = new SearchResultsInfo();
								si.itemName = itemName;
								si.artistName = artistName;
								si.searchType = searchType;
								// image_id_uri is preferred over picture_uri; with neither,
								// imagePath is left unset. Every item is added either way.
								if(itemImage != null) {
									si.imagePath = itemImage;
									si.itemID = itemID;
									si.itemOtherId = itemOtherID;
									si.itemDescription = itemDesc;
									mData.add(si);
								} else if(itemPic != null) {
									si.imagePath = itemPic;
									si.itemID = itemID;
									si.itemOtherId = itemOtherID;
									si.itemDescription = itemDesc;
									mData.add(si);
								} else {
									si.itemID = itemID;
									si.itemOtherId = itemOtherID;
									si.itemDescription = itemDesc;
									mData.add(si);
								}

							}
						} 
						// Also reached for an empty response, so the dialog is always dismissed
						// through the UI runnable on success.
						setupInitialViews();
					} catch(JSONException e) {
						mWaitDialog.dismiss();
						showErrorPage();
						finish();
					}
				} else {
					mWaitDialog.dismiss();
					showErrorPage();
					finish();
				}
			}
			
		});
		startService(searchintent);
	}
	
	public void setupInitialViews() {
		
    		// the result callback runs off the UI thread
    		Runnable mRunnable = new Runnable() {
				
				public void run() {
			    	    	
			    	// Empty results hide the list and count and show the message; otherwise a new
			    	// adapter is set over mData.
			    	if(mData.size() == 0) {
			    		mEmpty.setText("No Items Found Matching Search");	    		
			    		
			    		searchCountText.setVisibility(View.GONE);
			    		mResults.setVisibility(View.GONE);
			    		mEmpty.setVisibility(View.VISIBLE);
			            mWaitDialog.dismiss();
			    		
			    	} else {
			    		mEmpty.setVisibility(View.GONE);
			    		mResults.setVisibility(View.VISIBLE);
			    		searchCountText.setVisibility(View.VISIBLE);
				    	
				        mAdapter = new SearchResultsListAdapter(SearchResultsActivity.this, R.layout.artist_item, R.id.artistName, mData);
				        
				        mResults.setAdapter(mAdapter);
				        // For searchType 1 with 3 rows this reads "SONG - 3 FOUND".
				        searchCountText.setText(mSearchTypeName + " - " + mData.size() +  " FOUND");
				        searchCountText.setVisibility(View.VISIBLE);
				        mWaitDialog.dismiss();
			    	}
			    	// Logged after the views are updated, so it sees the final size of mData.
			    	log();
				}
    		};
    		runOnUiThread(mRunnable);
	}
	

	public void log() {
		if(App.Config.isFlurryEnabled()) {
			Map<String, String> map = new HashMap<String, String>();
			// searchType
			map.put("searchType", Constants.searchTypes[searchType]);
			// search string
			map.put("searchString", searchString);
			// get result data to report the results
			map.put("hasResults",  (mData.size() > 0) ? "true" : "false");
			// The event name tells searches with and without results apart, while hasResults
			// carries the same fact as a parameter.
			if(mData.size() > 0) {
				FlurryAgent.logEvent("Searched", map);
			} else {
				FlurryAgent.logEvent("No Search Results Found", map);
			}
		}
	}
}
