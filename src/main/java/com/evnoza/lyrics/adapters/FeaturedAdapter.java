/*
 * Shows artists as rows with a photo and a name, themed on each bind. Tapping a row opens
 * ArtistActivity with that artist's id. Items come from ArrayAdapter's own getItem, and photos
 * load through a downloader that shares App.imageCache.
 */
package com.evnoza.lyrics.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoza.lyrics.App;
import com.evnoza.lyrics.AppTheme;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.activities.ArtistActivity;
import com.evnoza.lyrics.utilities.ImageDownloader;
import com.evnoza.lyrics.values.GeneralInfo;

import java.util.List;

/**
 * Adapter for handling featured list.
 */
public class FeaturedAdapter extends ArrayAdapter<GeneralInfo> {

	final Context activityContext;
	ImageDownloader imageDownloader;
	Bitmap error, temp;

	public FeaturedAdapter(Context context, int resource,
			int textViewResourceId, List<GeneralInfo> objects) {
		super(context, resource, textViewResourceId, objects);

		this.activityContext = context;
		// Decoded once per adapter and reused for every row's image load.
		temp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.temp_image);
		error = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.error_image);
		imageDownloader = new ImageDownloader(App.imageCache, temp, error);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItem = super.getView(position, convertView, parent);
		// Applied on every bind, so recycled rows are themed again as well as fresh ones.
		AppTheme.apply(listItem);

		// Declared final because the click listener below captures it; each bind installs a new
		// listener, so a recycled row opens the artist it now shows.
		final GeneralInfo info = getItem(position);
		ImageView imgArtist = (ImageView) listItem.findViewById(R.id.artistPhoto);
		TextView txtArtist = (TextView) listItem.findViewById(R.id.artistName);

		listItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentArtist = new Intent(activityContext,
						ArtistActivity.class);
				intentArtist.putExtra("artistid", info.artistId);
				activityContext.startActivity(intentArtist);
			}
		});

		// With no image URL the row shows temp_image, not the album_blank used by the list
		// adapters.
		if (info.image != null) {
			imageDownloader.download(info.image, imgArtist);
		} else {
			imgArtist.setImageResource(R.drawable.temp_image);
		}

		txtArtist.setText(info.artistName);

		return listItem;
	}
}
