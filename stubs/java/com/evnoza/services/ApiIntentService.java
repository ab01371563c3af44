// Stand-in for the maker's shared library class com.evnoza.services.ApiIntentService (not available
// here), written from the app's calls: adds or removes the device's push registration id with the
// notification registration service over HTTP and reports 1 (success) or 2 (failure) to the
// "callback" ResultReceiver.
package com.evnoza.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.evnoza.utilities.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiIntentService extends IntentService {
	private static final String TAG = "ApiIntentService";

	public static final String DEFAULT_BASE_URL = "http://notifications.evnoza.example/api";

	public static final String ACTION_ADD_NOTIFICATION_REGISTRATION = "com.evnoza.intent.action.ADD_NOTIFICATION_REGISTRATION";
	public static final String ACTION_REMOVE_NOTIFICATION_REGISTRATION = "com.evnoza.intent.action.REMOVE_NOTIFICATION_REGISTRATION";

	public static final String EXTRA_PACKAGE_NAME = "packageName";
	public static final String EXTRA_REG_ID = "regId";
	public static final String EXTRA_CALLBACK = "callback";

	public static final int SUCCESS = 1;
	public static final int FAILURE = 2;

	public ApiIntentService() {
		super("ApiIntentService");
	}

	/** The registration service's URL: the system property notifications.api.url, or the default. */
	public static String baseUrl() {
		return System.getProperty("notifications.api.url", DEFAULT_BASE_URL);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		ResultReceiver receiver = intent.getParcelableExtra(EXTRA_CALLBACK);
		String action = intent.getAction();

		String what;
		if (ACTION_ADD_NOTIFICATION_REGISTRATION.equals(action)) {
			what = "add";
		} else if (ACTION_REMOVE_NOTIFICATION_REGISTRATION.equals(action)) {
			what = "remove";
		} else {
			Log.w(TAG, "unknown action " + action);
			send(receiver, FAILURE, null);
			return;
		}

		String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
		if (packageName == null) packageName = getPackageName();
		String regId = intent.getStringExtra(EXTRA_REG_ID);

		String url = baseUrl()
				+ "?action=" + what
				+ "&package=" + Uri.encode(packageName)
				+ "&regid=" + Uri.encode(regId == null ? "" : regId)
				+ "&di=" + Uri.encode(DeviceUtils.getDeviceId(this));

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String body = read(connection.getInputStream());
			boolean ok = "SUCCESS".equals(new JSONObject(body).optString("status"));
			send(receiver, ok ? SUCCESS : FAILURE, body);
		} catch (IOException e) {
			Log.w(TAG, what + " failed: " + e);
			send(receiver, FAILURE, null);
		} catch (JSONException e) {
			Log.w(TAG, what + " answer is not JSON: " + e);
			send(receiver, FAILURE, null);
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static void send(ResultReceiver receiver, int code, String response) {
		if (receiver == null) return;
		Bundle result = new Bundle();
		if (response != null) result.putString("response", response);
		receiver.send(code, result);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
