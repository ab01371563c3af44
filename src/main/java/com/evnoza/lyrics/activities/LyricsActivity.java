/*
 * Shows one track's lyrics, its album details and a tab of related videos, and lets the user
 * favourite, rate and request lyrics for it. onCreate reads the album and track ids from the
 * intent and sends a request to LyricsApiIntentService. That request's ResultReceiver callback
 * parses the reply into the shared mAlbumInfo and mSongInfo. getYouTube then searches a video feed
 * in an AsyncTask, and setupInitialViews fills the views from all three results. The favourite,
 * rate, lyrics-request and traffic actions each send their own intent to the same service and
 * handle the reply in their own callback, posting any view work to the UI thread.
 */
package com.evnoza.lyrics.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.android.youtube.player.YouTubeThumbnailView.OnInitializedListener;
import com.evnoza.helpers.AdHelper;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.services.LyricsApiIntentService;
import com.evnoza.lyrics.utilities.ImageDownloader;
import com.evnoza.lyrics.youtube.YouTubeVideoPickerActivity;
import com.evnoza.lyrics.youtube.YouTubeVideoPlayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LyricsActivity extends BaseActivity {
	
	// Lyrics and YouTube API variables
	private String trackID;
	private String albumID;
	/**
	 * Filled by the getLyricData callback and read by every later step, then passed whole as an
	 * extra to the video picker and player activities.
	 */
	private AlbumInfo mAlbumInfo;
	private SongInfo mSongInfo;
	
	/**
	 * Becomes true only after a lyrics request succeeds; later taps on the request button then
	 * just show the thanks dialog again without sending anything.
	 */
	boolean requested = false;
	
	/**
	 * Raised once per video kept by getYouTube's background task; it supplies both the count in
	 * the first tab's label and the number of rows setupInitialViews builds.
	 */
	int resultsFound = 0;
	
	// Display elements
	TextView lyricsSong, lyricsText, lyricsWriter, lyricsCopyright;
	ImageView artistImageLarge, artistImageSmall;
	TextView artistName, artistAlbum, artistGenre, artistLabel, artistDate;
	ImageView favImage;
	TextView favText;
	TextView header;
	RelativeLayout loading;
	LinearLayout content;
	Animation fadeOut, fadeIn;
	LayoutInflater inflater;
	// Tabhost
	private TabHost tabHost;
	
	// Dynamic labels
	View indicator1;
	
	// Dialogs
	Dialog mWaitDialog;
	Dialog mRateDialog;
	
	// Dialog variables
	RatingBar mRatingBar;
	
	// Temp Image
	Bitmap temp;
	Bitmap error;
	ImageDownloader imageDownloader;
	
	// Saved state
	Bundle savedState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		// Until something else sets a result, the caller receives RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		if (App.Config.isFlurryEnabled()) {
			FlurryAgent.onPageView();
		}
		setContentView(R.layout.activity_lyrics);
		
		App.iAdCount += 1;
		// Worked through, counts 5, 15 and 25 request an interstitial while 10, 20 and 30 do not;
		// the first test is already covered by the second.
		if (App.iAdCount == 5 || ((App.iAdCount % 5) == 0 && (App.iAdCount % 10) != 0))
			AdHelper.getInterstitialAd(this, 5);
		
		// Created empty before the extras are read so the names can be prefilled; the JSON parse
		// only fills artist_name, album_title and title where they are still null.
		mAlbumInfo = new AlbumInfo();
		mSongInfo = new SongInfo();
		
		// Load stand-in and error images first
		temp = BitmapFactory.decodeResource(getResources(), R.drawable.temp_image);
		error = BitmapFactory.decodeResource(getResources(), R.drawable.error_image);
		// Both bitmaps are decoded once and handed to the downloader together with the shared
		// App.imageCache.
		imageDownloader = new ImageDownloader(App.imageCache, temp, error);
		
		favText = (TextView) findViewById(R.id.favText);
		favImage = (ImageView) findViewById(R.id.fav);
		favImage.setOnClickListener(favOnClickListener);
		
		mRatingBar = (RatingBar) findViewById(R.id.lyricRatebar);
		mRatingBar.setOnTouchListener(rateOnTouchListener);
		mRatingBar.setOnClickListener(rateOnClickListener);
		findViewById(R.id.moreVideos).setOnClickListener(vidOnClickListener);
		
		loading = (RelativeLayout) findViewById(R.id.loading);
		content = (LinearLayout) findViewById(R.id.favContent);
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		header = (TextView) findViewById(R.id.lyricsHeader);
		lyricsSong = (TextView) findViewById(R.id.lyricSong);
		lyricsText = (TextView) findViewById(R.id.lyricText);
		lyricsWriter = (TextView) findViewById(R.id.lyricWriter);
		lyricsCopyright = (TextView) findViewById(R.id.lyricCopyright);
		artistImageLarge = (ImageView) findViewById(R.id.lyricsAlbumLarge);
		artistImageSmall = (ImageView) findViewById(R.id.lyricsAlbumSmall);
		artistName = (TextView) findViewById(R.id.artistName);
		artistAlbum = (TextView) findViewById(R.id.albumName);
		artistGenre = (TextView) findViewById(R.id.albumGenre);
		artistLabel = (TextView) findViewById(R.id.albumLabel);
		artistDate = (TextView) findViewById(R.id.albumDate);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey("albumid"))
				albumID = extras.getString("albumid");
			if (extras.containsKey("songName"))
				mSongInfo.title = extras.getString("songName");
			if (extras.containsKey("artistname"))
				mAlbumInfo.artist_name = extras.getString("artistname");
			if (extras.containsKey("trackid"))
				trackID = extras.getString("trackid");
			
			// Both ids are needed; without them no request is made and the loading view stays on
			// screen.
			if (albumID != null && trackID != null) {
				getLyricData(albumID, trackID);
				
				updateTraffic();
			}
		}
		
		mWaitDialog = new Dialog(this);
		mWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mWaitDialog.setContentView(R.layout.fave_dlg);

		// startService only queues the request, so the reply and all view filling happen after
		// onCreate returns, which means indicator1 and the tabs built from here on already exist
		// by then.
		tabHost = (TabHost)findViewById(R.id.tabhost);
		tabHost.setup();
		
        // Build the tab labels
        indicator1 = inflater.inflate(R.layout.tab_indicator_center, null);
        TextView tab1Text = (TextView) indicator1.findViewById(R.id.textView1);
        tab1Text.setText("YOUTUBE");
        
        View indicator2 = inflater.inflate(R.layout.tab_indicator_center, null);
        TextView tab2Text = (TextView) indicator2.findViewById(R.id.textView1);
        tab2Text.setText("Lyrics");
        
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(indicator1).setContent(R.id.tab_videos));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(indicator2).setContent(R.id.tab_lyrics));
		
		final TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setDividerDrawable(null);
		tabWidget.setBackgroundResource(R.drawable.tab_indicator);
	}
	
	/**
	 * getLyricData -- called to retrieve initial JSON data for lyrics initialization
	 */
	public void getLyricData(final String albumId, final String trackID) {
		// Sends ACTION_GET_LYRICS; the reply's "response" string is JSON with an optional "album"
		// section and an optional "lyrics" section.
		Intent intent = new Intent(this, LyricsApiIntentService.class);
		intent.setAction(LyricsApiIntentService.ACTION_GET_LYRICS);
		intent.putExtra("trackID", trackID);
		intent.putExtra("albumID", albumID);
		// With a null Handler, onReceiveResult runs on whichever thread sends the result, so the
		// success path does no view work here and leaves that to getYouTube, which moves to the UI
		// thread.
		intent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
               if (LyricsApiIntentService.SUCCESS == resultCode) {
                	String jsonString = resultData.getString("response");
                	try {
            			JSONObject json = new JSONObject(jsonString);
            			if (json.has("album")) {
            				JSONArray albums = json.getJSONArray("album");
            				// Only the first album is read; an empty array throws JSONException,
            				// which leads to the error page below.
            				JSONObject album = albums.getJSONObject(0);
            				mAlbumInfo.album_id = album.getString("album_id");
            				mAlbumInfo.release_date = album.getString("release_date");
            				// Names that came from the intent extras take priority; the server's
            				// values only fill the gaps.
            				if (mAlbumInfo.artist_name == null)
            					mAlbumInfo.artist_name = album.getString("artist_name");
            				if (mAlbumInfo.album_title == null)
            					mAlbumInfo.album_title = album.getString("album_title");
            				mAlbumInfo.label = album.getString("label");
            				mAlbumInfo.main_genre = album.getString("main_genre");
            				
            				String itemImage = album.getString("image_id_uri");
            				// getString turns a JSON null into the text "null", so a null
            				// image_id_uri is caught by this prefix test and other_image_uri is
            				// used instead.
            				if (itemImage.startsWith("null"))
            					itemImage = album.getString("other_image_uri");
            				if (itemImage != null) {
            					mAlbumInfo.imagePath = itemImage;
            					mAlbumInfo.imageName = mAlbumInfo.album_title;
            				}
            			}
            			
            			if (json.has("lyrics")) {
            				JSONObject songinfo = json.getJSONObject("lyrics");
            				
            				mSongInfo.error = songinfo.getString("error");
            				if (!mSongInfo.error.equalsIgnoreCase("1")) {
            					mSongInfo.trackID = songinfo.getString("trackID");
            					mSongInfo.lyricfindID = songinfo.getString("lyricfindID");
            					
            					if (mSongInfo.title == null)
            						mSongInfo.title = songinfo.getString("title");
            					mSongInfo.artist = songinfo.getString("artist");
            					mSongInfo.rating = songinfo.getInt("rating");
            					mSongInfo.copyright = songinfo.getString("copyright");
            					if (songinfo.has("lyrics"))
            						mSongInfo.lyrics = songinfo.getString("lyrics");
            					mSongInfo.isFav = songinfo.getString("isfav");
            				} else {
            					if (mSongInfo.title == null)
            						mSongInfo.title = songinfo.getString("title");
            					mSongInfo.trackID = songinfo.getString("trackID");
            					mSongInfo.rating = songinfo.getInt("rating");
            					mSongInfo.isFav = songinfo.getString("isfav");
            					if (songinfo.has("lyrics"))
            						mSongInfo.lyrics = songinfo.getString("lyrics");
            				}
            				
            				// The song carries the album image path so it travels to the video
            				// activities inside mSongInfo too.
            				mSongInfo.imagePath = mAlbumInfo.imagePath;
            			}
            			// Load the YouTube videos next
            			getYouTube();
            			
            		} catch (JSONException e) {
            			// Any required key that is missing or has the wrong type, such as a
            			// non-numeric rating, ends up here, as does a failure result code in the
            			// else branch.
            			Log.e("Lyrics :: Lyrics Activity", "JSONExpection: " + e.toString());
            			showErrorPage();
            			finish();
            		}
               } else {
            	   showErrorPage();
    			   finish();
               }
            }
		});
		this.startService(intent);
	}
	
	/**
	 * Posts to the UI thread because it is called from the service callback and an AsyncTask is
	 * meant to be created and executed from the UI thread; the query uses artist_name and title as
	 * they stand at that moment.
	 */
	public void getYouTube() {
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				// Videos are fetched on every start, a recreated activity included, and then
				// setupInitialViews runs.
				if (mAlbumInfo != null && mSongInfo != null) {
					final String artist = mAlbumInfo.artist_name;
					final String song = mSongInfo.title;
					
					new AsyncTask<Void, Void, ArrayList<VideoInfo>>() {
						@Override
						protected ArrayList<VideoInfo> doInBackground(Void... params) {
							
							ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
							String q = null;
							try {
								// Spaces become '+', so artist "A B" and title "C" give
								// "A+B+C+Official"; if encoding failed, q would stay null and the
								// URL would read "q=null".
								q = URLEncoder.encode(artist + " " + song + " Official", "UTF-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							// The base URL can be replaced through the youtube.feed.url system
							// property; the reply is requested as JSON.
							String feedUrl = System.getProperty("youtube.feed.url", "https://gdata.youtube.com/feeds/mobile/videos") + "?q=" + q
									+ "&alt=json";
							
							try {
								URL url = new URL(feedUrl);
								HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
								InputStream in = urlConnection.getInputStream();

								StringBuilder builder = new StringBuilder();
								BufferedReader reader = new BufferedReader(new InputStreamReader(in));
								
								String line;
								// readLine drops the line breaks, which does not matter for JSON
								// text.
								while ((line = reader.readLine()) != null) {
									builder.append(line);
								}
								
								String response = builder.toString();
								reader.close();
								urlConnection.disconnect();
								
								JSONObject feed = new JSONObject(response);
								
								feed = feed.getJSONObject("feed");
								
								if(feed.has("entry")){
									
									JSONArray entries = feed.getJSONArray("entry");
									
									// Takes the id after "videos/" or "v=", so an id text ending
									// in "/videos/abc_1-x" yields "abc_1-x".
									Pattern idPattern = Pattern.compile("(?:videos\\/|v=)([\\w-]+)");
									
									JSONObject entry;								
									
									for(int i = 0, j = entries.length(); i < j; ++i){
										// The test below keeps an entry unless its
										// app$control.yt$state.reasonCode is "limitedSyndication";
										// such a restricted entry is still kept when its first
										// author name contains the marker text checked last. A
										// restricted entry without an author array throws, and
										// that ends the whole loop through the catch below.
										entry = entries.getJSONObject(i);
										
										//don't add the video if there are restrictions
										if(!entry.has("app$control") || 
											!entry.getJSONObject("app$control").has("yt$state") ||
											!entry.getJSONObject("app$control").getJSONObject("yt$state").has("reasonCode") ||
											!entry.getJSONObject("app$control").getJSONObject("yt$state").getString("reasonCode").equals("limitedSyndication") ||
											entry.getJSONArray("author").getJSONObject(0).getJSONObject("name").getString("$t").contains("VEVO")){
											
										
											VideoInfo video = new VideoInfo();
											
											JSONObject id = entry.getJSONObject("id");
											
											 Matcher matcher = idPattern.matcher(id.getString("$t"));
											 
											 // Without a match, videoId stays null, so the row's
											 // tag is not a String and tapping it does nothing.
											 if(matcher.find())
												 video.videoId = matcher.group(1);
											
											 video.videoTitle = entry.getJSONObject("title").getString("$t");
											 video.videoContent = entry.getJSONObject("content").getString("$t");
											
											 videos.add(video);
											
											resultsFound += 1;
										}
									}
								}
							} catch(UnsupportedEncodingException e){
								
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
								
							return videos;
						}
						
						@Override
		                protected void onPostExecute(ArrayList<VideoInfo> result) {
							// onPostExecute runs on the UI thread, after the background work and
							// its resultsFound updates are complete.
							setupInitialViews(result);
						}
					}.execute();
				}
			}
		};
		this.runOnUiThread(mRunnable);
	}
	
	/* This function sets up the initial lyrics display */
	private void setupInitialViews(final ArrayList<VideoInfo> videos) {
		// Needs artist_name to be non-null; it comes from the "artistname" extra or the album
		// JSON. mSongInfo.error and mSongInfo.isFav come from the "lyrics" section parsed in
		// getLyricData; without it they stay "1" and "0" (no lyrics, not a favourite).
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				// The loading panel fades out and the content panel fades in.
				loading.setAnimation(fadeOut);
				loading.setVisibility(View.INVISIBLE);
				content.setAnimation(fadeIn);
				content.setVisibility(View.VISIBLE);
				
				log();
				
				// Locale.US keeps the upper-casing the same whatever the device locale is.
				header.setText(mAlbumInfo.artist_name.toUpperCase(Locale.US));
				
				TextView tab1Text = ((TextView) indicator1.findViewById(R.id.textView1));
				// For example, three kept videos give the label "YOUTUBE (3)".
				tab1Text.setText("YOUTUBE (" + resultsFound  + ")");
				
				 View.OnClickListener videoOnClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Object tag = v.getTag();
							
							// Only rows tagged with a String id start playback; the id is set on
							// each row below.
							if(tag instanceof String) {	
								startVideo((String)tag);
							}
						}
					};
				
				LinearLayout musicVideos = (LinearLayout) findViewById(R.id.list);
				
				// The bound is resultsFound rather than videos.size(); each index reads the
				// matching entry of the list built by getYouTube.
				for(int i = 0; i < resultsFound; ++i) {

					VideoInfo video = videos.get(i);
					
					// Inflating with the parent but without attaching gives the row proper layout
					// params; addView at the end of the loop attaches it.
					View convertView = inflater.inflate(R.layout.video_item, musicVideos, false);
					
					YouTubeThumbnailView thumbnail = 
							(YouTubeThumbnailView) convertView.findViewById(R.id.thumbnail);
					
					// Initialization is asynchronous; on success the loader is kept as the
					// thumbnail view's tag and asked for this video's image, and on failure the
					// thumbnail is left empty.
					thumbnail.initialize(
							"YOUR_YOUTUBE_API_KEY",
							new OnInitializedListener() {
								@Override
								public void onInitializationSuccess(
										YouTubeThumbnailView view,
										YouTubeThumbnailLoader loader) {
									
									view.setTag(loader);
									
									loader.setVideo(video.videoId);
								}
								
								@Override
								public void onInitializationFailure(
										YouTubeThumbnailView arg0,
										YouTubeInitializationResult arg1) {
									
								}
							});
					
					((TextView) convertView.findViewById(R.id.text1)).setText(video.videoTitle);
					((TextView) convertView.findViewById(R.id.text2)).setText(video.videoContent);
					
					// The row's tag holds the video id that videoOnClickListener passes to
					// startVideo.
					convertView.setTag(video.videoId);
					
					convertView.setOnClickListener(videoOnClickListener);
					
					musicVideos.addView(convertView);
				}
				
				// Check if there was an error grabbing the lyric data
				if (mSongInfo.error.compareToIgnoreCase("1") != 0) {
					// Setup lyric text portion
					lyricsSong.setText(mSongInfo.title);
					// In this branch, stored lyrics only count when they are not the placeholder
					// text and are longer than 15 characters after trimming; a 10-character string
					// therefore shows "No Lyrics Found" and the request button.
					if (mSongInfo.lyrics != null && !mSongInfo.lyrics.equals("No Lyric Found") && mSongInfo.lyrics.trim().length() > 15)
						lyricsText.setText(mSongInfo.lyrics);
					else {
						lyricsText.setText("No Lyrics Found");
						findViewById(R.id.requestLyrics).setOnClickListener(requestLyricsOnClickListener);
						findViewById(R.id.requestLyrics).setVisibility(View.VISIBLE);
					}
					lyricsWriter.setText(mSongInfo.writer);
					lyricsCopyright.setText(mSongInfo.copyright);
					
					// Check if user has track favorited
					if (mSongInfo.isFav.compareToIgnoreCase("0") != 0) {
						favImage.setImageResource(R.drawable.fav);
						favText.setText(R.string.isFav);
					} else {
						favImage.setImageResource(R.drawable.fav_n);
						favText.setText(R.string.notFav);
					}
				} else {
					lyricsSong.setText(mSongInfo.title);
					// When error is "1", any non-null lyrics are rendered as HTML, with no length
					// or placeholder test.
					if (mSongInfo.lyrics != null)
						lyricsText.setText(Html.fromHtml(mSongInfo.lyrics));
					else {
						lyricsText.setText("No Lyrics Found");
						findViewById(R.id.requestLyrics).setOnClickListener(requestLyricsOnClickListener);
						findViewById(R.id.requestLyrics).setVisibility(View.VISIBLE);
					}
					// Check if user has track favorited
					if (mSongInfo.isFav.compareToIgnoreCase("0") != 0) {
						favImage.setImageResource(R.drawable.fav);
						favText.setText(R.string.isFav);
					} else {
						favImage.setImageResource(R.drawable.fav_n);
						favText.setText(R.string.notFav);
					}
				}
				// The int rating from the lyrics section, 0 if there was none, sets the main bar.
				mRatingBar.setRating(mSongInfo.rating);
				artistName.setText(mAlbumInfo.artist_name);
				artistAlbum.setText(mAlbumInfo.album_title);
				artistGenre.setText(mAlbumInfo.main_genre);
				artistLabel.setText(mAlbumInfo.label);
				artistDate.setText(mAlbumInfo.release_date);

				// Set image
				if (mAlbumInfo.imagePath == null) {
					// A null path means the album section was absent, so a blank cover is shown in
					// both places.
					artistImageLarge.setImageResource(R.drawable.album_blank);
					artistImageSmall.setImageResource(R.drawable.album_blank);
				} else {
					imageDownloader.download(mAlbumInfo.imagePath, artistImageLarge);
					imageDownloader.download(mAlbumInfo.imagePath, artistImageSmall);
				}
				
				// lyricfindID is set only by the full branch of the parse; otherwise non-null
				// lyrics get the cms label with an empty url, and with no lyrics at all both
				// labels are cleared.
				if (mSongInfo.lyricfindID != null) {
					((TextView) findViewById(R.id.lyricSourceName)).setText(R.string.lyricfind_text);
					((TextView) findViewById(R.id.lyricSourceUrl)).setText(R.string.lyricfind_url);
				} else if (mSongInfo.lyrics != null) {
					((TextView) findViewById(R.id.lyricSourceName)).setText(R.string.cms_text);
					((TextView) findViewById(R.id.lyricSourceUrl)).setText("");
				} else {
					((TextView) findViewById(R.id.lyricSourceName)).setText(null);
					((TextView) findViewById(R.id.lyricSourceUrl)).setText(null);
				}
			}
		};
		this.runOnUiThread(mRunnable);
	}

	private OnClickListener favOnClickListener = new OnClickListener() {
		public void onClick(View self) {
			// isFav holds "0" or the favourite id stored by addFavorite's callback; only a
			// numeric, non-zero value takes the removal branch, for example "42" leads to
			// delFavorite(42).
			if (isInt(mSongInfo.isFav) && mSongInfo.isFav.compareToIgnoreCase("0") != 0) {
				// Song is already favorited, so we will try to unfavorite
				// the song, but will signal UI as unfavorited regardless
				// of webservice results.
				delFavorite(Integer.decode(mSongInfo.isFav));
				favImage.setImageResource(R.drawable.fav_n);
				favText.setText(R.string.notFav);

				// Clear record from SongInfo regardless of what web service says
				mSongInfo.isFav = "0";
			} else {
				// Song is not in favorite list, so we will try to favorite the
				// track, but will signal UI as favorited without checking
				// webservice results.
				addFavorite();
				// isFav stays "0" until the add reply supplies fav_id, so a second tap before that
				// sends another add rather than a removal.
				favImage.setImageResource(R.drawable.fav);
				favText.setText(R.string.isFav);
			}
		}
	};
	
	private OnClickListener requestLyricsOnClickListener = new OnClickListener() {
		public void onClick(View self) {
			if (!requested)
				requestLyrics();
			else
				showRequestLyricsResults(true);
		}
	};
	
	private OnTouchListener rateOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false passes the event on to the RatingBar. Only the first event of a
			// touch opens the dialog, so one tap opens one dialog.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				showRateDialog();
			return false;
		}
	};
	
	private OnClickListener rateOnClickListener = new OnClickListener() {
		public void onClick(View self) {
			showRateDialog();
		}
	};
	
	private OnClickListener vidOnClickListener = new OnClickListener() {
		public void onClick(View self) {
			showYouTubeActivity();
		}
	};
	
	/**
	 * addFavorite -- called to add song to user's favorite list
	 */
	public void addFavorite() {
		// Sends the current track's ids and names; the reply's fav_id becomes mSongInfo.isFav so
		// that a later tap can remove this favourite.
		Intent intent = new Intent(this, LyricsApiIntentService.class);
		intent.setAction(LyricsApiIntentService.ACTION_ADD_FAVORITE);
		intent.putExtra("trackID", mSongInfo.trackID);
		intent.putExtra("albumID", mAlbumInfo.album_id);
		intent.putExtra("imageName", mAlbumInfo.imageName);
		intent.putExtra("artistName", mAlbumInfo.artist_name);
		intent.putExtra("songTitle", mSongInfo.title);
		intent.putExtra("albumTitle", mAlbumInfo.album_title);
		intent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
				// The try covers only the JSON parsing; a failure code leaves isFav unchanged and
				// logs nothing.
				try {
	               if (LyricsApiIntentService.SUCCESS == resultCode) {
	            	   String jsonString = resultData.getString("response");
		               	JSONObject json = new JSONObject(jsonString);
		   	        	if (json.has("fav_id")) {
		   		           	mSongInfo.isFav = json.getString("fav_id");
		   	            }
		
		   	        	if (App.Config.isFlurryEnabled()) {
		   		           	Map<String, String> flurryParams = new HashMap<String, String>();
		   	          	    flurryParams.put("artistId", mAlbumInfo.artist_id);
		   	          	    flurryParams.put("artistName", mAlbumInfo.artist_name);
		   	          	    flurryParams.put("albumTitle", mAlbumInfo.album_title);
		   	          	    flurryParams.put("trackId", mSongInfo.trackID);
		   	          	    flurryParams.put("trackTitle", mSongInfo.title);
		   	          	    flurryParams.put("hasLyrics", (mSongInfo.lyrics != null ? "true" : "false"));
		   	          	    FlurryAgent.logEvent("Favorited Lyrics", flurryParams);
		   	        	}
	               }
				} catch (JSONException e) {
					showErrorPage();
        		}
            }
		});
		this.startService(intent);
	}
	
	/**
	 * rateTrack -- called when user rates a song
	 * @param rating
	 */
	public void rateTrack(final int rating) {
		Intent intent = new Intent(this, LyricsApiIntentService.class);
		intent.setAction(LyricsApiIntentService.ACTION_RATE_TRACK);
		// The rating is sent as text, for example 4 becomes "4".
		intent.putExtra("rating", String.valueOf(rating));
		intent.putExtra("trackID", mSongInfo.trackID);
		intent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
				// Nothing changes on failure, since the bar already shows the new value set by
				// updateRating.
				if (LyricsApiIntentService.SUCCESS == resultCode) {
					if (App.Config.isFlurryEnabled()) {
			           	Map<String, String> flurryParams = new HashMap<String, String>();
		                flurryParams.put("artistId", mAlbumInfo.artist_id);
		                flurryParams.put("artistName", mAlbumInfo.artist_name);
		      	        flurryParams.put("trackId", mSongInfo.trackID);
		       	        flurryParams.put("trackTitle", mSongInfo.title);
		       	        flurryParams.put("hasLyrics", (mSongInfo.lyrics != null ? "true" : "false"));
		  	        	flurryParams.put("rating", String.valueOf(rating));
	  	             	FlurryAgent.logEvent("Rated Lyrics", flurryParams);
					}
	            }
            }
        });
		this.startService(intent);
	}
	
	/**
	 * delFavorite -- called when user unfavorites a song
	 * @param fav_id
	 */
	public void delFavorite(int fav_id) {
		Intent intent = new Intent(this, LyricsApiIntentService.class);
		intent.setAction(LyricsApiIntentService.ACTION_DELETE_FAVORITE);
		intent.putExtra("favId", String.valueOf(fav_id));
		// The reply is ignored; the caller has already reset isFav and the icon.
		intent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
            }
        });
		this.startService(intent);
	}
	
	/**
	 * The bar is set at once, without waiting for the service reply.
	 */
	private void updateRating(int rating)
	{
		// Update rating with webservice call
		rateTrack(rating);
		
		// Update view
		mRatingBar.setRating(rating);
	}
	
	/**
	 * Builds a new dialog on each call, starting from the main bar's current value.
	 */
	private void showRateDialog() {
		// Set up the custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rate_dlg);
		
		TextView tv = (TextView) dialog.findViewById(R.id.message);
		tv.setText("Rate " + mSongInfo.title);
		
		RatingBar rb = (RatingBar) dialog.findViewById(R.id.ratebar);
		rb.setRating(mRatingBar.getRating());
		
		Button b = (Button) dialog.findViewById(R.id.rate);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RatingBar rb = (RatingBar) dialog.findViewById(R.id.ratebar);
				// The cast truncates, so 3.5 stars is sent and shown as 3.
				updateRating((int)rb.getRating());
				dialog.dismiss();
			}
		});
		Button b1 = (Button) dialog.findViewById(R.id.cancel);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private void showYouTubeActivity() {
		// Both info objects are Serializable, which is what lets them travel as intent extras.
		startActivity(new Intent(this, YouTubeVideoPickerActivity.class).putExtra("albuminfo", mAlbumInfo).putExtra("trackinfo", mSongInfo));
	}
	/* This function requests lyrics for a given track id */
	public void requestLyrics() {
		Intent intent = new Intent(this, LyricsApiIntentService.class);
		intent.setAction(LyricsApiIntentService.ACTION_REQUEST_LYRICS);
		// Uses the trackID taken from the launching intent, not mSongInfo.trackID.
		intent.putExtra("trackID", trackID);
		intent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
               if (LyricsApiIntentService.SUCCESS == resultCode) {
					requested = true;
            		showRequestLyricsResults(true);
               } else
            	   showRequestLyricsResults(false);
            }
		});
		this.startService(intent);
	}
	
	/**
	 * updateTraffic -- called to update traffic for this track
	 */
	public void updateTraffic() {
		// A fire-and-forget traffic count for the track; the reply is ignored.
		Intent intent = new Intent(this, LyricsApiIntentService.class);
		intent.setAction(LyricsApiIntentService.ACTION_UPDATE_TRAFFIC);
		intent.putExtra("trackID", trackID);
		intent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
            }
		});
		this.startService(intent);
	}
	
	/* This function shows the result of a lyrics request */
	public void showRequestLyricsResults(final boolean success) {
		
		// Posted to the UI thread because this is also called from requestLyrics' service
		// callback.
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				String dialogTitle = "Request Sent";
		        String dialogMessage = "Thanks for your request! We regularly add lyrics for the most requested songs (about every 48 to 72 hours). Keep checking back and tell your friends to send a request, too.";
		        if (!success) {
		        	dialogTitle = "Request Not Sent";
		        	dialogMessage = "Oops! There was a technical problem. Please check your connection and try again.";
		        }
		        AlertDialog dialog = new AlertDialog.Builder(LyricsActivity.this)
			        .setTitle(dialogTitle)
			        .setMessage(dialogMessage)
			        .setNeutralButton("Okay", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            		dialog.dismiss();
			                   }
			               })
			        .create();
		        dialog.show();
			}
		};
		this.runOnUiThread(mRunnable);
	}
	
	/**
	 * Called once each time setupInitialViews fills the page; hasLyrics is "true" whenever lyrics
	 * is non-null, even when the page shows "No Lyrics Found".
	 */
	public void log() {
		if (App.Config.isFlurryEnabled()) {
	   			Map<String, String> flurryParams = new HashMap<String, String>();
	            flurryParams.put("artistId", mAlbumInfo.artist_id);
	            flurryParams.put("artistName", mAlbumInfo.artist_name);
	            flurryParams.put("trackId", mSongInfo.trackID);
	            flurryParams.put("trackTitle", mSongInfo.title);
	            flurryParams.put("hasLyrics", (mSongInfo.lyrics != null ? "true" : "false"));
			FlurryAgent.logEvent("Viewed Lyrics", flurryParams);
	   		}
	}
	
	/**
	 * Plain holder filled from the album JSON and the intent extras; Serializable so it can be put
	 * into an Intent.
	 */
	public static class AlbumInfo implements Serializable {

		private static final long serialVersionUID = -8576630447552575434L;
		
		public String artist_id;
        public String artist_name;
        public String album_id;
        public String album_title;
        public String label;
        public String main_genre;
        public String imageName;
        public String imagePath;
        public String imageID;
        public String release_date;
    }
	
	/**
	 * Plain holder filled from the lyrics JSON; it is Serializable for the same reason as
	 * AlbumInfo.
	 */
	public static class SongInfo implements Serializable {
		private static final long serialVersionUID = -3180432353294591227L;
		
		public String trackID;
		public String lyricfindID;
		public String title;
		public String album;
		public String lyrics;
		public String artist;
		public String writer;
		public String copyright;
		public String imagePath;
		/**
		 * Compared case-insensitively with "1" to choose both the parse branch and the display
		 * branch.
		 */
		public String error = "1";
		/**
		 * Either "0" or the favourite id, as text, once the server has returned one.
		 */
		public String isFav = "0";
		/**
		 * Read with getInt from the lyrics section; it stays 0 when that section is missing.
		 */
		public int rating;
	}
	
	/**
	 * Filled on the background thread and only read on the UI thread in setupInitialViews;
	 * toString gives the title wherever the object is turned into text.
	 */
	public class VideoInfo {
		public String videoId;
		public String videoTitle;
		public String videoContent;
		
		@Override
		public String toString(){
			return videoTitle;
		}
	}
	
	public void startVideo(final String videoId) {
		// The id comes from a row's tag, and both info objects go along so the player receives the
		// same track data as the picker.
		startActivity(new Intent(this, YouTubeVideoPlayerActivity.class).putExtra("albuminfo", mAlbumInfo).putExtra("trackinfo", mSongInfo).putExtra("video", videoId));
	}
}
