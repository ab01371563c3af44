// Stand-in for the Facebook Android SDK's Session (sign-in). Not the real library: there is no
// login screen; a session opens at once and calls the request's callback, and requested
// permissions are granted at once. Every callback given to the session (open and permission
// requests) hears each later state change, as the SDK's session callbacks do. The "token" (the
// granted permissions) is cached in SharedPreferences so a later session loads it, as the SDK's
// token cache does.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {
	private static final String CACHE = "com.facebook.standin.SessionCache";
	private static final String KEY_PERMISSIONS = "permissions";

	private static volatile Session activeSession;

	private final Context context;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;

	public Session(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		SharedPreferences cache = cache();
		if (cache.contains(KEY_PERMISSIONS)) {
			String saved = cache.getString(KEY_PERMISSIONS, "");
			if (saved.length() > 0) permissions.addAll(Arrays.asList(saved.split(",")));
			state = SessionState.CREATED_TOKEN_LOADED;
		} else {
			state = SessionState.CREATED;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens and activates a session from the cached token; null when no token is cached. */
	public static Session openActiveSessionFromCache(Context context) {
		Session session = new Session(context);
		if (session.state != SessionState.CREATED_TOKEN_LOADED) return null;
		setActiveSession(session);
		session.open(null);
		return session;
	}

	/** Opens and activates a new session if a token is cached or login is allowed; else null. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		if (session.state != SessionState.CREATED_TOKEN_LOADED && !allowLoginUI) return null;
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public void openForRead(OpenRequest request) {
		open(request == null ? null : request.callback);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
		}
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) permissions.add(permission);
		}
		state = SessionState.OPENED_TOKEN_UPDATED;
		saveToken();
		notifyCallbacks(request.callback);
	}

	/** No login or permission screen is ever started, so there is no result to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void open(StatusCallback callback) {
		// An already open session only notifies its callbacks again here, whereas the Facebook SDK
		// throws UnsupportedOperationException when asked to open a session that is already open.
		if (!isOpened()) {
			state = SessionState.OPENED;
			saveToken();
		}
		notifyCallbacks(callback);
	}

	private void notifyCallbacks(StatusCallback added) {
		if (added != null) callbacks.add(added);
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, null);
		}
	}

	private void saveToken() {
		cache().edit().putString(KEY_PERMISSIONS, TextUtils.join(",", permissions)).commit();
	}

	private SharedPreferences cache() {
		return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) { }

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
