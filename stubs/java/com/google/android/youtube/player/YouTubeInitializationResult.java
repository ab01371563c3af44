// Stand-in for the YouTube Android Player API's YouTubeInitializationResult. Not the real library:
// the stand-in views never fail, so these only serve failure handlers.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public enum YouTubeInitializationResult {
	SUCCESS,
	INTERNAL_ERROR,
	NETWORK_ERROR,
	SERVICE_MISSING,
	SERVICE_VERSION_UPDATE_REQUIRED,
	SERVICE_DISABLED;

	/** True when installing, updating or enabling the YouTube app would fix the error. */
	public boolean isUserRecoverableError() {
		return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED;
	}

	/** A dialog explaining the error; for recoverable errors its button opens the YouTube app's store page for a result. */
	public Dialog getErrorDialog(final Activity activity, final int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("YouTube")
				.setMessage("The YouTube player is not available (" + name() + ").");
		if (isUserRecoverableError()) {
			builder.setPositiveButton("Get YouTube", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.google.android.youtube")), requestCode);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
		} else {
			builder.setPositiveButton(android.R.string.ok, null);
		}
		return builder.create();
	}
}
