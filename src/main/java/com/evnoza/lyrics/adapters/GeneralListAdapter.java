/*
 * Binds rows for artists, albums or tracks, where each item's type string chooses both the labels
 * shown and the screen opened on click. Album rows may add a "Released:" line, and ranked rows
 * show their rank and a movement arrow. Because rows are recycled, each bind first resets what an
 * earlier item may have left behind: the release line, the description's line limit, and the rank
 * and arrow. Labels are parsed as HTML before display.
 */
package com.evnoza.lyrics.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoza.lyrics.App;
import com.evnoza.lyrics.AppTheme;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.activities.ArtistActivity;
import com.evnoza.lyrics.activities.LyricsActivity;
import com.evnoza.lyrics.utilities.ImageDownloader;
import com.evnoza.lyrics.values.GeneralInfo;

import java.util.List;

/**
 * Adapter for handling general lists for artists, albums, and tracks.
 */
public class GeneralListAdapter extends ArrayAdapter<GeneralInfo> {

	final Context activityContext;
	ImageDownloader imageDownloader;
	/**
	 * The same list passed to super, read by position in getView.
	 */
	List<GeneralInfo> generalList;
	Bitmap error, temp;

	public GeneralListAdapter(Context context, int resource,
			int textViewResourceId, List<GeneralInfo> objects) {
		super(context, resource, textViewResourceId, objects);

		this.activityContext = context;
		this.generalList = objects;
		temp = BitmapFactory.decodeResource(activityContext.getResources(),
				R.drawable.temp_image);
		error = BitmapFactory.decodeResource(activityContext.getResources(),
				R.drawable.error_image);
		imageDownloader = new ImageDownloader(App.imageCache, temp, error);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItem = super.getView(position, convertView, parent);
		final GeneralInfo info = generalList.get(position);

		AppTheme.apply(listItem);

		ImageView imageView = (ImageView) listItem
				.findViewById(R.id.listItemImage);
		TextView txtLabel1 = (TextView) listItem.findViewById(R.id.listItemName);
		TextView txtLabel2 = (TextView) listItem.findViewById(R.id.listItemDesc);

		listItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// type must be non-null, since equals is called on it; a type matching none of the
				// three strings makes the click do nothing.
				if (info.type.equals("artist")) {
					Intent intentArtist = new Intent(activityContext,
							ArtistActivity.class);
					intentArtist.putExtra("artistid", info.artistId);
					activityContext.startActivity(intentArtist);
				}

				// Albums also open ArtistActivity, adding albumid to the artist id.
				if (info.type.equals("album")) {
					Intent intentArtist = new Intent(activityContext,
							ArtistActivity.class);
					intentArtist.putExtra("artistid", info.artistId);
					intentArtist.putExtra("albumid", info.albumId);
					activityContext.startActivity(intentArtist);
				}

				if (info.type.equals("tracks")) {
					Intent intentTrack = new Intent(activityContext,
							LyricsActivity.class);
					intentTrack.putExtra("albumid", info.albumId);
					intentTrack.putExtra("trackid", info.trackId);
					intentTrack.putExtra("songName", info.trackName);
					intentTrack.putExtra("artistname", info.artistName);
					activityContext.startActivity(intentTrack);
				}
			}
		});

		if (info.image != null) {
			imageDownloader.download(info.image, imageView);
		} else {
			imageView.setImageResource(R.drawable.album_blank);
		}

		// Create strings
		String label1 = "";
		// For a type matching none of the branches below, both labels stay empty.
		String label2 = "";

		// A recycled row may still show an album's release line: hide it and let the description
		// wrap again.
		txtLabel2.setMaxLines(Integer.MAX_VALUE);
		listItem.findViewById(R.id.listItemAdd).setVisibility(View.GONE);

		// Load information.
		if (info.type.equals("artist")) {
			label1 = info.artistName;
			label2 = info.genre;
		}

		if (info.type.equals("album")) {
			label1 = info.albumName;
			label2 = info.artistName;

			// A blank value such as " " trims to length 0 and leaves the release line hidden;
			// otherwise the description is cut to one line so both lines fit.
			if (info.additionalInfo != null
					&& info.additionalInfo.trim().length() > 0) {
				txtLabel2.setMaxLines(1);
				listItem.findViewById(R.id.listItemAdd).setVisibility(
						View.VISIBLE);
				((TextView) listItem.findViewById(R.id.listItemAdd))
						.setText("Released: " + info.additionalInfo);
			}
		}

		if (info.type.equals("tracks")) {
			label1 = info.trackName;
			// Example: artist "A" and album "B" give the description "A - B".
			label2 = info.artistName + " - " + info.albumName;
		}

		// Names are parsed as HTML, so entities such as "&amp;" display as "&".
		txtLabel1.setText(Html.fromHtml(label1));
		txtLabel2.setText(Html.fromHtml(label2));

		// Rank and change views are assumed present whenever rank is above 0. Change 3 shows
		// move_up, -2 shows move_down and 0 shows move_stay.
		if (info.rank > 0) {
			((TextView) listItem.findViewById(R.id.listItemRank))
					.setText(String.valueOf(info.rank));
			if (info.changeAmount > 0) {
				((ImageView) listItem.findViewById(R.id.listItemChange))
						.setImageResource(R.drawable.move_up);
			} else if (info.changeAmount < 0) {
				((ImageView) listItem.findViewById(R.id.listItemChange))
						.setImageResource(R.drawable.move_down);
			} else if (info.changeAmount == 0) {
				((ImageView) listItem.findViewById(R.id.listItemChange))
						.setImageResource(R.drawable.move_stay);
			}
		} else if (listItem.findViewById(R.id.listItemRank) != null) {
			((TextView) listItem.findViewById(R.id.listItemRank)).setText("");
			((ImageView) listItem.findViewById(R.id.listItemChange)).setImageDrawable(null);
		}

		return listItem;
	}
}
