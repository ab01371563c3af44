/*
 * Shows a song's embedded video above its lyrics and album details, and can hand the video off to
 * the standalone YouTube player. onCreate builds a custom action bar whose buttons open the list
 * and search screens, reads the album, track and video-id extras, then calls doPostExecute; that
 * fills the views once, guarded by lock, and starts player initialization, after which
 * onInitializationSuccess loads and plays the chosen video. The full-screen button goes through
 * startLyricsVideo, which sets videoLock, swaps content for the loading view and launches the
 * standalone player; onResume clears the lock and shows the content again. In landscape the view
 * fields stay unset and every portrait-only step is skipped.
 */
package com.evnoza.lyrics.youtube;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.activities.AlbumListActivity;
import com.evnoza.lyrics.activities.ArtistListActivity;
import com.evnoza.lyrics.activities.LyricsActivity;
import com.evnoza.lyrics.activities.NewsListActivity;
import com.evnoza.lyrics.activities.SearchActivity;
import com.evnoza.lyrics.activities.TrackListActivity;
import com.evnoza.lyrics.utilities.ImageDownloaderNoClean;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The base class receives the initialization callbacks, since this activity passes itself to
 * YouTubePlayerView.initialize.
 */
public class YouTubeVideoPlayerActivity extends YouTubeFailureRecoveryActivity {

	TextView headerArtist;
	TextView headerSong;

	Configuration config;

	TextView lyricsText;
	TextView lyricsWriter;
	TextView lyricsCopyright;

	ImageView artistImageSmall;
	TextView artistName;
	TextView artistAlbum;
	TextView artistGenre;
	TextView artistLabel;
	TextView artistDate;

	ImageDownloaderNoClean imageDownloader;
	Bitmap temp;
	Bitmap error;

	private LyricsActivity.SongInfo mSongInfo;
	private LyricsActivity.AlbumInfo mAlbumInfo;

	RelativeLayout loading;
	LinearLayout content;

	private Animation fadeIn;
	private Animation fadeOut;

	Dialog mWaitDialog;

	/**
	 * Set once by setupInitialViews so the views are filled and the player initialized at most
	 * once, even though doPostExecute can run twice in onCreate and again from onActivityResult.
	 */
	Boolean lock = false;

	Dialog mRateDialog;

	//New Youtube
	YouTubePlayerView youTubeView;
	/**
	 * Default id, played only when neither the "video" extra nor a request-1337 result supplies a
	 * non-null replacement.
	 */
	String video = "wKJ9KzGQq0w";

	String videoId;

	/**
	 * True while a standalone-player launch is pending; it blocks repeated launches and the
	 * restored-player branch of onInitializationSuccess, and onResume clears it.
	 */
	boolean videoLock = false;

