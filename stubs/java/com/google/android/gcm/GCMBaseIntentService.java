// Stand-in for the GCM client library's base service (com.google.android.gcm.GCMBaseIntentService).
// Not the real library: it turns registration and message intents into the four callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		Context context = getApplicationContext();
		String action = intent.getAction();

		if (ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
				onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
			} else if (error != null) {
				onError(context, error);
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			// Every received intent reaches onMessage here, whereas the GCM library passes a
			// message_type of deleted_messages to onDeletedMessages instead.
			onMessage(context, intent);
		}
	}
}
