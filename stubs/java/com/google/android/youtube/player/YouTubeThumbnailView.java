// Stand-in for the YouTube Android Player API's YouTubeThumbnailView. Not the real library: an
// ImageView usable from layouts; initialize() succeeds at once with a YouTubeThumbnailLoader.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {
	private YouTubeThumbnailLoader loader;

	public YouTubeThumbnailView(Context context) {
		super(context);
	}

	public YouTubeThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YouTubeThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void initialize(String developerKey, OnInitializedListener listener) {
		if (loader == null) {
			loader = new YouTubeThumbnailLoader();
		}
		listener.onInitializationSuccess(this, loader);
	}

	/** Stand-in accessor for tests: the loader handed out by initialize, or null before it. */
	public YouTubeThumbnailLoader getLoader() {
		return loader;
	}

	public interface OnInitializedListener {
		void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

		void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult errorReason);
	}
}
