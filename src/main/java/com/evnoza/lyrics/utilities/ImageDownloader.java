/*
 * Every call records the URL the view now wants, in a weak map shared by all instances, so views
 * that are no longer used drop out of it. A cache hit is shown at once; otherwise a background
 * fetch runs on the shared thread pool, so several images load at the same time. The fetch decodes
 * the HTTP body into a bitmap and caches it on success. Back on the main thread it shows that
 * bitmap, or the error bitmap after any failure, including an undecodable body, but only if the
 * view still wants the URL that was fetched.
 */
package com.evnoza.lyrics.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into views: a cached bitmap at once, else the temp bitmap while the image is
 * fetched in the background, then the image (cached) or the error bitmap, shown only if the view
 * still wants that URL.
 */
public class ImageDownloader {
	/** The URL each view wants now; a late answer for another URL is dropped. */
	private static final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	private final LruCache<String, Bitmap> cache;
	private final Bitmap temp;
	private final Bitmap error;

	public ImageDownloader(LruCache<String, Bitmap> cache, Bitmap temp, Bitmap error) {
		this.cache = cache;
		this.temp = temp;
		this.error = error;
	}

	public void download(String url, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		// Recorded even on a cache hit, so that a fetch still running for the view's old URL is
		// not shown over the new image.
		wanted.put(imageView, url);
		Bitmap cached = url == null ? null : cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		showWhileLoading(imageView, temp);
		new Fetch(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected void showWhileLoading(ImageView imageView, Bitmap temp) {
		imageView.setImageBitmap(temp);
	}

	private class Fetch extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView imageView;

		Fetch(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				InputStream in = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
					connection.disconnect();
				}
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				cache.put(url, bitmap);
			}
			// String.valueOf lets a null URL compare as "null". Example: a view asks for a.png and
			// then b.png; if a.png arrives first, it is cached but not shown.
			if (String.valueOf(url).equals(String.valueOf(wanted.get(imageView)))) {
				imageView.setImageBitmap(bitmap != null ? bitmap : error);
			}
		}
	}
}
