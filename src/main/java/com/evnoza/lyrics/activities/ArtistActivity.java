/*
 * Builds an artist page with a header, an image gallery, and a flipper of albums whose track list
 * follows the album on screen. onCreate reads the "artistid" and "albumid" extras, and
 * setupAdapter binds the track list before getInfo asks LyricsApiIntentService for the data. The
 * service callback parses the JSON into mArtistInfo, mArtistImages and mData, then
 * setupInitialViews builds the views on the UI thread. Swipes and arrow taps flip albums, and the
 * in-animation listener then updates mCurOffset and calls setupSongs, which refills the shared
 * mSongs list and resizes the list view. Taps on tracks, thumbnails and the bio link open other
 * activities.
 */
package com.evnoza.lyrics.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.services.LyricsApiIntentService;
import com.evnoza.lyrics.utilities.ImageDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistActivity extends BaseActivity {
	
	/**
	 * Set to true just before each flip and back to false right after it. The swipe handler flips
	 * only while it is false.
	 */
	boolean mAnimating = false;
	
	private ArrayAdapter<SongInfo> mAdapter;
	
	/**
	 * Holds albums in response order. setupInitialViews adds one flipper child per album in this
	 * order, so a flipper child index is also an index into this list.
	 */
	private List<AlbumInfo> mData = new ArrayList<AlbumInfo>();
	/**
	 * Backing list of mAdapter. setupSongs refills this same instance, and the adapter picks up
	 * the change after notifyDataSetChanged.
	 */
	private List<SongInfo> mSongs = new ArrayList<SongInfo>();
	/**
	 * Thumbnail URLs from the "artist_images" key, shown in the gallery.
	 */
	private ArrayList<String> mArtistImages = new ArrayList<String>();									 
	/**
	 * Full-size URLs, made by removing "thumb_" from each thumbnail URL and handed to
	 * ImageViewerActivity.
	 */
	private ArrayList<String> mArtistFullImages = new ArrayList<String>();
	
	/**
	 * Starts with all fields null, so the header stays blank if the response has no "info".
	 */
	private ArtistInfo mArtistInfo = new ArtistInfo();
	
	private Animation fadeOut;
	private Animation fadeIn;
    private Animation inLeft;
	private Animation inRight;
	private Animation outLeft;
    private Animation outRight;
    
    RelativeLayout loading;
    LinearLayout content;
	
	ScrollView mScrollView;
    ListView mTracks;
	/**
	 * Touch-down coordinates used to tell a swipe from a scroll. They are reset to 0 on every
	 * ACTION_UP.
	 */
	float mStartScrollX, mStartScrollY;
	
	/* The length set for list view items */
	int songItemHeight = 0;
	
	private String artistID = null;
	private String albumID = null;
	TextView artistName, artistDate, artistGenre;
	LinearLayout imageGalleryContent;
	
	/**
	 * Index of the album on screen. It starts at 0, so the first album's songs are shown first.
	 */
	private int mCurOffset = 0;
	
	ViewFlipper vf;
	
	/* Artist image thumbnails and Image Gallery stuff */
	Bitmap temp, error;
	LayoutInflater inflater;
	HorizontalScrollView imageGallery;
	ImageView artistImage;
	/**
	 * Screen width in pixels, used as the width of the "no images" message.
	 */
	int winWidth;
	
	/* Image download manager */
	ImageDownloader imageDownloader;
	Dialog mWaitDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (App.Config.isFlurryEnabled()) {
            FlurryAgent.onPageView();
        }
    	
		setContentView(R.layout.activity_artist);
		
		/* Determing item height for dynamic list views */
        songItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
		
        temp = BitmapFactory.decodeResource(getResources(), R.drawable.temp_image);
        error = BitmapFactory.decodeResource(getResources(), R.drawable.error_image);
        // The downloader is given the shared App.imageCache along with the two decoded bitmaps.
        imageDownloader = new ImageDownloader(App.imageCache, temp, error);
        
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mScrollView = (ScrollView) findViewById(R.id.artistScroll);
        
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        inLeft= AnimationUtils.loadAnimation(this, R.anim.in_left);
		inRight= AnimationUtils.loadAnimation(this, R.anim.in_right);
		outLeft= AnimationUtils.loadAnimation(this, R.anim.out_left);
        outRight= AnimationUtils.loadAnimation(this, R.anim.out_right);
        // Only the incoming animations get the listener, so each flip refreshes the song list
        // once, after the new album has finished sliding in.
        inLeft.setAnimationListener(animationListener);
        inRight.setAnimationListener(animationListener);
        
    	TextView bioLink = (TextView) findViewById(R.id.artistBioLink);
    	bioLink.setOnClickListener(bioOnClickListener);
        
        vf = (ViewFlipper) findViewById(R.id.artistAlbumFlipper);
        vf.setOnTouchListener(flipperOnSwipeListener);
        loading = (RelativeLayout) findViewById(R.id.loading);
        content = (LinearLayout) findViewById(R.id.artistContent);
        artistName = (TextView) findViewById(R.id.artistHeader);
        artistDate = (TextView) findViewById(R.id.artistDate);
        artistGenre = (TextView) findViewById(R.id.artistGenre);
        artistImage = (ImageView) findViewById(R.id.artistAlbumLarge);
        mTracks = (ListView) findViewById(R.id.track_list);
        imageGallery = (HorizontalScrollView) findViewById(R.id.artistImageScroll);
        imageGalleryContent = (LinearLayout) imageGallery.findViewById(R.id.artistImageChild);
        
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        winWidth = outMetrics.widthPixels;
        
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no extras, the error page is shown instead. With extras, a missing key leaves that
		// ID null, and it is still sent to the service.
		if (extras != null) {
			if (extras.containsKey("artistid")) {
				artistID = extras.getString("artistid");
			}
			if (extras.containsKey("albumid")) {
				albumID = extras.getString("albumid");
			}
			setupAdapter();
		} else {
			showErrorPage();
		}
	}
	
	protected void setupAdapter() {
		// Reuses convertView when given one and only inflates a new row otherwise.
		mAdapter = new ArrayAdapter<SongInfo>(this, R.layout.song_item, mSongs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					v = getLayoutInflater().inflate(R.layout.song_item, null);
				}
				
				View bkg = v.findViewById(R.id.songItem);
				TextView songName = (TextView) v.findViewById(R.id.songName);
				SongInfo si = mAdapter.getItem(position);
				
				// Even rows get the more opaque grey background and odd rows the fainter one,
				// which stripes the list.
				if ((position % 2) == 0) {
					bkg.setBackgroundColor(0x997F7F7F);
				} else {
					bkg.setBackgroundColor(0x337F7F7F);
				}
				
				songName.setText(si.songName);
				
				return v;
			}
		};
		mTracks.setAdapter(mAdapter);
		mTracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				Intent intent = new Intent(ArtistActivity.this, LyricsActivity.class);
				// The album comes from the flipper's displayed child, which relies on flipper
				// children matching the order of mData.
				intent.putExtra("albumid", mData.get(vf.getDisplayedChild()).albumID);
				intent.putExtra("trackid", mAdapter.getItem(position).songID);
				intent.putExtra("songName", mAdapter.getItem(position).songName);
				intent.putExtra("artistname", mArtistInfo.artistName);
				startActivity(intent);
			}
		});
		
		getInfo();
	}
	
	public void getInfo() {
		// mData is refilled from scratch by the response handler below.
		mData.clear();
		
		Intent intent = new Intent(this, LyricsApiIntentService.class);
		intent.setAction(LyricsApiIntentService.ACTION_GET_ARTIST_INFO);

		intent.putExtra("artistID", artistID);
		intent.putExtra("albumID", albumID);
		// A ResultReceiver with a null handler runs onReceiveResult on an arbitrary thread, not
		// the UI thread. That is why setupInitialViews posts its work with runOnUiThread.
		intent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
		    protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (LyricsApiIntentService.SUCCESS == resultCode) {
					
					try {
						JSONObject json = new JSONObject(resultData.getString("response"));
						if (json.has("info")) {
							// Only the first element of the "info" array is used.
							JSONObject artist = json.getJSONArray("info").getJSONObject(0);
							mArtistInfo = new ArtistInfo();
							
							// Prefers "other_image_uri". When that key is missing, optString
							// returns "null", and any value starting with "null" falls back to
							// "image_id_uri". If that key is also missing, getString throws and
							// the page fails.
							String itemImage = artist.optString("other_image_uri", "null");
							if (itemImage.startsWith("null")) {
								itemImage = artist.getString("image_id_uri");
							}
							mArtistInfo.imagePath = itemImage;
							mArtistInfo.artistID = artist.getString("artist_id");
							// Locale.US keeps the uppercasing independent of the device language.
							mArtistInfo.artistName = artist.getString("artist_name").toUpperCase(Locale.US);
							mArtistInfo.artistDate = artist.getString("decade");
							mArtistInfo.artistGenre = artist.getString("genre");
						}
						
						if (json.has("artist_images")) {
							// Get array of artist images
							JSONArray artistImages = json.getJSONArray("artist_images");
							int j = artistImages.length();
							for (int i = 0; i < j; i++) {
								String imageURL = artistImages.getString(i);
								mArtistImages.add(imageURL);
							}
						}
						
						if (json.has("albums")) {
							// For each album, create album data object and store in a list
							JSONArray albums = json.getJSONArray("albums");
							int j = albums.length();
							for (int i = 0; i < j; i++) {
								JSONObject album = albums.getJSONObject(i);
								AlbumInfo al = new AlbumInfo();
								al.albumID = album.getString("album_id");
								al.albumName = album.getString("album_title");
								// An artist "abba" is stored as "ABBA: ".
								al.artistName = album.getString("artist_name").toUpperCase(Locale.US) + ": ";
								al.albumDate = album.getString("release_date");
								al.albumLabel = album.getString("label");
								
								String itemImage = album.optString("other_image_uri", "null");
								if (itemImage.startsWith("null")) {
									itemImage = album.getString("image_id_uri");
								}
								al.imagePath = itemImage;
								
								/* If song list for album is found, add them as well */
								if (album.has("songs")) {
									JSONArray songs = album.getJSONArray("songs");
									for (int y=0; y<songs.length(); y++) {
										JSONObject song = songs.getJSONObject(y);
										String songName = song.getString("title");
										String songID = song.getString("track_id");
										SongInfo si = new SongInfo(songName, songID);
										al.albumSongs.add(si);
									}
									// Sorts by title with String.compareTo, which is
									// case-sensitive. For example, "Zebra" sorts before "apple".
									Collections.sort(al.albumSongs, new Comparator<SongInfo>() {
										public int compare(SongInfo s1, SongInfo s2) {
											return s1.songName.compareTo(s2.songName);
										}
									});
								}
								
								//Add final album to im memory list
								mData.add(al);
							}
						}
						// Reached even when none of the optional keys is present. Without "info"
						// mArtistInfo keeps its empty fields and the header stays blank.
						setupInitialViews();
					} catch (JSONException e) {
						// Any required key that is missing or has the wrong type aborts the whole
						// page: the error page is shown and the activity finishes.
						e.printStackTrace();
						showErrorPage();
						finish();
					}

				} else {
					// Any result code other than SUCCESS is handled like a parse failure.
					showErrorPage();
					finish();
				}
		    }
		  });
		startService(intent);
	}
	
	private void setupSongs(int index) {
		// An index equal to the album count is skipped. For example, with no albums and an offset
		// of 0, nothing happens.
		if (index != mData.size()) {			
			AlbumInfo info = mData.get(index);
			
			// Download album image if it hasn't been fetched
			if (info.gotImage != null && info.imageView != null && info.imagePath != null) {
				// Albums not fetched up front get their cover the first time they are shown. The
				// flag then stops the download from repeating.
				if (!info.gotImage) {
					imageDownloader.download(info.imagePath, info.imageView);
					info.gotImage = true;
				}
			}
			
			mSongs.clear();
			List<SongInfo> songs = info.albumSongs;
			// Copies into the adapter's own list instead of swapping lists, so the adapter keeps
			// pointing at mSongs.
			for (int x=0; x<songs.size(); x++) {
				mSongs.add(songs.get(x));
			}
			mAdapter.notifyDataSetChanged();
			
			// Gives the list a fixed height that covers every row instead of letting it size
			// itself.
			setListViewHeightBasedOnChildren(mTracks, songs.size());
		}
	}
	
	private void setupInitialViews() {
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				
				// Runs before the flipper children exist, so this fills only the song list. The
				// first album's cover is fetched by the loop further down.
				setupSongs(mCurOffset);
				
				loading.setAnimation(fadeOut);
				loading.setVisibility(View.INVISIBLE);
				
				content.setAnimation(fadeIn);
				content.setVisibility(View.VISIBLE);
				
				mScrollView.smoothScrollBy(0, 0);
				
				log();
				
				/* Update header */
				artistName.setText(mArtistInfo.artistName);
				artistDate.setText(mArtistInfo.artistDate);
				artistGenre.setText(mArtistInfo.artistGenre);
				// imagePath is null only when the response had no "info".
				if (mArtistInfo.imagePath == null) {
					artistImage.setImageResource(R.drawable.album_blank);
				} else {
					imageDownloader.download(mArtistInfo.imagePath, artistImage);
				}
				
				/* Update Image gallery */
				if (mArtistImages.size() > 0) {
					int j = mArtistImages.size();
					for (int i = 0; i < j; i++) {
						String thumb = mArtistImages.get(i);
						// For example, ".../thumb_7.jpg" becomes ".../7.jpg".
						mArtistFullImages.add(thumb.replace("thumb_", ""));
					}
					
					imageGalleryContent.removeAllViews();
					for (String thumb: mArtistImages) {
						View ll = inflater.inflate(R.layout.list_item_image_thumb, null);
		
						imageDownloader.download(thumb, (ImageView) ll.findViewById(R.id.thumbnail));
						((ImageView) ll.findViewById(R.id.thumbnail)).setTag(thumb);
						
						((ImageView) ll.findViewById(R.id.thumbnail)).setOnClickListener(enlargeImage);
							
						imageGalleryContent.addView(ll);
						
					}
				} else {
					imageGalleryContent.removeAllViews();
					
					TextView noImages = new TextView(ArtistActivity.this);
					noImages.setText("  No images to display at this time.");
					noImages.setGravity(Gravity.CENTER);
					noImages.setTextColor(getResources().getColor(R.color.white));
					noImages.setLayoutParams(new ViewGroup.LayoutParams(winWidth, ViewGroup.LayoutParams.MATCH_PARENT));
					imageGalleryContent.addView(noImages);
				}
				
				/* Update albums view flipper */
				int count = 0;
				for (AlbumInfo al : mData) {
					View v = getLayoutInflater().inflate(R.layout.album_item, null);
					
					ImageView albumImageView = (ImageView) v.findViewById(R.id.albumSmall);
					TextView albumName = (TextView) v.findViewById(R.id.albumName);
					TextView albumLabel = (TextView) v.findViewById(R.id.albumLabel);
					TextView albumDate = (TextView) v.findViewById(R.id.albumDate);
					ImageView leftArrow = (ImageView) v.findViewById(R.id.arrowLeft);
					ImageView rightArrow = (ImageView) v.findViewById(R.id.arrowRight);
					albumName.setText(al.albumName);
					albumLabel.setText("Label: " + al.albumLabel);
					// Only the year is shown. Example: "1999-05-01" gives "Released: 1999"; a date
					// shorter than 4 characters is shown whole.
					albumDate.setText("Released: " + al.albumDate.substring(0, Math.min(4, al.albumDate.length())));

					al.imageView = albumImageView;
					
					// Only pre-fetch 10 album art images up front
					if (count < 10) {
						if (al.imagePath != null) {
							imageDownloader.download(al.imagePath, albumImageView);
							al.gotImage = true;
							count++;
						} else {
							// An album with no path is marked done, since there is nothing to
							// fetch later.
							albumImageView.setImageResource(R.drawable.album_blank);
							al.gotImage = true;
						}
					} else {
						albumImageView.setImageResource(R.drawable.album_blank);
						count++;
						
						// If we don't have a url for the image, don't bother trying again in the future
						if (al.imagePath == null) {
							al.gotImage = true;
						} else {
							// false lets setupSongs fetch the cover when this album is first
							// shown.
							al.gotImage = false;
						}
					}

					// Every album view has arrows that flip the same flipper. ViewFlipper wraps
					// around, so "previous" on the first album shows the last one.
					leftArrow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mAnimating = true;
							vf.setInAnimation(inLeft);
							vf.setOutAnimation(outRight);
					        vf.showPrevious();
					        mAnimating = false;
						}
					});
					
					rightArrow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mAnimating = true;
					        vf.setInAnimation(inRight);
							vf.setOutAnimation(outLeft);
					        vf.showNext();
					        mAnimating = false;
						}
					});
					
					// Adding children in loop order keeps each child index equal to its index in
					// mData.
					vf.addView(v);
				}
			}
		};
		runOnUiThread(mRunnable);  
	}
	
	View.OnClickListener enlargeImage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only views tagged with a URL string open the viewer.
			if (v.getTag() instanceof String) {
				String image = ((String) v.getTag()).replace("thumb_", "");
				
				Intent intent = new Intent(getApplicationContext(), ImageViewerActivity.class);
				// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("image", image);
				intent.putStringArrayListExtra("images", mArtistFullImages);
				startActivity(intent);
			}
		}		  
	};
	
	/**
	 * Method for setting the height of the ListView dynamically.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView, int count) {
    	// Adds row heights and the gaps between rows. For example, 5 songs at 64 pixels with a
    	// 2-pixel divider give 320 + 2 × 4 = 328 pixels.
    	int totalHeight = (count * songItemHeight);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (count - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
	}
	
	private View.OnClickListener bioOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ArtistActivity.this, BioActivity.class);
			intent.putExtra("artistid", mArtistInfo.artistID);
			startActivity(intent);
		}
	};
	
	private View.OnTouchListener flipperOnSwipeListener = new View.OnTouchListener() {
		
		// Both limits are in pixels of the touch coordinates.
		private static final float SWIPE_MIN_DISTANCE = 15;
		private static final float SWIPE_MAX_DISTANCE = 50;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                mStartScrollX = event.getX();
                mStartScrollY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: 
            {
            	//If the action is determined to be a swipe, and not a scroll, continue and animate
            	if(!mAnimating && (Math.abs(mStartScrollX - event.getX()) > SWIPE_MIN_DISTANCE) 
                		&& (Math.abs(mStartScrollY - event.getY()) < SWIPE_MAX_DISTANCE)) {
                	// A positive difference means the finger moved left. For example, going down
                	// at x=200 and up at x=150 gives 50 and shows the next album, while going up
                	// at x=260 gives -60 and shows the previous one.
                	if ((mStartScrollX - event.getX()) > SWIPE_MIN_DISTANCE) {
        				mAnimating = true;
        				vf.setInAnimation(inRight);
        				vf.setOutAnimation(outLeft);
        		        vf.showNext();
        		        mAnimating = false;
                	} else {
            			mAnimating = true;
        		        vf.setInAnimation(inLeft);
        				vf.setOutAnimation(outRight);
        		        vf.showPrevious();
        		        mAnimating = false;
                	}
                }
		        mStartScrollX = 0;
		        mStartScrollY = 0;
		        break;
            }
            default:
            {
            	break;
            }
		}
		// Consuming every event, ACTION_DOWN included, is what makes the view receive the matching
		// ACTION_UP.
		return true;
	}};
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        	// By the time the incoming animation ends, the flipper already reports the new child,
        	// so the offset matches the album on screen.
        	mCurOffset = vf.getDisplayedChild();
        	setupSongs(mCurOffset);
        }

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
    };
	
	//object to store song data
	class SongInfo {
		public String songName;
		public String songID;
		
		//Constructor
		public SongInfo (String name, String songId) {
			this.songName = name;
			this.songID = songId;
		}
	}
	
	//Object to hold album data
	class AlbumInfo {
		public String albumDate;
		public String albumID;
		public String albumLabel;
		public String albumName;
		public String artistName;
		public String imagePath;
		/**
		 * null until the views are built; true once fetched or when there is nothing to fetch;
		 * false while the fetch is put off until the album is shown.
		 */
		public Boolean gotImage;
		/**
		 * The album's cover view, set by setupInitialViews so setupSongs can load the image into
		 * it later.
		 */
		public ImageView imageView;
		public List<SongInfo> albumSongs = new ArrayList<SongInfo>();
	}
	
	// Object to hold artist info
	class ArtistInfo {
		public String artistDate;
		public String artistGenre;
		public String artistID;
		public String artistName;
		public String imagePath;
		
		public String[] toStringArray() {
			// The order is name, ID, date, genre, image path.
			String[] values = {artistName, artistID, artistDate, artistGenre, imagePath};
			return values;
		}
	}

	public void log() {
		// Called once the views are built, and sends the artist ID and the uppercased name.
		if (App.Config.isFlurryEnabled()) {
			Map<String, String> artistViewEventMap = new HashMap<String, String>();
	        artistViewEventMap.put("artistId", mArtistInfo.artistID);
	        artistViewEventMap.put("artistName", mArtistInfo.artistName);
			FlurryAgent.logEvent("Viewed Artist", artistViewEventMap);
		}
	}
}
