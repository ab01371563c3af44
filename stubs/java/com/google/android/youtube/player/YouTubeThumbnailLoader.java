// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader. Not the real library: it
// remembers the video it was given and loads no image.
package com.google.android.youtube.player;

public class YouTubeThumbnailLoader {
	private String videoId;

	YouTubeThumbnailLoader() { }

	public void setVideo(String videoId) {
		this.videoId = videoId;
	}

	/** Stand-in accessor for tests: the video last given to setVideo. */
	public String getVideoId() {
		return videoId;
	}
}
