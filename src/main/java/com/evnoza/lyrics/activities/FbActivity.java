/*
 * Posts a message to Facebook through the Facebook SDK Session and Request classes, either as a
 * status update or, when an "imageFilePath" extra is given, as a photo upload captioned with the
 * message. onCreate reads the extras and finds or opens a session; SessionStatusCallback shows the
 * editing dialog once the session opens. The Share button checks the publish permissions the post
 * needs and, if any are missing, requests them and runs the post from the permission callback. A
 * successful post, a login failure, a cancelled dialog and a failed photo post finish the
 * activity; a failed status update leaves it open.
 */
package com.evnoza.lyrics.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.evnoza.lyrics.R;
import com.evnoza.utilities.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class FbActivity extends Activity {

	private ProgressDialog progressDialog;
	private String message;
	private String imageFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Intent starts
		Intent i = getIntent();
		// The extras bundle must be present; a missing "message" or "imageFilePath" just leaves
		// that field null, and a null imageFilePath selects the status-update path.
		Bundle params = i.getExtras();
		message = params.getString("message");
		imageFilePath = params.getString("imageFilePath");

		// Session init on activity start
		Session session = Session.getActiveSession();
		// Sessions are tried in order: the active one, then one restored from cache, then a new
		// session made active, opening it for read only if a cached token was loaded.
		if (session == null) {
			session = Session.openActiveSessionFromCache(this);
			if (session == null) {
				session = new Session(this);
				Session.setActiveSession(session);
				if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
					session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
				}
			}
		}

		// A session that is neither opened nor closed is opened for read here; otherwise
		// openActiveSession is called with login UI allowed, and either way statusCallback later
		// shows the dialog.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}

	}

	/**
	 * Initialized when the instance is built, before onCreate runs, so it is non-null when
	 * onCreate passes it to the session.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes login and permission results back to the active session so its pending open or
		// permission request can complete and fire its callback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	public void showDialog() {

		// Create a new Layout for adding custom things
		LinearLayout layout = new LinearLayout(new ContextThemeWrapper(this, R.style.AppBaseTheme));

		// setPadding takes pixels, so this spacing varies with screen density.
		layout.setPadding(15, 5, 15, 0);

		// the textview
		TextView text = new TextView(this);
		final EditText input = new EditText(this);
		TextView error = new TextView(this);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(input, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(error, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		text.setText(R.string.message_facebook_share);
		input.setText(message);
		input.setSingleLine(false);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.title_facebook_share).setView(layout).setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String inputText = input.getText().toString();
				// Empty text posts nothing and shows nothing further.
				if (StringUtils.isNullOrEmpty(inputText)) {
					return;
				} else {
					// check session has been established yet
					Session session = Session.getActiveSession();
					if (session == null) {
						session = Session.openActiveSessionFromCache(getApplicationContext());
					} // end session = null

					// has session been established?
					if (session != null && session.isOpened()) {
						if (imageFilePath != null) {
							// A photo post needs both permissions in permissionsPhoto; a status
							// update needs only permissionsStatus.
							if (hasRequiredPermissions(session, permissionsPhoto)) {
								performPhotoUpload(inputText);
							} else {
								getRequiredPermissions(session, permissionsPhoto, new Runnable() {
									@Override
									public void run() {
										performPhotoUpload(inputText);
									}
								}); // end getRequiredPermissions
							} // end hasRequiredPermissions (Photo)
						} else {
							if (hasRequiredPermissions(session, permissionsStatus)) {
								performStatusUpdate(inputText);
							} else {
								getRequiredPermissions(session, permissionsStatus, new Runnable() {
									@Override
									public void run() {
										performStatusUpdate(inputText);
									}
								}); // end getRequiredPermissions
							} // end hasRequiredPermissions (Status)
						} // end no photo conditional

					} // end checking for fb session opened
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		}).show();

	}

	/*
	 * * PERFORM FB ACTIONS
	 */

	public void performStatusUpdate(final String inputText) {
		Session session = Session.getActiveSession();
		Request request = Request.newStatusUpdateRequest(session, inputText, new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					// Success closes the activity; on failure only a toast is shown and the
					// activity stays open.
					Toast.makeText(getApplicationContext(), "Status posted successfully.", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "Status posted failed.", Toast.LENGTH_SHORT).show();
				}
			}

		});
		request.executeAsync();
	}

	public void performPhotoUpload(final String inputText) {
		Session session = Session.getActiveSession();
		File file = new File(imageFilePath);
		try {
			Request request = Request.newUploadPhotoRequest(session, file, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					if (response.getError() == null) {
						Toast.makeText(getApplicationContext(), "Photo posted successfully.", Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
						finish();
					} else {
						Toast.makeText(getApplicationContext(), "Photo posted failed.", Toast.LENGTH_SHORT).show();
						progressDialog.cancel();
						finish();
					}
				}
			});
			// The typed text is sent as the photo's "message" parameter, so it becomes the
			// caption.
			request.getParameters().putString("message", inputText);
			request.executeAsync();
			// The callback dismisses this dialog on success and cancels it on failure, then
			// finishes the activity in both cases.
			progressDialog = ProgressDialog.show(this, null, "Posting tattoo...");
		} catch (FileNotFoundException e) {
			// A missing file posts nothing; the user is told and the activity closes.
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Photo posted failed.", Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	/*
	 * * END FB ACTIONS
	 */

	/*
	 * * PERMISSION FUNCTIONS
	 */

	public void getRequiredPermissions(Session session, final List<String> permissions, final Runnable then) {
		// The post runs only if the session is still open and every requested permission is now
		// granted; a closed session finishes the activity, while a refused grant on an open
		// session does nothing.
		session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, permissions).setCallback(new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					if (hasRequiredPermissions(session, permissions)) {
						then.run();
					}
				} else {
					finish();
				}

			}

		}));
	}

	// Permission Requests
	private static final List<String> permissionsStatus = Arrays.asList("publish_stream");
	/**
	 * Includes the status permission as well, so the photo path needs a superset of the status
	 * path's permissions.
	 */
	private static final List<String> permissionsPhoto = Arrays.asList("publish_stream", "photo_upload");

	public boolean hasRequiredPermissions(Session session, final List<String> permissions) {
		// True only when every listed permission is granted; an empty list is always satisfied.
		return session.getPermissions().containsAll(permissions);
	}
	/*
	 * * END PERMISSION FUNCTIONS
	 */

	/*
	 * * SESSION STATUS CALLBACK
	 */

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Login failure ends the activity. A callback with a newly opened session shows the
			// dialog; a token update (such as a permission grant) does not show it again.
			if (state == SessionState.CLOSED_LOGIN_FAILED) {
				finish();
			} else if (session.isOpened() && state != SessionState.OPENED_TOKEN_UPDATED) {
				showDialog();
			}
		}
	}

	/*
	 * * END SESSION STATUS CALLBACK
	 */

}
