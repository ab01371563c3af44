// Stand-in for the maker's shared library class com.evnoza.services.BaseGCMIntentService (not
// available here), written from the app's calls: keeps the server registration in step with the GCM
// id and posts a notification for each message that opens the app's main activity.
package com.evnoza.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public abstract class BaseGCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "BaseGCMIntentService";

	public static final String CHANNEL_ID = "push_notifications";
	public static final int NOTIFICATION_ID = 1;

	/** The activity a notification opens. */
	public abstract Class<? extends Activity> getMainActivityClass();

	@Override
	protected void onRegistered(final Context context, String registrationId) {
		Log.i(TAG, "registered " + registrationId);
		Intent intent = new Intent(context, ApiIntentService.class);
		intent.setAction(ApiIntentService.ACTION_ADD_NOTIFICATION_REGISTRATION);
		intent.putExtra(ApiIntentService.EXTRA_PACKAGE_NAME, context.getPackageName());
		intent.putExtra(ApiIntentService.EXTRA_REG_ID, registrationId);
		intent.putExtra(ApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				GCMRegistrar.setRegisteredOnServer(context, resultCode == ApiIntentService.SUCCESS);
			}
		});
		context.startService(intent);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "unregistered " + registrationId);
		// The id is gone from the device, so it no longer counts as registered on the server.
		GCMRegistrar.setRegisteredOnServer(context, false);
		if (registrationId == null || registrationId.length() == 0) return;

		Intent intent = new Intent(context, ApiIntentService.class);
		intent.setAction(ApiIntentService.ACTION_REMOVE_NOTIFICATION_REGISTRATION);
		intent.putExtra(ApiIntentService.EXTRA_PACKAGE_NAME, context.getPackageName());
		intent.putExtra(ApiIntentService.EXTRA_REG_ID, registrationId);
		context.startService(intent);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		CharSequence contentTitle = title != null ? title : label;
		CharSequence contentText = message != null ? message : label;

		Intent open = new Intent(context, getMainActivityClass());
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (title != null) open.putExtra("title", title);
		if (message != null) open.putExtra("message", message);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setTicker(contentText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "GCM error " + errorId);
	}
}
