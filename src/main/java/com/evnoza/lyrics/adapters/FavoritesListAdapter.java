/*
 * Binds each favorite track to a row that shows an album thumbnail, an "artist - album" line and
 * the song name. Tapping the row opens LyricsActivity with the track's ids. Tapping the favorite
 * icon sends ACTION_DELETE_FAVORITE to the service and drops the row at once, without waiting for
 * the reply. The list is the caller's own list, shared with ArrayAdapter, so removals are visible
 * to both.
 */
package com.evnoza.lyrics.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoza.lyrics.App;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.activities.LyricsActivity;
import com.evnoza.lyrics.services.LyricsApiIntentService;
import com.evnoza.lyrics.utilities.ImageDownloader;
import com.evnoza.lyrics.values.FavoritesInfo;

import java.util.List;

/**
 * Adapter for handling lists in favorites.
 */
public class FavoritesListAdapter extends ArrayAdapter<FavoritesInfo> {

	final Context activityContext;
	ImageDownloader imageDownloader;
	Bitmap error, temp;
	/**
	 * The same instance passed to super, so removing from it changes what ArrayAdapter counts and
	 * draws, and also the caller's list.
	 */
	List<FavoritesInfo> favList;

	// in constructor we set the variables passed to the adapter
	public FavoritesListAdapter(Context context, int resource,
			int textViewResourceId, List<FavoritesInfo> objects) {
		super(context, resource, textViewResourceId, objects);
		this.activityContext = context;
		this.favList = objects;

		// Placeholder and error bitmaps are decoded once per adapter and passed with the shared
		// App.imageCache to the downloader used by every row.
		error = BitmapFactory.decodeResource(activityContext.getResources(),
				R.drawable.error_image);
		temp = BitmapFactory.decodeResource(activityContext.getResources(),
				R.drawable.temp_image);
		imageDownloader = new ImageDownloader(App.imageCache, temp, error);
	}

	// this method is called everytime when a list item is loaded
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// ArrayAdapter inflates or recycles the row and writes the item's toString into the
		// songName view; that text is replaced with the real song name below.
		View view = super.getView(position, convertView, parent);
		final FavoritesInfo item = favList.get(position);

		final ImageView imageView = (ImageView) view
				.findViewById(R.id.albumSmall);
		ImageView favButton = (ImageView) view.findViewById(R.id.favIcon);
		TextView artistName = (TextView) view.findViewById(R.id.artistName);
		TextView songName = (TextView) view.findViewById(R.id.songName);

		favButton.setTag(R.id.favIcon, position);

		favButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row goes away immediately; the service's reply is ignored, and
				// notifyDataSetChanged redraws the list from the shortened favList.
				delFavorite(item.favID);
				favList.remove(position);
				notifyDataSetChanged();
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activityContext,
						LyricsActivity.class);
				intent.putExtra("albumid", item.albumID);
				intent.putExtra("trackid", item.trackID);
				intent.putExtra("songName", item.songName);
				intent.putExtra("artistname", item.artistName);
				activityContext.startActivity(intent);
			}
		});

		// A null path shows album_blank; otherwise the path is handed to the downloader, which
		// holds the placeholder and error bitmaps from the constructor.
		if (item.imagePath != null) {
			imageDownloader.download(item.imagePath, imageView);
		} else {
			imageView.setImageResource(R.drawable.album_blank);
		}

		artistName.setText(item.artistName + " - " + item.albumName);
		songName.setText(item.songName);

		return view;
	}

	/**
	 * Sends the favorite id to the service as a String extra "favId"; the receiver is empty, so
	 * success or failure never reaches the caller.
	 */
	public void delFavorite(int fav_id) {
		Intent lyricsApiFavorite = new Intent(this.activityContext,
				LyricsApiIntentService.class);
		lyricsApiFavorite
				.setAction(LyricsApiIntentService.ACTION_DELETE_FAVORITE);
		lyricsApiFavorite.putExtra("favId", String.valueOf(fav_id));
		lyricsApiFavorite.putExtra(
				LyricsApiIntentService.EXTRA_CALLBACK,
				new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {

					}
				});
		this.activityContext.startService(lyricsApiFavorite);
	}
}
