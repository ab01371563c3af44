/*
 * Overrides only the loading hook, with an empty body, so a view keeps its current image until the
 * fetched image or the error bitmap arrives.
 */
package com.evnoza.lyrics.utilities;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * An ImageDownloader that leaves the view's current image in place while it fetches.
 */
public class ImageDownloaderNoClean extends ImageDownloader {
	public ImageDownloaderNoClean(LruCache<String, Bitmap> cache, Bitmap temp, Bitmap error) {
		super(cache, temp, error);
	}

	@Override
	protected void showWhileLoading(ImageView imageView, Bitmap temp) {
	}
}
