/*
 * Shows one artist's biography. onCreate reads the "artistid" extra and, when it is present,
 * getInfo asks LyricsApiIntentService for the bio and shows a wait dialog; without it the error
 * page is shown. The service answers through a ResultReceiver whose callback parses the JSON into
 * the shared mBioInfo, then setupInitialViews fills the views on the UI thread, dismisses the
 * dialog and logs the view. Any failed or malformed response dismisses the dialog, shows the error
 * page and finishes the activity.
 */
package com.evnoza.lyrics.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.services.LyricsApiIntentService;
import com.evnoza.lyrics.utilities.ImageDownloader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BioActivity extends BaseActivity {

	
	String				artistID;
	/**
	 * Set only by the service callback; setupInitialViews and log read it, so they must run after
	 * it is filled.
	 */
	BioInfo				mBioInfo;
	TextView			artistName;
	TextView			artistDate;
	TextView			artistGenre;
	ImageView			artistImage;
	TextView			artistBio;
	
	ImageDownloader		imageDownloader;
	Dialog              mWaitDialog;

  Bitmap        temp;
  Bitmap        error;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// log page view
		if (App.Config.isFlurryEnabled()) {
		  FlurryAgent.onPageView();
		}
		setContentView(R.layout.activity_bio);
    
    this.temp = BitmapFactory.decodeResource(getResources(), R.drawable.temp_image);
    this.error = BitmapFactory.decodeResource(getResources(), R.drawable.error_image);
    // The downloader gets the placeholder and error bitmaps decoded just above, so both must be
    // decoded first.
    this.imageDownloader = new ImageDownloader(App.imageCache, this.temp, this.error);
		this.artistName = (TextView) findViewById(R.id.bioHeader);
		this.artistDate = (TextView) findViewById(R.id.artistDate);
		this.artistGenre = (TextView) findViewById(R.id.artistGenre);
		this.artistImage = (ImageView) findViewById(R.id.artistAlbumLarge);
		this.artistBio = (TextView) findViewById(R.id.artistBio);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no extras or no "artistid" key, artistID stays null and the error page is shown
		// instead of a request.
		if (extras != null && extras.containsKey("artistid")) {
			this.artistID = (String) extras.get("artistid");
		}
		
		if (this.artistID != null) {
			getInfo();
		} else {
			showErrorPage();
		}
		// The wait dialog is shown only when a request is made. setupInitialViews or an error
		// dismisses it.
		this.mWaitDialog = new Dialog(this);
		this.mWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mWaitDialog.setContentView(R.layout.wait_dlg);
		if (this.artistID != null) {
			this.mWaitDialog.show();
		}
	}

	public void getInfo() {
	  
	  final Intent intent = new Intent(this, LyricsApiIntentService.class);
	  intent.setAction(LyricsApiIntentService.ACTION_GET_ARTIST_BIO);
	  
	  intent.putExtra("artistID", this.artistID);
	  // A ResultReceiver built with a null handler runs onReceiveResult on whichever thread sends
	  // the result, which is why setupInitialViews posts its view work to the UI thread.
	  intent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData) {
	      try {
	        // 1 is the success code. Any other code, or JSON without "info", shows the error page
	        // and closes the activity.
	        if (LyricsApiIntentService.SUCCESS == resultCode) {
	          final JSONObject object = new JSONObject(resultData.getString("response"));
	          if (object.has("info")) {
	            final JSONArray array = object.getJSONArray("info");
	            // An empty "info" array makes getJSONObject(0) throw a JSONException, which takes
	            // the same error path as a missing "info" key.
	            final JSONObject artist = array.getJSONObject(0);
	            mBioInfo = new BioInfo();
	            
	            // When "image_id_uri" is absent, imagePath stays null and setupInitialViews shows
	            // the blank album image.
	            final String itemImage = artist.optString("image_id_uri", null);
	            if (itemImage != null) {
	              mBioInfo.imagePath = itemImage;
	            }
	            
	            // Each getString throws if its key is missing, so one absent field fails the whole
	            // response rather than showing partial data.
	            mBioInfo.artistID = artist.getString("artist_id");
	            mBioInfo.artistName = artist.getString("artist_name");
	            mBioInfo.artistDate = artist.getString("decade");
	            mBioInfo.artistGenre = artist.getString("genre");
	            mBioInfo.artistBio = artist.getString("rovi_bio");
	          } else {
	            throw new JSONException("no info");
	          }
	          
	          setupInitialViews();
	          
	        } else {
	          mWaitDialog.dismiss();
	          showErrorPage();
	          finish();
	        }
	      } catch (JSONException ex) {
	        ex.printStackTrace();
	        mWaitDialog.dismiss();
	        showErrorPage();
	        finish();
	      }
	    }
	  });
	  // startService returns at once; the result arrives later through the receiver above.
	  this.startService(intent);
	}
	
	
	/**
	 * Only redraws the views from mBioInfo; the result argument is not read, and mBioInfo must
	 * already be filled.
	 */
	public void doPostExecute(String result){
	  setupInitialViews();
	}

	class BioInfo {

		public String	artistID;	// rovi artist id
		public String	artistName;	// rovi artist name
		public String	artistDate;
		public String artistGenre;
		public String	artistAge;
		public String	artistBio;
		public String imagePath;

	}
	
	private void setupInitialViews() {
	  Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
          artistName.setText(mBioInfo.artistName);
          artistDate.setText(mBioInfo.artistDate);
          artistGenre.setText(mBioInfo.artistGenre);
          artistBio.setText(mBioInfo.artistBio);
          
          if (mBioInfo.imagePath == null) {
            artistImage.setImageResource(R.drawable.album_blank);
          } else {
            imageDownloader.download(mBioInfo.imagePath, artistImage);
          }
          
    	  artistName.setVisibility(View.VISIBLE);
    	  mWaitDialog.dismiss();
    	  // Runs last, after mBioInfo is known to be filled, because it reads the artist id and
    	  // name from it.
    	  log();
       }
    };
    this.runOnUiThread(mRunnable);
  }

  public void log() {
    if (App.Config.isFlurryEnabled()) {
      final Map<String, String> params = new HashMap<String, String>();
      params.put("artistId", mBioInfo.artistID);
      params.put("artistName", mBioInfo.artistName);
      FlurryAgent.logEvent("Viewed Artist Bio", params);
    }
  }

}
