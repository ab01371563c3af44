/*
 * Shows a list of videos matching a song and lets the user pick one to play. onCreate reads album
 * and song extras and, when both are present, starts a background task. That task queries a JSON
 * video feed for the artist, the song and the word Official, turns feed entries into VideoInfo
 * items, and posts a header update through updateView. onPostExecute passes the list to buildUi,
 * which fills a ListView with thumbnails and texts and swaps the loading view for the content.
 * Tapping a row calls startVideo, which opens the player activity with the same extras plus the
 * chosen id.
 */
package com.evnoza.lyrics.youtube;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.activities.BaseActivity;
import com.evnoza.lyrics.activities.LyricsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeVideoPickerActivity extends BaseActivity {
	RelativeLayout loading;
	LinearLayout content;
	private Animation fadeIn;
	private Animation fadeOut;
	/**
	 * Incremented on the background thread and read by updateView's runnable. It is never reset,
	 * so it counts only this instance's single search.
	 */
	int resultsFound = 0;
	LyricsActivity.AlbumInfo mAlbumInfo;
	LyricsActivity.SongInfo mSongInfo;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// Canceled stays the result unless something changes it later; this class sets no other
		// result.
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.activity_youtubepicker);
		if(App.Config.isFlurryEnabled()) {
	    	FlurryAgent.onPageView();
	    }
		loading = (RelativeLayout) findViewById(R.id.loading);
		content = (LinearLayout) findViewById(R.id.contentVideos);
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		if(extras != null) {
			// startVideo passes these same keys on to the player.
			if(extras.containsKey("albuminfo")) {
				mAlbumInfo =  (LyricsActivity.AlbumInfo) extras.getSerializable("albuminfo");
			} 
			
			if(extras.containsKey("trackinfo")) {
				mSongInfo =  (LyricsActivity.SongInfo) extras.getSerializable("trackinfo");
			}
			
			// The search runs only when both extras are present; otherwise the loading view stays
			// up. A recreated activity searches again to rebuild the list.
			if(mAlbumInfo != null && mSongInfo != null) {
				final String artist = mAlbumInfo.artist_name;
				final String song = mSongInfo.title;
				
				// doInBackground runs off the main thread, and its list reaches onPostExecute on
				// the main thread.
				AsyncTask<Void, Void, ArrayList<VideoInfo>> mTask = new AsyncTask<Void, Void, ArrayList<VideoInfo>>() {
			        
					@Override
			        protected ArrayList<VideoInfo> doInBackground(Void... params) {
			            ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
			            String encodedSong = null;
			            
			            try {
							// Joins artist, song and the word Official with spaces; artist A and
							// song B encode to A+B+Official. UTF-8 is always supported, so the
							// catch is not expected to run.
							encodedSong = URLEncoder.encode(artist + " " + song + " Official", "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
			            
			            // The system property youtube.feed.url, when set, replaces the base
			            // address. alt=json asks the feed for JSON.
			            String url = System.getProperty("youtube.feed.url", "https://gdata.youtube.com/feeds/mobile/videos") + "?q="+ encodedSong + "&alt=json";
			            InputStream inputStream = null;
			            
						try {
							inputStream = ((HttpURLConnection) new URL(url).openConnection()).getInputStream();
							StringBuilder strBuilder = new StringBuilder();
				            
				            BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream) );
				            String line = null;
				            
				            while ((line = reader.readLine()) != null) {
				            	strBuilder.append(line);
				            }
				            
				            String jsonData = strBuilder.toString();
				            JSONObject jObj = new JSONObject(jsonData);
	                        // A missing feed object throws JSONException, which ends the search
	                        // with an empty list.
	                        jObj = jObj.getJSONObject("feed");
	                        
	                        if(jObj.has("entry")) {
	                        	
	                        	JSONArray jArray = jObj.getJSONArray("entry");
	                        	// Captures the id after "videos/" or "v=": an id string ending in
	                        	// videos/abc-12 gives abc-12.
	                        	Pattern mPattern = Pattern.compile("(?:videos\\/|v=)([\\w-]+)");
	                        	int jSize = jArray.length();
	                        	
	                        	for (int i = 0; i < jSize; i++) {
	                        		
	                        		JSONObject entry = jArray.getJSONObject(i);
	                        		
	                        		// Skips videos with limited syndication unless the author is VEVO
	                        		if(entry.has("app$control")) {
	                        			if(entry.getJSONObject("app$control").has("yt$state")) {
	                        				if(entry.getJSONObject("app$control").getJSONObject("yt$state").has("reasonCode")) {
	                        					if(entry.getJSONObject("app$control").getJSONObject("yt$state").getString("reasonCode").equals("limitedSyndication")){
	                        						if(!entry.getJSONArray("author").getJSONObject(0).getJSONObject("name").getString("$t").contains("VEVO")) {
			                        					continue;
			                        				}
	                        					}
	                        				}
	                        			}
	                        		}
	                        		
	                        		VideoInfo mVideoInfo = new VideoInfo();
	                        		
	                        		JSONObject vID = entry.getJSONObject("id");
	                        		Matcher matcher = mPattern.matcher(vID.getString("$t"));
	                                // Without a match videoId stays null, and a tap on that row
	                                // passes null to startVideo.
	                                if (matcher.find()) {
	                                	mVideoInfo.videoId = matcher.group(1);      
	                                }
	        	            		
	        	            		mVideoInfo.videoTitle = entry.getJSONObject("title").getString("$t");
	        	            		mVideoInfo.videoContent = entry.getJSONObject("content").getString("$t");
	        	            		
	        	            		videos.add(mVideoInfo);
	        	            		// Ends equal to videos.size() for this search.
	        	            		resultsFound++;
	                        	}
	                        }
						} catch (UnsupportedEncodingException e) {
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
								}
							}
						}
			            
						// Called after success or failure, so the header shows the count, 0 on any
						// failure. It runs before the return, so the header is posted before the
						// list is built.
						updateView(artist, song);  
						      
			            return videos;
				        }
				        
				        @Override
				        protected void onPostExecute(final ArrayList<VideoInfo> videos) {
				        	buildUi(videos);
				        }
				    };

				    mTask.execute();
			}
		
		}
    }
	
	/**
	 * Posts to the UI thread because doInBackground calls it. For song B with 3 results, the
	 * second header line reads "B - 3 FOUND".
	 */
	public void updateView(final String artist, final String song) {
		Runnable mRunnable = new Runnable() {

			@Override
			public void run() {
				TextView mTextViewArtist = (TextView) findViewById(R.id.youtubeHeaderArtist);
				mTextViewArtist.setText(artist);
				
				TextView mTextViewSong = (TextView) findViewById(R.id.youtubeHeaderSong);
				mTextViewSong.setText(song + " - " + resultsFound + " FOUND");
			}
			
		};
		runOnUiThread(mRunnable);
    }
    
    public class VideoInfo {
     	public String videoId;
     	public String videoTitle;
     	public String videoContent;

     	@Override
     	public String toString() {
     		// ArrayAdapter's default row text; the overridden getView sets the title itself
     		// anyway.
     		return videoTitle;
     	}
     }
    
    /**
     * Called from onPostExecute, already on the UI thread, where runOnUiThread runs the runnable
     * at once.
     */
    public void buildUi(final ArrayList<VideoInfo> videos) {
    	Runnable mRunnable = new Runnable() {

			@Override
			public void run() {
				ListView list = (ListView) findViewById(R.id.list);
				 list.setAdapter(new ArrayAdapter<VideoInfo>(YouTubeVideoPickerActivity.this, R.layout.video_item, R.id.text1, videos ) {
			            @Override
			            public View getView(int position, View convertView, ViewGroup parent) {
			            	final VideoInfo video = getItem(position);
			                // A new row starts thumbnail initialization and, on success, stores
			                // the loader in the view's tag. The listener captures the video of the
			                // position that created the row.
			                if (convertView == null) {
			                    convertView = getLayoutInflater().inflate(R.layout.video_item, parent, false);
			                    ((YouTubeThumbnailView) convertView.findViewById(R.id.thumbnail)).initialize("YOUR_YOUTUBE_API_KEY", new YouTubeThumbnailView.OnInitializedListener() {
			                        @Override
			                        public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader thumbnailLoader) {
			                            youTubeThumbnailView.setTag(thumbnailLoader);
			                            thumbnailLoader.setVideo(video.videoId);
			                        }

			                        @Override
			                        public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult errorReason) {
			                        }
			                    });
			                	
			                } else {
			                	// A recycled row clears the old image and reuses the stored
			                	// loader. If initialization has not finished, the tag is still
			                	// null and no new video is set.
			                	YouTubeThumbnailView thumbnail = ((YouTubeThumbnailView) convertView.findViewById(R.id.thumbnail));
			                	if(thumbnail != null) {
			                		thumbnail.setImageBitmap(null);
			                		YouTubeThumbnailLoader loader = (YouTubeThumbnailLoader) thumbnail.getTag();
			                		if(loader != null) {
			                			if(video != null) {
			                				if(video.videoId != null) {
			                					loader.setVideo(video.videoId);
			                				}
			                			}
			                		}
			                	}
			                	
			                }
			                ((TextView) convertView.findViewById(R.id.text1)).setText(video.videoTitle);
			                ((TextView) convertView.findViewById(R.id.text2)).setText(video.videoContent);
			                return convertView;
			            }
			        });
				 list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					 @Override
					 public void onItemClick(AdapterView<?> a, View v, int i, long k) {
						 // Row index i maps straight into videos because the adapter is backed by
						 // that same list.
						 startVideo(videos.get(i).videoId);
					 }
				 });
				 // Cross-fades from the loading view to the list.
				 loading.setAnimation(fadeOut);
				loading.setVisibility(View.INVISIBLE);
				content.setAnimation(fadeIn);
				content.setVisibility(View.VISIBLE);
			}
			
		};
		
		runOnUiThread(mRunnable);
    }
    
    public void startVideo(String videoid) {
		// The player receives the picked id along with the album and song extras this activity was
		// started with.
		startActivity(new Intent(this, YouTubeVideoPlayerActivity.class).putExtra("albuminfo", mAlbumInfo).putExtra("trackinfo", mSongInfo).putExtra("video", videoid));
    } 

}
