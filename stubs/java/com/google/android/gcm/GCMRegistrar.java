// Stand-in for the GCM client library's registrar (com.google.android.gcm.GCMRegistrar). Not the
// real library: there is no push service; the registration id and the "registered on server" flag
// live in SharedPreferences, and register/unregister hand a registration intent straight to the
// app's GCMBaseIntentService subclass.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() { }

	/**
	 * This does nothing here, whereas the GCM library throws UnsupportedOperationException when
	 * the device cannot use GCM.
	 */
	public static void checkDevice(Context context) { }

	/**
	 * This does nothing here, whereas the GCM library throws IllegalStateException when the
	 * manifest lacks the permissions or receiver that GCM needs.
	 */
	public static void checkManifest(Context context) { }

	/** The stored registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		// The id survives app updates here, whereas the GCM library clears the stored id when the
		// app's version code changes.
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		// The flag never expires here, whereas the GCM library treats it as false once its
		// lifespan, a week by default, has passed.
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/** Makes a new registration id, stores it and delivers it to the app's GCM service. */
	public static void register(Context context, String... senderIds) {
		String regId = "standin-" + UUID.randomUUID().toString().replace("-", "");
		setRegistrationId(context, regId);
		Log.i(TAG, "registered " + regId + " for senders " + java.util.Arrays.toString(senderIds));
		Intent intent = serviceIntent(context);
		if (intent != null) {
			intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
			context.startService(intent);
		}
	}

	/** Clears the registration id and tells the app's GCM service the old id was unregistered. */
	public static void unregister(Context context) {
		String oldId = getRegistrationId(context);
		setRegistrationId(context, "");
		Log.i(TAG, "unregistered " + oldId);
		Intent intent = serviceIntent(context);
		if (intent != null) {
			intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, oldId);
			context.startService(intent);
		}
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * A registration intent aimed at the app's service: one that resolves the registration action
	 * in this package, else a declared service that extends GCMBaseIntentService, else the
	 * "<package>.GCMIntentService" or "<package>.services.GCMIntentService" class.
	 */
	private static Intent serviceIntent(Context context) {
		String pkg = context.getPackageName();
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setPackage(pkg);
		PackageManager pm = context.getPackageManager();

		List<ResolveInfo> resolved = pm.queryIntentServices(intent, 0);
		if (resolved != null) {
			for (ResolveInfo info : resolved) {
				if (info.serviceInfo != null && pkg.equals(info.serviceInfo.packageName)) {
					return intent.setClassName(pkg, info.serviceInfo.name);
				}
			}
		}

		try {
			PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_SERVICES);
			if (packageInfo.services != null) {
				for (ServiceInfo info : packageInfo.services) {
					if (isGcmService(info.name)) {
						return intent.setClassName(pkg, info.name);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) { }

		String[] conventions = { pkg + ".GCMIntentService", pkg + ".services.GCMIntentService" };
		for (String name : conventions) {
			if (isGcmService(name)) {
				return intent.setClassName(pkg, name);
			}
		}
		Log.w(TAG, "no GCMBaseIntentService found in " + pkg);
		return null;
	}

	private static boolean isGcmService(String className) {
		try {
			return GCMBaseIntentService.class.isAssignableFrom(Class.forName(className));
		} catch (ClassNotFoundException e) {
			return false;
		} catch (LinkageError e) {
			return false;
		}
	}
}
