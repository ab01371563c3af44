// Stand-in for the Facebook Android SDK's Request (Graph API posting). Not the real library: nothing
// goes over the network; a post made through an open session holding "publish_stream" is recorded
// in Request.posted, and the callback gets a Response on the main thread, as executeAsync does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {
	private static final String TAG = "FacebookRequest";

	/** Every successful post, in order. */
	public static final List<Post> posted = Collections.synchronizedList(new ArrayList<Post>());

	private final Session session;
	private final String graphPath;
	private final Bundle parameters = new Bundle();
	private final File photo;
	private final Callback callback;

	private Request(Session session, String graphPath, File photo, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.photo = photo;
		this.callback = callback;
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		Request request = new Request(session, "me/feed", null, callback);
		request.parameters.putString("message", message);
		return request;
	}

	public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(file == null ? "null" : file.getPath());
		}
		return new Request(session, "me/photos", file, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	/** Records the post now and delivers the Response to the callback on the main looper. */
	public void executeAsync() {
		FacebookRequestError error = null;
		// The Facebook SDK does not check the session's permissions before it sends a request;
		// there, errors like these come back from the Graph API in the Response.
		if (session == null || !session.isOpened()) {
			error = new FacebookRequestError(2500, "An active access token must be used.");
		} else if (!session.getPermissions().contains("publish_stream")) {
			error = new FacebookRequestError(200, "The user hasn't authorized the application to perform this action.");
		} else {
			Post post = new Post(graphPath, parameters.getString("message"), photo == null ? null : photo.getPath());
			posted.add(post);
			Log.i(TAG, "posted " + post);
		}

		final Response response = new Response(error);
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onCompleted(response);
				}
			});
		}
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	/** One recorded post: graphPath "me/feed" (status) or "me/photos" (photo with caption). */
	public static class Post {
		public final String graphPath;
		public final String message;
		/** The uploaded file's path; null for a status update. */
		public final String photoPath;

		Post(String graphPath, String message, String photoPath) {
			this.graphPath = graphPath;
			this.message = message;
			this.photoPath = photoPath;
		}

		@Override
		public String toString() {
			return graphPath + " message=" + message + (photoPath != null ? " photo=" + photoPath : "");
		}
	}
}
