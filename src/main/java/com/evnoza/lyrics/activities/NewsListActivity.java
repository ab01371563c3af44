/*
 * Shows news articles grouped into one tab per news source. onCreate marks the news item in the
 * action bar, finds the views and asks LyricsApiIntentService for the source list. The callback
 * parses the JSON into mNewsSources and calls setUpTabs, which builds a ListView tab for each
 * source and starts a background RSS download for it. Each finished download goes to setNews,
 * which fills that tab's list. mCountTabs and mCountReturn count the tabs built and the downloads
 * returned, and when they match, the tab content replaces the loading view.
 */
package com.evnoza.lyrics.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.evnoza.helpers.AdHelper;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.adapters.NewsListAdapter;
import com.evnoza.lyrics.services.LyricsApiIntentService;
import com.evnoza.lyrics.utilities.RSSParser;
import com.evnoza.lyrics.values.NewsArticleInfo;
import com.evnoza.lyrics.values.NewsSourceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends BaseActivity{

	Context mContext;
	AdView adView;
	LinearLayout mEmpty;
	ProgressBar mLoadingBar;
	TextView mStatusMessage;
	FrameLayout mNewsTabContent;
	LinearLayout mContentView;
	HorizontalScrollView mHSV;
	/**
	 * Set in onCreate to a quarter of the screen width in dp; for example, a 1080 px wide screen
	 * at density 3 is 360 dp, which gives 90.
	 */
	int maxImageSize;									// Maximum width of image
	LayoutInflater inflater;							// LayoutInflater for tab indicators and empty views
	/**
	 * Number of tabs added by setUpTabs; it is compared with mCountReturn to tell when every
	 * source's download has come back.
	 */
	int mCountTabs = 0;
	/**
	 * Incremented once per setNews call, whichever source that call is for.
	 */
	int mCountReturn = 0;
	private TabHost tabHost;
	private TabWidget tabWidget;
	
	/**
	 * Filled by the news-list callback in server order; tab index i shows the source at position
	 * i.
	 */
	ArrayList<NewsSourceInfo> mNewsSources = new ArrayList<NewsSourceInfo>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        mContext = NewsListActivity.this;
        if (App.Config.isFlurryEnabled()) { FlurryAgent.onPageView(); }
        
        ActionBar bar = getSupportActionBar();
        // Walks the custom action bar view and marks the child with id news as selected: lighter
        // background, darker label in child 0 and the selected icon in child 1. A matching child
        // is cast to ViewGroup, so it must be one.
        ViewGroup v = (ViewGroup)bar.getCustomView();
		int count = v.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			View view = v.getChildAt(i);
			if (view.getId() == R.id.news)
			{
				view.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
				if (((ViewGroup)view).getChildAt(0) instanceof TextView)
				{
					((TextView)((ViewGroup)view).getChildAt(0)).setTextColor(getResources().getColor(R.color.very_dark_gray));
				}
				if (((ViewGroup)view).getChildAt(1) instanceof ImageView)
				{
					((ImageView)((ViewGroup)view).getChildAt(1)).setImageResource(R.drawable.nav_news_selected);
				}
			}
		}
        setContentView(R.layout.activity_news_list);
        
        adView = (AdView)this.findViewById(R.id.adView);    
		AdHelper.getBannerAd(this, adView);
		
		mEmpty = (LinearLayout)findViewById(R.id.empty);
		mLoadingBar = (ProgressBar)findViewById(R.id.progress);
		mStatusMessage = (TextView)findViewById(R.id.status);
		mContentView = (LinearLayout)findViewById(R.id.artistListActivity);
		mHSV = (HorizontalScrollView)findViewById(R.id.hScrollView);
		
		tabHost = (TabHost) findViewById(R.id.tabhost);
        // setup() must run before tabs are added, because this TabHost is found by id.
        tabHost.setup();
        tabWidget = tabHost.getTabWidget();
        tabWidget.setDividerDrawable(null);
        tabWidget.setBackgroundColor(getResources().getColor(R.color.accent_light_gray));
        
        mNewsTabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
        
        // The tab area stays hidden until setNews has run once for every tab.
        mContentView.setVisibility(View.GONE);
        
		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float density = getResources().getDisplayMetrics().density;
		// Width in dp is the pixel width divided by the density.
		float dpWidth  = outMetrics.widthPixels / density;
		maxImageSize = (int)dpWidth / 4;
		
        getNewsSources();	// Get the list of sources from the remote server in the background
    }
	
	public void getNewsSources()
	{
		Intent intent = new Intent(this, LyricsApiIntentService.class);
		intent.setAction(LyricsApiIntentService.ACTION_GET_NEWS_LIST);
		// A ResultReceiver built with a null Handler runs onReceiveResult on the thread that sends
		// the result, so the UI work is posted through runOnUiThread inside setUpTabs.
		intent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				if (LyricsApiIntentService.SUCCESS == resultCode)
				{
					try
					{
						if (resultData != null)
						{
							// Expects an object whose news array holds objects with optional name
							// and url keys; a missing key leaves that NewsSourceInfo field at its
							// default. Null resultData or no news key leaves the list empty, and
							// setUpTabs then shows the no-results message.
							JSONObject json = new JSONObject(resultData.getString("response"));
							if (json.has("news"))
							{
								JSONArray newsArray = json.getJSONArray("news");
								JSONObject newsItem;
								int j = newsArray.length();
								for (int i = 0; i < j; i++)
								{
									newsItem = newsArray.getJSONObject(i);
									if (newsItem != null)
									{
										NewsSourceInfo info = new NewsSourceInfo();
										if (newsItem.has("name")) { info.title = newsItem.getString("name"); }
										if (newsItem.has("url")) { info.url = newsItem.getString("url"); }
										mNewsSources.add(info);
									}
								}
							}
						}
						setUpTabs();
					}
					catch(JSONException e)
					{
						// Malformed JSON shows the error page and closes the activity; sources
						// parsed before the error stay in mNewsSources, but no tabs are built.
						e.printStackTrace();
						Log.e("Lyrics :: NewsListActivity", "JSONException: " + e.toString());
						showErrorPage();
						finish();
					}
				}
				else
				{
					// Any result code other than SUCCESS is handled as a failure.
					showErrorPage();
					finish();
				}
			}
		});
		this.startService(intent);
	}

	public void setUpTabs()
	{
		Runnable mRunnable = new Runnable()
        {
            public void run()
            {
            	// With no sources, only the status view changes, and mContentView stays hidden.
            	if (mNewsSources.size() > 0)
            	{
            		int countNumber = 0;
            		int j = mNewsSources.size();
            		for (int i = 0; i < j; i++)
            		{
            			countNumber++;
            			NewsSourceInfo news = mNewsSources.get(i);
            			View indicator = inflater.inflate(R.layout.tab_indicator_center, null);
            			TextView iconTitle = (TextView)indicator.findViewById(R.id.textView1);
            			// The padding spaces widen the tab label.
            			iconTitle.setText("   " + news.title + "   ");
            			View empty = inflater.inflate(R.layout.empty, null);
        				ListView content = new ListView(NewsListActivity.this);
        				// The list shows this progress and status layout until it has items;
        				// setNews later edits the same view through getEmptyView.
        				content.setEmptyView(empty);
            			// The download starts before the tab exists, but onPostExecute also runs
            			// on the UI thread, after this run() returns, so the list is already
            			// attached when setNews fills it.
            			getRSSData(news, content);
            			FrameLayout tab = new FrameLayout(NewsListActivity.this);
            			tab.addView(content);
            			tab.addView(empty);
            			mNewsTabContent.addView(tab);
            			// setContent(i) looks the tab body up by this id, so the tab body id and
            			// the tab index must match. The tag is 1-based and the id is 0-based, so
            			// the first source gets tag "tab1" and id 0.
            			tab.setId(i);
            			tabHost.addTab(tabHost.newTabSpec("tab" + countNumber).setIndicator(indicator).setContent(i));
            			// Each new tab becomes current as it is added; setNews resets the
            			// selection once all downloads are in.
            			tabHost.setCurrentTab(i);
            			mCountTabs++;
            		}
            	}
            	else
            	{
            		mLoadingBar.setVisibility(View.GONE);
            		mStatusMessage.setText("No results to display at this time.");
            	}
            }
        };
        runOnUiThread(mRunnable);	
	}
	
	public void getRSSData(final NewsSourceInfo news, final ListView list)
    {
		// One AsyncTask per source; each passes its own ListView to setNews, so whichever finishes
		// first still fills the right tab.
		new AsyncTask<Void, Void, ArrayList<NewsArticleInfo> >()
		{
			@Override
			protected ArrayList<NewsArticleInfo> doInBackground(Void... params)
			{	
					// The parser gets the source's url and title, and its download result goes to
					// setNews unchanged.
					RSSParser parser = new RSSParser(news.url, news.title);
					return parser.download();
			}
			
			@Override
			protected void onPostExecute(ArrayList<NewsArticleInfo> info)
			{
				setNews(info, list);
			}
		}.execute();
		
    }
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// The banner ad is resumed and paused along with the activity.
		adView.resume();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		adView.pause();
	}
	
	public void setNews(final ArrayList<NewsArticleInfo> info, final ListView list)
    {
		Runnable mRunnable = new Runnable()
        {
            public void run()
            {
            	// Counted first, so every returned download, whether empty or not, counts toward
            	// the final check.
            	mCountReturn++;
            	if (mNewsSources.size() > 0)
            	{
            		int j;
            		
                    // Each article row uses the list_item_news layout, with the title TextView as
                    // the text field.
                    NewsListAdapter adapter = new NewsListAdapter(NewsListActivity.this, R.layout.list_item_news, R.id.title, info);
                    list.setAdapter(adapter);
                    j = info.size();
                    // An empty result leaves the list showing its empty view, so that view's
                    // spinner is hidden and its status text replaced.
                    if (j <= 0)
                    {
		    			list.getEmptyView().findViewById(R.id.progress).setVisibility(View.GONE);
		    			if (list.getEmptyView().findViewById(R.id.status) instanceof TextView)
		    				((TextView)list.getEmptyView().findViewById(R.id.status)).setText("No results to display at this time.");
		    		}
            	}
                
                // Runs only after the last download; for example, three sources give mCountTabs 3,
                // and the third setNews call brings mCountReturn to 3.
                if (mCountReturn == mCountTabs)
                {
                	//set current tab to the main tab
                	for (int i = mCountTabs; i >= 0; i--)
                	{
                		// Stepping down through the indexes leaves tab 0 current when the loop
                		// ends.
                		tabHost.setCurrentTab(i);
                	}
                	// Swaps the loading view for the tab content.
                	mContentView.setVisibility(View.VISIBLE);
                	mEmpty.setVisibility(View.GONE);
                }
            }
        };
        runOnUiThread(mRunnable);
    }
}