	/**
	 * Null until initialization succeeds; startLyricsVideo reads its current time so the
	 * standalone player resumes where playback stopped.
	 */
	YouTubePlayer youTubePlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.Config.isFlurryEnabled()) {
        	FlurryAgent.onPageView();
        }

        App.showAd = true;

        mSherlock.setContentView(R.layout.activity_youtubeplayer);

        youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);

        config = getResources().getConfiguration();

	    final ActionBar ab = mSherlock.getActionBar();

	    // Inflating with the action bar's themed context makes the custom navigation pick up the
	    // action bar's styling.
	    LayoutInflater inflater = LayoutInflater.from(ab.getThemedContext());
	    LinearLayout customNav = (LinearLayout)inflater.inflate(R.layout.action_bar, null, false);
	    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    customNav.setLayoutParams(lp);

	    // Passing only DISPLAY_SHOW_CUSTOM clears every other display flag, so the custom view
	    // replaces the title and home areas.
	    ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    
	    // remove the following 3 lines to show the icon for home
	    ab.setHomeButtonEnabled(false);
	    ab.setDisplayShowHomeEnabled(false);
	    ab.setDisplayShowTitleEnabled(false);
	    
	    ab.setCustomView(customNav);

	    // Only direct children are checked; each recognised id opens its screen with
	    // FLAG_ACTIVITY_CLEAR_TOP, so an existing instance in the back stack is brought forward
	    // and the activities above it finish. Children with other ids get no listener.
	    final int count = customNav.getChildCount();
	    for (int i = 0; i < count; i++) {
	    	final View child = customNav.getChildAt(i);

	    	if (child.getId() == R.id.artists) {

	    		child.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				Intent i = new Intent(YouTubeVideoPlayerActivity.this, ArtistListActivity.class);
	    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(i);
	    			}

	    		});

	    	} else if (child.getId() == R.id.albums) {

	    		child.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				Intent i = new Intent(YouTubeVideoPlayerActivity.this, AlbumListActivity.class);
	    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(i);
	    			}

	    		});

	    	} else if (child.getId() == R.id.tracks) {

	    		child.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				Intent i = new Intent(YouTubeVideoPlayerActivity.this, TrackListActivity.class);
	    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(i);
	    			}

	    		});

	    	} else if (child.getId() == R.id.news) {

	    		child.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				Intent i = new Intent(YouTubeVideoPlayerActivity.this, NewsListActivity.class);
	    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(i);
	    			}

	    		});

	    	}  else if (child.getId() == R.id.search) {

	    		child.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				Intent i = new Intent(YouTubeVideoPlayerActivity.this, SearchActivity.class);
	    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(i);
	    			}

	    		});
	    	}
	    }

	    //Images
	    temp = BitmapFactory.decodeResource(getResources(), R.drawable.temp_image);
	    error = BitmapFactory.decodeResource(getResources(), R.drawable.error_image);
	    // The first bitmap is shown while an album image downloads and the second if the download
	    // fails; both use the app-wide image cache.
	    imageDownloader = new ImageDownloaderNoClean(App.imageCache, temp, error);

	    // Don't show keyboard
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	    //Initialize views if portrait
	    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

	    	// These lookups run only in portrait, so in landscape the fields stay null and each
	    	// later use sits behind the same orientation check.
	    	loading = (RelativeLayout) findViewById(R.id.loading);
	    	content = (LinearLayout) findViewById(R.id.contentVideo);

	    	//Load animations
	    	fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
	    	fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

	    	headerArtist = (TextView) findViewById(R.id.youtubeHeaderArtist);
	    	headerSong = (TextView) findViewById(R.id.youtubeHeaderSong);

	    	lyricsText = (TextView) findViewById(R.id.lyricText);
	    	lyricsWriter = (TextView) findViewById(R.id.lyricWriter);
	    	lyricsCopyright = (TextView) findViewById(R.id.lyricCopyright);

	    	artistImageSmall = (ImageView) findViewById(R.id.lyricsAlbumSmall);
	    	artistName = (TextView) findViewById(R.id.artistName);
	    	artistAlbum = (TextView) findViewById(R.id.albumName);
	    	artistGenre = (TextView) findViewById(R.id.albumGenre);
	    	artistLabel = (TextView) findViewById(R.id.albumLabel);
	    	artistDate = (TextView) findViewById(R.id.albumDate);
	    }

	    //Load our bundle
	    Intent intent = getIntent();
	    Bundle bundle = intent.getExtras();

	    if (bundle != null) {
	    	//Load data in based on what type of layout we have
        	if (bundle.containsKey("albuminfo")) {
        		mAlbumInfo = (LyricsActivity.AlbumInfo) bundle.getSerializable("albuminfo");
        	}

        	if (bundle.containsKey("trackinfo")) {
        		mSongInfo = (LyricsActivity.SongInfo) bundle.getSerializable("trackinfo");
        	}

        	if (bundle.containsKey("video")) {

        		// When this is null the default video stays in place and the full-screen button
        		// keeps no tag.
        		videoId = bundle.getString("video");

        		if (videoId != null) {
        			video = videoId;

        			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
        				// The tag carries the id to videoOnClickListener, which ignores any
        				// non-String tag.
        				findViewById(R.id.btnFullScreen).setTag(videoId);
        				findViewById(R.id.btnFullScreen).setOnClickListener(videoOnClickListener);
        			}
        		}

        		// Runs whenever the "video" key is present, even if its value was null.
        		doPostExecute();
        	}

        	 //Check if we got all our data if for some reason our video hasn't already been initialized
	    	if (mAlbumInfo != null && mSongInfo != null){
	    		 doPostExecute();
	    	}
	    }

	    if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
	    	mWaitDialog = new Dialog(this);
	        mWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        mWaitDialog.setContentView(R.layout.fave_dlg);
	    }

	    // Skipped when recreated from saved state, such as after rotation, so one viewing logs one
	    // event.
	    if (savedInstanceState == null) {
	    	log();
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		// An OK result may replace the video id; any other result closes this screen.
		case 1337:

			if (resultCode == RESULT_OK) {

				String tmp = intent.getStringExtra("video");

				if (tmp != null) {
					video = tmp;
				}

	        	doPostExecute();

			} else {
				finish();
			}
			break;
		}
	}

	/**
	 * Fills the views, then fades out the loading layout and fades in the content in portrait.
	 */
	public void doPostExecute() {
		setupInitialViews();

		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //Hide loading and show content
            loading.setAnimation(fadeOut);
            loading.setVisibility(View.INVISIBLE);
            content.setAnimation(fadeIn);
            content.setVisibility(View.VISIBLE);
        }
	}

	private void setupInitialViews() {
		if (lock == false) {
			// Set before the orientation check, so a landscape call also uses up the single run.
			lock = true;

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				//Set header name
				headerArtist.setText(mAlbumInfo.artist_name.toUpperCase(Locale.US));
				headerSong.setText(mSongInfo.title.toUpperCase(Locale.US));

				if (mSongInfo.error.compareToIgnoreCase("1") != 0) {
					lyricsText.setText(mSongInfo.lyrics);
					lyricsWriter.setText(mSongInfo.writer);
					lyricsCopyright.setText(mSongInfo.copyright);
				} else {
					if (mSongInfo.lyrics != null) {
						lyricsText.setText(Html.fromHtml(mSongInfo.lyrics));
					} else {
						lyricsText.setText("No Lyrics Found");
					}
				}

				artistName.setText(mAlbumInfo.artist_name);
		    	artistAlbum.setText(mAlbumInfo.album_title);
		    	artistGenre.setText(mAlbumInfo.main_genre);
		    	artistLabel.setText(mAlbumInfo.label);
		    	artistDate.setText(mAlbumInfo.release_date);

	    		if (mAlbumInfo.imagePath == null)
	    			artistImageSmall.setImageResource(R.drawable.album_blank);
	    		else
	    			imageDownloader.download(mAlbumInfo.imagePath, artistImageSmall);

				// Starts asynchronous setup of the embedded player; the result arrives in
				// onInitializationSuccess on this activity.
				youTubeView.initialize("YOUR_YOUTUBE_API_KEY", this);
			}
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
            YouTubePlayer player, boolean wasRestored) {

		// A fresh player is stored, has its own full-screen button hidden so full-screen goes
		// through btnFullScreen, and starts the current video. A restored player is only stored
		// when no standalone launch is pending.
		if (!wasRestored && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// loadVideo() will auto play video
			// Use cueVideo() method, if you don't want to play it automatically
			youTubePlayer = player;

			// Hook up listeners.
			player.setShowFullscreenButton(false);

            // Every state callback is empty, so player events currently cause no action here.
            player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
				@Override
				public void onVideoStarted() {
				}
				@Override
				public void onVideoEnded() {
				}
				@Override
				public void onLoading() {
				}
				@Override
				public void onLoaded(String loadedVideoId) {
				}
				@Override
				public void onError(YouTubePlayer.ErrorReason reason) {
				}
				@Override
				public void onAdStarted() {
				}
			});

		    // loadVideo starts playback by itself; play follows it.
		    player.loadVideo(video);
		    player.play();
		} else if (player != null && config.orientation == Configuration.ORIENTATION_PORTRAIT && !videoLock) {
			youTubePlayer = player;

			player.setShowFullscreenButton(false);
		}
    }

	/**
	 * Reverses the swap done in doPostExecute and onResume, showing the loading layout while the
	 * standalone player is in front.
	 */
	public void hideAll() {
		content.setAnimation(fadeOut);
		content.setVisibility(View.INVISIBLE);
		loading.setAnimation(fadeIn);
		loading.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStart() {
	    super.onStart();

	    // The analytics session runs from onStart to onStop and only when analytics is enabled in
	    // the app config.
	    if (App.Config.isFlurryEnabled()) {
	    	FlurryAgent.onStartSession(this, getString(R.string.flurry_analytics_id));
	    }
	}

	@Override
	public void onStop() {
	    super.onStop();

	    if (App.Config.isFlurryEnabled()) {
	    	FlurryAgent.onEndSession(this);
	    }
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Clearing the lock on return lets the full-screen button launch the standalone player
	    // again.
	    videoLock = false;

	    // Undoes hideAll after returning from the standalone player.
	    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //Hide loading and show content
            loading.setAnimation(fadeOut);
            loading.setVisibility(View.INVISIBLE);
            content.setAnimation(fadeIn);
            content.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onPause() {
	    super.onPause();
	}

	View.OnClickListener videoOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Object obj = v.getTag();

			if (obj instanceof String) {
				String videoId = (String) obj;

				startLyricsVideo(videoId);
			}
		}

	};

	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
	    // Looks up the same view held in youTubeView and hands it to the base class as the player
	    // provider.
	    return (YouTubePlayerView) findViewById(R.id.youtube_view);
	}

	/**
	 * Reads ids and names from both info objects, so both must be set when this runs; the event is
	 * sent only when analytics is enabled.
	 */
	public void log() {
		Map<String, String> valuesNeeded = new HashMap<String, String>();

		valuesNeeded.put("artistId", mAlbumInfo.artist_id);
		valuesNeeded.put("artistName", mAlbumInfo.artist_name);
		valuesNeeded.put("trackId", mSongInfo.trackID);
		valuesNeeded.put("trackTitle", mSongInfo.title);

		if (App.Config.isFlurryEnabled()) {
			FlurryAgent.logEvent("Viewed Video", valuesNeeded);
		}
	}

	/**
	 * With an embedded player at 42000 ms, the standalone player starts at 42000 ms; with no
	 * player yet it starts at 0. The last two arguments request autoplay and no lightbox mode.
	 * Calls while videoLock is set do nothing.
	 */
	public void startLyricsVideo(String videoId) {

		if (!videoLock) {
			videoLock = true;

			//Hide layouts
			hideAll();

			//Manage current youtube player
			Intent intent = null;

			if (youTubePlayer != null) {
				//Create a youtube player from their youtube app
				intent = YouTubeStandalonePlayer.createVideoIntent(YouTubeVideoPlayerActivity.this, "YOUR_YOUTUBE_API_KEY", videoId, youTubePlayer.getCurrentTimeMillis(), true, false);
			} else {
				//Create a youtube player from their youtube app
				intent = YouTubeStandalonePlayer.createVideoIntent(YouTubeVideoPlayerActivity.this, "YOUR_YOUTUBE_API_KEY", videoId, 0, true, false);
			}
			// FLAG_ACTIVITY_NO_HISTORY keeps the standalone player out of the back stack once the
			// user leaves it, so Back returns here and triggers onResume.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}
}
