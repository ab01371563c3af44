/*
 * Shows a news story in a WebView. onCreate reads the url, title, snippet, date and source extras,
 * logs the view when analytics are enabled, cuts the snippet at "Read more:" and strips its tags,
 * then highlights the news tab in the action bar's custom view. The page loads with JavaScript on
 * while a progress bar tracks it; the share button builds a message from the extras and the
 * cleaned snippet and opens ShareActivity, and the back button finishes. Finally the app theme is
 * applied and App.showAd is set.
 */
package com.evnoza.lyrics.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.AppTheme;
import com.evnoza.lyrics.R;

import java.util.HashMap;
import java.util.Map;

public class NewsActivity extends BaseActivity {
	Context				mContext;
	View 				mContent;
	ProgressBar 		mEmpty;

	WebView				mNewsStory;

	Bundle				mParams;

	LinearLayout		mNewsBackBtn;
	LinearLayout		mShareNewsBtn;

  String snippet;

  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  // log page view
    if (App.Config.isFlurryEnabled()) {
      FlurryAgent.onPageView();
    }

		mParams = getIntent().getExtras();
		final String url = mParams.getString("url");
		final String title = mParams.getString("title");
		this.snippet = mParams.getString("snippet");
		final String date = mParams.getString("date");
		final String source = mParams.getString("source");
		
		if (App.Config.isFlurryEnabled()) {
		  final Map<String, String> params = new HashMap<String, String>();
      params.put("publication", source);
      FlurryAgent.logEvent("Viewed News", params);
		}
		// The snippet must be non-null. It is cut only when "Read more:" starts past index 1, also
		// dropping the character before it: "Great song. Read more: x" has it at 12 and becomes
		// "Great song.".
		if (this.snippet.indexOf("Read more:") > 1) {
			this.snippet = this.snippet.substring(0,(this.snippet.indexOf("Read more:")-1));
		}
		// The non-greedy pattern removes each tag separately: "<b>Hi</b> there" becomes "Hi
		// there".
		this.snippet = this.snippet.replaceAll("\\<.*?\\>", "");
		
		// Adjust header display
		ActionBar bar = getSupportActionBar();
		// The custom view must be a ViewGroup, and the child with id news must be one too; only
		// its first child is recolored if it is a TextView and only its second gets the selected
		// icon if it is an ImageView.
		ViewGroup actionMenuView = (ViewGroup) bar.getCustomView();
		for (int i=0, count = actionMenuView.getChildCount(); i < count; i++) {
			
		    final View child = actionMenuView.getChildAt(i);
		   
		    if (child.getId() == R.id.news) {
		    	child.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
		    	if (((ViewGroup)child).getChildAt(0) instanceof TextView) {
				    ((TextView)((ViewGroup)child).getChildAt(0)).setTextColor(getResources().getColor(R.color.very_dark_gray));
				}
			    if (((ViewGroup)child).getChildAt(1) instanceof ImageView) {
			    	((ImageView)((ViewGroup)child).getChildAt(1)).setImageResource(R.drawable.nav_news_selected);
			    }
			    
		    }
		}

		setContentView(R.layout.activity_news);
		
		mEmpty = (ProgressBar) findViewById(R.id.progress);
		mContent = findViewById(R.id.newsView);

		mNewsStory = (WebView) findViewById(R.id.newsArticleContent);
		mNewsStory.setWebViewClient(new MusicNewsWebViewClient());
		mNewsStory.setWebChromeClient(new WebChromeClient() {
		      @Override
		      public void onProgressChanged(WebView view, int progress) {
		            // Progress runs from 0 to 100; the bar is hidden once the page reports 100.
		            mEmpty.setProgress(progress);
		             if(progress == 100) {
		            	 mEmpty.setVisibility(View.GONE);
		             }
		         }
		});
		//enable webview to have JavaScript
		mNewsStory.getSettings().setJavaScriptEnabled(true); 

		mShareNewsBtn = (LinearLayout) findViewById(R.id.news_story_share);
		mNewsBackBtn = (LinearLayout) findViewById(R.id.news_story_back);


    // Display the News Article
    mNewsStory.loadUrl(url);
		
		// Share new story
		mShareNewsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		
				final StringBuilder text = new StringBuilder();
				// fromHtml turns the title's entities and markup into text, and appending it to
				// the builder keeps only its characters.
				text.append(Html.fromHtml(title));
				text.append('\n');
				text.append('\n');
				text.append("From ");
				text.append(source);
				text.append(" via Song Lyrics FREE: ");
				text.append(App.url);
				text.append('\n');
				text.append('\n');
				text.append(date);
				text.append('\n');
				text.append('\n');
				// The snippet's tags were already stripped, so fromHtml here mainly decodes
				// entities such as &amp;.
				text.append(Html.fromHtml(snippet));
				text.append('\n');
				text.append('\n');
				text.append("Read more: ");
				text.append(url);

				Intent intent = new Intent(NewsActivity.this, ShareActivity.class);
				intent.putExtra("message", text.toString());
				startActivity(intent);

			}
		});
		
		// go back
		mNewsBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
    // The theme is applied to the whole window's root view, not just the news content view.
    final View rootView = this.mContent.getRootView();
    AppTheme.apply(rootView);
		App.showAd = true;
	}

  private class MusicNewsWebViewClient extends WebViewClient {
  	@Override 
  	public void onPageStarted(WebView view, String url, Bitmap favicon){
  		super.onPageStarted(view, url, favicon);
  	}
  	
  	@Override
  	public boolean shouldOverrideUrlLoading(WebView view, String url)
  	{
  	    // Returning false keeps link navigation inside this WebView instead of handing the URL to
  	    // another app.
  	    return false;
  	}
  	
  	@Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
  }
}
