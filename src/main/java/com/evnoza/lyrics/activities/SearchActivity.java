/*
 * Lets the user search by artist, song or album, each with its own text field, go button and voice
 * button. A go button stores a search type (0 artist, 1 song, 2 album) and the trimmed field text,
 * then startSearch opens SearchResultsActivity with both as extras. A voice button stores a
 * request code (1010, 1011 or 1012) in mCode and starts speech recognition. onActivityResult uses
 * that code to put the first recognized phrase into the matching field.
 */
package com.evnoza.lyrics.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.evnoza.helpers.AdHelper;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.R;
import com.evnoza.utilities.StringUtils;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity
{
	AdView adView;
	
	/**
	 * Request code for the next voice capture; each voice listener sets it before calling
	 * startVoiceCapture, which passes it to startActivityForResult.
	 */
	int mCode;
	EditText mArtistField;
	EditText mSongField;
	EditText mAlbumField;
	Button mArtistVoice;
	Button mSongVoice;
	Button mAlbumVoice;
	TextView mArtistGo;
	TextView mSongGo;
	TextView mAlbumGo;
	/**
	 * Set together with mSearchType by a go button's listener just before startSearch reads both.
	 */
	String mSearchText;
	int mSearchType;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (App.Config.isFlurryEnabled()) { FlurryAgent.onPageView(); }
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ActionBar bar = getSupportActionBar();
        // Marks the search item of the custom action bar as selected, the same way the news screen
        // marks its own item.
        ViewGroup v = (ViewGroup)bar.getCustomView();
		int count = v.getChildCount();
		for (int i = 0; i < count; i++) 
		{
			View view = v.getChildAt(i);
			if (view.getId() == R.id.search)
			{
				view.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
				if (((ViewGroup)view).getChildAt(0) instanceof TextView)
				{
					((TextView)((ViewGroup)view).getChildAt(0)).setTextColor(getResources().getColor(R.color.very_dark_gray));
				}
				if (((ViewGroup)view).getChildAt(1) instanceof ImageView)
				{
					((ImageView)((ViewGroup)view).getChildAt(1)).setImageResource(R.drawable.nav_search_selected);
				}
			}
		}
		setContentView(R.layout.activity_search);
		adView = (AdView)this.findViewById(R.id.adView);    
		AdHelper.getBannerAd(this, adView);
	    
		mArtistGo = (TextView)findViewById(R.id.artistGoBtn);
		mSongGo = (TextView)findViewById(R.id.songGoBtn);
		mAlbumGo = (TextView)findViewById(R.id.albumGoBtn);
		mArtistField = (EditText)findViewById(R.id.artistSearchText);
		mSongField = (EditText)findViewById(R.id.songSearchText);
		mAlbumField = (EditText)findViewById(R.id.albumSearchText);
		mArtistVoice = (Button)findViewById(R.id.artistVoiceButton);
		mSongVoice = (Button)findViewById(R.id.songVoiceButton);
		mAlbumVoice = (Button)findViewById(R.id.albumVoiceButton);
		
		mArtistGo.setOnClickListener(artistGoOnClickListener);
		mSongGo.setOnClickListener(songGoOnClickListener);
		mAlbumGo.setOnClickListener(albumGoOnClickListener);
		mArtistVoice.setOnClickListener(artistVoiceOnClickListener);
		mSongVoice.setOnClickListener(songVoiceOnClickListener);
		mAlbumVoice.setOnClickListener(albumVoiceOnClickListener);
		
		
	}
	
	private View.OnClickListener artistGoOnClickListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			// Type 0 is artist, 1 is song and 2 is album, as set by the three go listeners.
			mSearchType = 0;
			mSearchText = mArtistField.getText().toString().trim();
			startSearch();
		}
	};
	
	private View.OnClickListener songGoOnClickListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			mSearchType = 1;
			mSearchText = mSongField.getText().toString().trim();
			startSearch();
		}
	};
	
	private View.OnClickListener albumGoOnClickListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			mSearchType = 2;
			mSearchText = mAlbumField.getText().toString().trim();
			startSearch();
		}
	};
	
	private View.OnClickListener artistVoiceOnClickListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			mCode = 1010;
			startVoiceCapture();
		}
	};
	
	private View.OnClickListener songVoiceOnClickListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			mCode = 1011;
			startVoiceCapture();
		}
	};
	
	private View.OnClickListener albumVoiceOnClickListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			mCode = 1012;
			startVoiceCapture();
		}
	};
	
	public void startSearch()
	{
		// The listeners trim the text before this check, so a field holding only spaces arrives
		// here as an empty string.
		if (StringUtils.isNullOrEmpty(mSearchText))
		{
			Toast.makeText(this, "You must enter a search word or phrase", Toast.LENGTH_SHORT).show();
		}
		else
		{
        	Intent intent = new Intent(this, SearchResultsActivity.class);
        	// The extras named searchtype and searchstring carry the chosen type and text to the
        	// results screen.
        	intent.putExtra("searchtype", mSearchType);
        	intent.putExtra("searchstring", mSearchText);
        	startActivity(intent);
		}
	}
	
	public void startVoiceCapture()
	{	
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Recognition uses free-form speech with the language fixed to US English.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
		
		try {
			startActivityForResult(intent, mCode);
		} catch (ActivityNotFoundException a) {
			Toast t = Toast.makeText(getApplicationContext(),
					"Your device doesn't support Speech to Text",
					Toast.LENGTH_SHORT);
			t.show();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request code picks the field: 1010 artist, 1011 song, 1012 album; any other code is
		// ignored.
		switch (requestCode) {
		case 1010:
			if (resultCode == RESULT_OK && data != null) {

				ArrayList<String> text = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Only the first recognized phrase is used; a missing or empty result list leaves
				// the field unchanged.
				if (text != null && !text.isEmpty()) {
					mArtistField.setText("");
					mArtistField.setText(text.get(0));
				}
			}
			break;
		case 1011:
			if (resultCode == RESULT_OK && data != null) {

				ArrayList<String> text = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (text != null && !text.isEmpty()) {
					mSongField.setText("");
					mSongField.setText(text.get(0));
				}
			}
			break;
		case 1012:
			if (resultCode == RESULT_OK && data != null) {

				ArrayList<String> text = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (text != null && !text.isEmpty()) {
					mAlbumField.setText("");
					mAlbumField.setText(text.get(0));
				}
			}
			break;
		}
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

	@Override
	public void onDestroy()
	{
		// The ad is destroyed before super.onDestroy runs.
		adView.destroy();
		super.onDestroy();
	}

}
