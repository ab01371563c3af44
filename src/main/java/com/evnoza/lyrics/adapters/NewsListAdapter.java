/*
 * Binds NewsArticleInfo items to themed list rows, showing a title, a reformatted date, a trimmed
 * snippet and an optional image, and opens NewsActivity with the article's fields when a row is
 * clicked. The image URL comes from info.image, or else from a src="..." attribute at the start of
 * the snippet. Images are fetched through one ImageDownloader that shares App.imageCache. getView
 * writes the trimmed snippet back into the item, so later binds and the click handler see the
 * shortened text.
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
import com.evnoza.lyrics.activities.NewsActivity;
import com.evnoza.lyrics.utilities.ImageDownloader;
import com.evnoza.lyrics.values.NewsArticleInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Custom adapter for news list
 */
public class NewsListAdapter extends ArrayAdapter<NewsArticleInfo> {
    final Context activityContext;
    /**
     * Decoded once per adapter and handed to the ImageDownloader, together with error, rather than
     * being decoded again for every row.
     */
    Bitmap temp;
    Bitmap error;
    ImageDownloader imageDownloader;

    /**
     * Initializes a new adapter of NewsArticleInfo objects
     */
    public NewsListAdapter(Context context, int layoutResourceId, int textViewResourceId,
                           List<NewsArticleInfo> wallList) {
        super(context, layoutResourceId, textViewResourceId, wallList);
        this.activityContext = context;
        this.temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.temp_image);
        this.error = BitmapFactory.decodeResource(context.getResources(), R.drawable.error_image);
        this.imageDownloader = new ImageDownloader(App.imageCache, this.temp, this.error);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates or recycles the row from layoutResourceId and fills
        // textViewResourceId with the item's toString(); the title, date and snippet views are
        // then overwritten below.
        View v = super.getView(position, convertView, parent);
        View rootView = v.getRootView();
        AppTheme.apply(rootView);

        final NewsArticleInfo info = getItem(position);

        //Find Views
        final TextView title = (TextView)v.findViewById(R.id.title);
        final ImageView image = (ImageView)v.findViewById(R.id.newsImage);
        final TextView date = (TextView)v.findViewById(R.id.date);
        final TextView content = (TextView)v.findViewById(R.id.snippet);

        // A new listener is set on every bind, so a recycled row always opens the item for its
        // current position.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //Open the full article
                Intent newIntent = new Intent(activityContext,
                        NewsActivity.class);
                newIntent.putExtra("url", info.url);
                newIntent.putExtra("title", info.title);
                // info.snippet is read when the row is clicked, so this carries the snippet
                // already cut at "Read more:" below, with its HTML tags still in place.
                newIntent.putExtra("snippet", info.snippet);
                newIntent.putExtra("source", info.source);
                newIntent.putExtra("date", info.date);
                activityContext.startActivity(newIntent);
            }
        });

        title.setText(Html.fromHtml(info.title));

        //Parse through string to get date in format we want
        if (info.date != null && info.date.length() > 0) {
            // parse(String) needs only a leading match, so trailing text after the seconds, such
            // as a time zone, is ignored.
            SimpleDateFormat input = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss", Locale.US);
            Calendar calendar = Calendar.getInstance();

            // If parsing fails, the calendar keeps the current time from getInstance(), so the row
            // shows the current time instead of leaving the date blank.
            try {
                calendar.setTime(input.parse(info.date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Output uses the full weekday and month names, an unpadded day and 12-hour time with
            // an AM/PM marker.
            SimpleDateFormat output = new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm aaa", Locale.US);
            date.setText(output.format(calendar.getTime()));
        } else {
            date.setText("");
        }

        //Cut the snippet off before any "Read more:" text
        if (info.snippet.indexOf("Read more:") > 1) {
            info.snippet = info.snippet.substring(0,
                    info.snippet.indexOf("Read more:") - 1);
        }

        //See if article has image in the article
        image.setVisibility(View.VISIBLE);
        if (info.image != null) {
            imageDownloader.download(info.image, image);
        } else {
            //See if content contains src="...url..."
            Pattern p = Pattern.compile("src\\s*=\\s*\"([^\"]+)\"(.*)");
            Matcher m = p.matcher(info.snippet);

            if (m.matches()) {
                imageDownloader.download(m.group(1), image);
            } else {
                image.setVisibility(View.GONE);
            }
        }

        //Strip any html formatting. Replace all with empty string.
        String lyricsFinal = info.snippet.replaceAll("\\<.*?\\>", "");
        content.setText(Html.fromHtml(lyricsFinal));

        return v;
    }
}
