/*
 * A base for player screens that passes lifecycle calls to an ActionBarSherlock wrapper and
 * handles a failed player initialisation. A recoverable failure shows the player's own error
 * dialog under request code 1. When that dialog's activity returns, onActivityResult initialises
 * the subclass's provider again with this listener, so the cycle repeats until initialisation
 * succeeds or fails in a way that cannot be recovered. Other failures only show a long toast
 * naming the reason.
 */
package com.evnoza.lyrics.youtube;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.ActionBarSherlock;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * A player activity with ActionBarSherlock's bar that shows the recovery dialog when the player
 * fails to initialise, and initialises again when the user comes back from it.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener {
	private static final int RECOVERY_DIALOG_REQUEST = 1;

	protected ActionBarSherlock mSherlock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wrapped before super.onCreate, so mSherlock already exists for any callback that runs
		// during it.
		mSherlock = ActionBarSherlock.wrap(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		mSherlock.dispatchPostCreate(savedInstanceState);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		mSherlock.dispatchPostResume();
	}

	@Override
	protected void onStop() {
		mSherlock.dispatchStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mSherlock.dispatchDestroy();
		super.onDestroy();
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			Toast.makeText(this, "There was an error initializing the YouTube player (" + errorReason + ")",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// The result code is not checked, so cancelling the dialog also starts another
			// attempt.
			getYouTubePlayerProvider().initialize("YOUR_YOUTUBE_API_KEY", this);
		}
	}

	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
