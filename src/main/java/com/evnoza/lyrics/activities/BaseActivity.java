/*
 * Serves as the shared parent of the app's screens: it installs a custom action bar whose buttons
 * move between the artist, album, track, news and search lists, inflates the options menu and
 * handles its items, and does start-up bookkeeping in onStart. Analytics sessions open in onStart
 * and close in onStop when App.Config enables them. An interstitial ad is requested once each time
 * App.showAd is found set, checked in both onCreate and onResume. Subclasses read the custom view
 * set here, may override present(), which Presenter calls, and reuse showErrorPage and the string
 * helpers.
 */
package com.evnoza.lyrics.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.flurry.android.FlurryAgent;
import com.evnoza.helpers.AdHelper;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.dialogs.ContactUsDialog;
import com.evnoza.utilities.ConnectivityUtils;
import com.evnoza.utilities.DeviceUtils;
import com.evnoza.utilities.PrivacyUtils;
import com.evnoza.utilities.ReleaseUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BaseActivity extends SherlockFragmentActivity {
    int categorySelected;
    App app;
    Resources res;
    ShareActionProvider shareActionProvider;
    
    /**
     * Created along with the activity, so this Handler is bound to the looper of the thread
     * constructing it, normally the main one.
     */
    private Presenter presenter = new Presenter(this);
    
    /**
     * Holds the activity only through a WeakReference so queued messages do not keep a finished
     * activity reachable; messages that arrive after it is collected are dropped.
     */
    public static class Presenter extends Handler {
    	public static final int MSG_PRESENT = 1;
    	
    	private final WeakReference<BaseActivity> mActivity;
    	
    	public Presenter(BaseActivity activity) {
    		mActivity = new WeakReference<BaseActivity>(activity);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		final BaseActivity activity = mActivity.get();
    		
    		if (activity != null) {
    			switch (msg.what) {
    			case MSG_PRESENT:
    				activity.present();
    				break;
    			default:
    				break;
    			}
    		}
    	}
    }
    
    /**
     * Empty hook run when a MSG_PRESENT message reaches the presenter; subclasses override it.
     */
    public void present() { }
    
    public Presenter getPresenter() {
    	return presenter;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // App.showAd is cleared before the request, so only the first activity that sees it set
        // asks for an interstitial.
        if(App.showAd) {
        	App.showAd = false;
        	AdHelper.getInterstitialAd(BaseActivity.this, 5);
        }

        app = (App) getApplication();
        res = getResources();

        ActionBar bar = getSupportActionBar();

		// Inflated with the action bar's themed context so its styles match the bar.
		LinearLayout barLayout = (LinearLayout) LayoutInflater.from(bar.getThemedContext()).inflate(R.layout.action_bar, null, false);
		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		barLayout.setLayoutParams(layout);

		// Showing only the custom view hides the default home icon and title, which the next three
		// calls also turn off.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);

		bar.setCustomView(barLayout);

		final int barChildCount = barLayout.getChildCount();
		
		for (int i = 0; i < barChildCount; i++) {
			View child = barLayout.getChildAt(i);
			
			if (child.getId() == R.id.artists) {
				child.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intentArtists = new Intent(BaseActivity.this, ArtistListActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP brings back an instance of the target already in
						// the task and closes the activities above it, instead of stacking
						// duplicates.
						intentArtists.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentArtists);
					}
				});
			} else if (child.getId() == R.id.albums) {
				child.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intentAlbums = new Intent(BaseActivity.this, AlbumListActivity.class);
						intentAlbums.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAlbums);
					}
				});
			} else if (child.getId() == R.id.tracks) {
				child.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intentTracks = new Intent(BaseActivity.this, TrackListActivity.class);
						intentTracks.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentTracks);
					}
				});
			} else if (child.getId() == R.id.news) {
				child.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intentNews = new Intent(BaseActivity.this, NewsListActivity.class);
						intentNews.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentNews);
					}
				});
			} else if (child.getId() == R.id.search) {
				child.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intentSearch = new Intent(BaseActivity.this, SearchActivity.class);
						intentSearch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentSearch);
					}
				});
			}
		}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.action_bar, menu);
        return true;
    }
    
    /**
     * Builds a plain-text share intent with the app name as subject; the share menu item below
     * starts ShareActivity instead of using it.
     */
    protected Intent createShareIntent() {
        final Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setSubject(getResources().getString(R.string.app_name))
                .setText(App.Config.shareAppText())
                .getIntent();

        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_item_settings_action_bar:
            Intent intentSettings = new Intent(BaseActivity.this, SettingsActivity.class);
			BaseActivity.this.startActivity(intentSettings);
            return true;

        case R.id.menu_item_contact_action_bar:
            ContactUsDialog.Builder.from(this).show();
            return true;

        // Opens the store page through the market scheme, then records review_sent in the default
        // preferences.
        case R.id.menu_item_rate_action_bar:
            final Intent reviewIntent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName()));
            startActivity(reviewIntent);

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("review_sent", true);
            editor.commit();

            return true;

        case R.id.menu_item_share_action_bar:
        	if (App.Config.isFlurryEnabled()) {
        		FlurryAgent.logEvent("App Shared");
        	}
        	
			Intent shareIntent = new Intent(BaseActivity.this, ShareActivity.class);
			shareIntent.putExtra("message", App.Config.shareAppText());
			shareIntent.putExtra("type", "App");
			startActivity(shareIntent);
            return true;

        case R.id.menu_item_privacy_policy_action_bar:
			PrivacyUtils.showPrivacyPolicy(this);
			return true;
			
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	if (App.Config.isFlurryEnabled()) {
			FlurryAgent.onStartSession(this, getString(R.string.flurry_analytics_id));
		}
		
		String deviceId;
        // Builds whose brand is generic, such as emulators, report the fixed id TEST instead of a
        // real device id.
        if ("generic".equals(Build.BRAND.toLowerCase(Locale.US))) {
            deviceId = "TEST";
        } else {
            deviceId = DeviceUtils.getDeviceId(this);
        }
        if (App.Config.isFlurryEnabled()) {
        	FlurryAgent.setUserId(deviceId);
        }
		
		/*
         * Check shared preferences to see if this is the first run. If it is, record an Install event with Flurry.
         */
        final SharedPreferences settings = getSharedPreferences("firstRunPreference", MODE_PRIVATE);
        // isFirstRun defaults to true, so the Install event fires only on the first start that
        // finds no stored value, and the flag is committed before logging.
        if (settings.getBoolean("isFirstRun", true)) {
            final SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isFirstRun", false);
            
            editor.commit();
            if (App.Config.isFlurryEnabled()) {
            	FlurryAgent.logEvent("Install");
            }
        }
        
        /*
         * Check shared preferences to see if there is new release notes information to show.
         */
        int newVersionCode = 0;
        try {
        	// If the package lookup fails, newVersionCode stays 0 and cannot exceed the stored
        	// value, so the check below does nothing.
        	newVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) { }
        
        int oldVersionCode = settings.getInt("versionCode", 0);
        // The stored version advances only while online, so notes for an update wait for a
        // connected start: with 5 stored and 6 installed, an offline start does nothing and the
        // next online start stores 6 and shows notes, while a fresh install with 0 stored saves
        // its code silently.
        if (ConnectivityUtils.isConnected(this) && newVersionCode > oldVersionCode) {
        	final SharedPreferences.Editor editor = settings.edit();
            editor.putInt("versionCode", newVersionCode);
            
            editor.commit();
            if (oldVersionCode > 0) {
            	//show release notes
            	ReleaseUtils.showReleaseNotes(this);
            }
        }
    }
    
    /**
     * Returns an empty string unless the input is longer than length; otherwise the third argument
     * serves as the end index, so substr("abcdef", 1, 4) gives "bcd".
     */
    public String substr(String originalString, int start, int length) {
    	String truncatedString = "";
    	
    	if (originalString.length() > length) {
    		truncatedString = originalString.substring(start, length);
    	}
    	
    	return truncatedString;
    }
    
    /**
     * Accepts only non-empty strings in which each character, after trimming, is a decimal digit
     * per Character.digit; a leading minus is rejected, so "-3" gives false while " 42 " gives
     * true.
     */
    public static boolean isInt(String str) {
        str = str.trim();
        if (null == str) return false;

        int length = str.length();
        if (0 == length) return false;

        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            if (i == 0 && c == '-') return false;
            int value = Character.digit(c, 10);
            if (value < 0) return false;
        }
        return true;
    }
    
    /**
     * Only launches ErrorActivity; callers such as ArtistListActivity finish themselves
     * afterwards.
     */
    public void showErrorPage() {
    	Intent intentError = new Intent(BaseActivity.this, ErrorActivity.class);
		startActivity(intentError);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	if (App.Config.isFlurryEnabled()) {
    		// Closes the analytics session opened in onStart.
    		FlurryAgent.onEndSession(this);
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Repeats the onCreate check so a flag set while this screen was in the background is
    	// honoured when it returns.
    	if(App.showAd) {
        	App.showAd = false;
        	AdHelper.getInterstitialAd(BaseActivity.this, 5);
        }
    }
}
