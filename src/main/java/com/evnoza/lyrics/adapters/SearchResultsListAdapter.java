/*
 * Binds SearchResultsInfo items to list rows, showing the item's name, description and thumbnail,
 * and opens an activity chosen by the item's searchType when a row is clicked. Items are read by
 * position from the list given to the constructor. Thumbnails go through an ImageDownloader that
 * shares App.imageCache, and a blank album drawable is used when an item has no image path.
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
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.activities.ArtistActivity;
import com.evnoza.lyrics.activities.LyricsActivity;
import com.evnoza.lyrics.utilities.ImageDownloader;
import com.evnoza.lyrics.values.SearchResultsInfo;

import java.util.List;

public class SearchResultsListAdapter extends ArrayAdapter<SearchResultsInfo> {
    final Context activityContext;
    /**
     * The same list is passed to the superclass; getView reads items from this field by position
     * rather than through getItem.
     */
    List<SearchResultsInfo> searchResultsList;
    Bitmap temp;
    Bitmap error;
    ImageDownloader imageDownloader;
    /**
     * Initializes a new adapter for search results
     */
    public SearchResultsListAdapter(Context context, int layoutResourceId, int textViewResourceId, List<SearchResultsInfo> objects) {
        super(context, layoutResourceId, textViewResourceId, objects);
        this.activityContext = context;
        this.searchResultsList = objects;
        // Decoded once here and reused by the downloader for every row.
        this.temp = BitmapFactory.decodeResource(activityContext.getResources(), R.drawable.temp_image);
        this.error = BitmapFactory.decodeResource(activityContext.getResources(), R.drawable.error_image);
        this.imageDownloader = new ImageDownloader(App.imageCache, this.temp, this.error);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates or recycles the row; the views found below are then filled in for
        // this item.
        View v = super.getView(position, convertView, parent);
        final SearchResultsInfo info = this.searchResultsList.get(position);

        //Find views
        ImageView artistAlbumImage = (ImageView) v.findViewById(R.id.albumSmall);
        final TextView artistString = (TextView) v.findViewById(R.id.artistName);
        final TextView artistExtraString = (TextView) v.findViewById(R.id.artistDesc);

        // Types 0 and 2 open ArtistActivity, and types 1 and 3 open LyricsActivity with the same
        // extras. Any other searchType leaves the click doing nothing.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent newIntent;
                switch (info.searchType) {
                    case 0:
                        //Viewing an artist profile
                        newIntent = new Intent(activityContext, ArtistActivity.class);
                        // For artist results, itemID is the artist id.
                        newIntent.putExtra("artistid", info.itemID);
                        activityContext.startActivity(newIntent);
                        break;
                    case 1:
                        //Viewing a particular song
                        newIntent = new Intent(activityContext, LyricsActivity.class);
                        // For song results, itemID is sent as the album id and itemOtherId as the
                        // track id, so what itemID means depends on searchType.
                        newIntent.putExtra("albumid", info.itemID);
                        newIntent.putExtra("trackid", info.itemOtherId);
                        newIntent.putExtra("songName", info.itemName);
                        newIntent.putExtra("artistname", info.artistName);
                        activityContext.startActivity(newIntent);
                        break;
                    case 2:
                        //Take the user to the artist with the album selected
                        newIntent = new Intent(activityContext, ArtistActivity.class);
                        // For album results, itemID is the artist id and itemOtherId is the album
                        // id to preselect.
                        newIntent.putExtra("artistid", info.itemID);
                        newIntent.putExtra("albumid", info.itemOtherId);
                        activityContext.startActivity(newIntent);
                        break;
                    case 3:
                        //Viewing a particular song
                        newIntent = new Intent(activityContext, LyricsActivity.class);
                        newIntent.putExtra("albumid", info.itemID);
                        newIntent.putExtra("trackid", info.itemOtherId);
                        newIntent.putExtra("songName", info.itemName);
                        newIntent.putExtra("artistname", info.artistName);
                        activityContext.startActivity(newIntent);
                        break;
                }
            }
        });

        // The else branch is needed so that a recycled row does not keep the previous result's
        // thumbnail.
        if (info.imagePath != null) {
            imageDownloader.download(info.imagePath, artistAlbumImage);
        } else {
            artistAlbumImage.setImageResource(R.drawable.album_blank);
        }

        artistString.setText(info.itemName);
        artistExtraString.setText(info.itemDescription);

        return v;
    }
}
