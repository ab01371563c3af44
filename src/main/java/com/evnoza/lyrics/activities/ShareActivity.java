/*
 * Builds its own share chooser. onCreate turns the image and message extras into an ACTION_SEND
 * intent, asks the PackageManager for activities that accept it, and adds one row with the app
 * label and icon per match. Tapping a row sends the content straight to that activity and closes
 * this screen. One package name instead goes through FbActivity for a result, and onActivityResult
 * closes the screen when it returns.
 */
package com.evnoza.lyrics.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.AppTheme;
import com.evnoza.lyrics.R;

import java.util.List;

public class ShareActivity extends BaseActivity {
	
	Uri mImage;
	String mMessage;

	@Override    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		ActionBar bar = getSupportActionBar();
		bar.hide();
		
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.shareContent);
		final View rootView = wrapper.getRootView();
		AppTheme.apply(rootView);
		
		Bundle params = getIntent().getExtras();
		
		// Extras are read without a null check, so the launching intent must carry a bundle.
		if(params.getString("image") != null) {
			mImage = Uri.parse(params.getString("image"));
		}
		mMessage = params.getString("message");
		
		final Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The image decides the MIME type: with an image the message is optional extra text; with
		// neither, a default message built from App.url is used.
		if(mImage != null) {
			sendIntent.putExtra(Intent.EXTRA_STREAM, mImage);
			if(mMessage != null) {			
				sendIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
			}
			sendIntent.setType("image/*");
		} else if(mMessage != null) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
			sendIntent.setType("text/plain");
		} else {
			mMessage = "Check out this tattoo from Tattoo Designs FREE "+App.url;
			sendIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
			sendIntent.setType("text/plain");
		}
		
        final PackageManager pm = getPackageManager();
        // One ResolveInfo comes back per matching activity, so an app with two share targets gets
        // two rows.
        List<ResolveInfo> shareApps = pm.queryIntentActivities(sendIntent,PackageManager.MATCH_DEFAULT_ONLY);
		
		LinearLayout shareList = (LinearLayout) findViewById(R.id.listOptions);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(shareApps != null)
		{
			int j = shareApps.size();
			for (int i = 0; i < j; i++) {
				
				// The activity that can handle the share
				final ResolveInfo info = shareApps.get(i);
				
				// The layout contains the name and the icon
				final View v = inflater.inflate(R.layout.list_item_share, null);
		
		        // Filling the textview with the name of service
				final TextView name = (TextView) v.findViewById(R.id.name);
				final ImageView image = (ImageView) v.findViewById(R.id.icon);
				final ApplicationInfo app = info.activityInfo.applicationInfo;
				final String packagename = app.packageName;
				
				// Retrieving the name of the application
				final String shareName = app.loadLabel(pm).toString();
				name.setText(shareName);
				
				image.setImageDrawable(app.loadIcon(pm));
				v.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// This package receives the message and the image as a string path through
						// FbActivity, and the screen stays open until onActivityResult.
						if (packagename.equalsIgnoreCase("com.facebook.katana")) {
							if(mImage != null) {
								startActivityForResult(new Intent(ShareActivity.this, FbActivity.class).putExtra("message", mMessage).putExtra("imageFilePath", String.valueOf(mImage)), 1234);
							} else {
								startActivityForResult(new Intent(ShareActivity.this, FbActivity.class).putExtra("message", mMessage), 1234);
							}
						} else {
							// With an activity name the intent targets that exact component;
							// otherwise the package's launch intent is reused and retyped as
							// ACTION_SEND.
							if(info.activityInfo.name != null) {
								final Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
								intent.putExtra(Intent.EXTRA_TEXT, mMessage);
								if(mImage != null) {
									intent.putExtra(Intent.EXTRA_STREAM,  mImage);
									intent.setType("image/*");
								} else {
									intent.setType("text/plain");
								}
								startActivity(intent);
							} else {
								Intent iShare = pm.getLaunchIntentForPackage(packagename);
								iShare.setAction(android.content.Intent.ACTION_SEND);
								iShare.putExtra(Intent.EXTRA_TEXT, mMessage);
								if(mImage != null) {
									iShare.putExtra(Intent.EXTRA_STREAM,  mImage);
									iShare.setType("image/*");
								} else {
									iShare.setType("text/plain");
								}
								startActivity(iShare);
							}
							finish();
						}
					}
				});
				shareList.addView(v);
			}
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

	    // Any request code leads to finish, so returning from FbActivity always closes the screen.
	    switch(requestCode) { 
	    case 1: { 
	    	finish();
	    	break;
	    	}
	    default:
	    	finish();
	    	break;
	    } 
	}
}
