// Stand-in for the YouTube Android Player API's YouTubePlayerView. Not the real library: an empty
// frame usable from layouts; initialize() succeeds at once with a player that remembers what it was
// asked to load and play.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	private StandInPlayer player;

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		if (player == null) {
			player = new StandInPlayer();
		}
		player.developerKey = developerKey;
		listener.onInitializationSuccess(this, player, false);
	}

	/** Stand-in accessor for tests: the player handed out by initialize, or null before it. */
	public StandInPlayer getPlayer() {
		return player;
	}

	public static class StandInPlayer implements YouTubePlayer {
		public String developerKey;
		/** The video given to the last loadVideo or cueVideo call. */
		public String videoId;
		/** True once play() was called or a video was loaded (loadVideo plays at once). */
		public boolean playRequested;
		public boolean showFullscreenButton = true;
		public PlayerStateChangeListener stateChangeListener;
		public boolean playing;

		private long startedAt;

		@Override
		public void loadVideo(String videoId) {
			cue(videoId);
			startPlaying();
		}

		@Override
		public void cueVideo(String videoId) {
			cue(videoId);
		}

		@Override
		public void play() {
			playRequested = true;
			if (videoId != null) startPlaying();
		}

		@Override
		public int getCurrentTimeMillis() {
			return playing ? (int) (SystemClock.uptimeMillis() - startedAt) : 0;
		}

		@Override
		public void setShowFullscreenButton(boolean show) {
			showFullscreenButton = show;
		}

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			stateChangeListener = listener;
		}

		private void cue(String id) {
			videoId = id;
			playing = false;
			if (stateChangeListener != null) {
				stateChangeListener.onLoading();
				stateChangeListener.onLoaded(id);
			}
		}

		private void startPlaying() {
			playRequested = true;
			if (playing) return;
			playing = true;
			startedAt = SystemClock.uptimeMillis();
			if (stateChangeListener != null) stateChangeListener.onVideoStarted();
		}
	}
}
