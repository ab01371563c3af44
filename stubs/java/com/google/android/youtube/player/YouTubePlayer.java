// Stand-in for the YouTube Android Player API's YouTubePlayer interface. Not the real library: only
// the members the app uses; YouTubePlayerView.StandInPlayer implements it.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void loadVideo(String videoId);

	void cueVideo(String videoId);

	void play();

	int getCurrentTimeMillis();

	void setShowFullscreenButton(boolean show);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	enum ErrorReason {
		EMBEDDING_DISABLED,
		NETWORK_ERROR,
		NOT_PLAYABLE,
		UNKNOWN
	}
}
