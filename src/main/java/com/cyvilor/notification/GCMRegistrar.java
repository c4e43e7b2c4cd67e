/*
 * Static helpers for push registration. checkDevice and checkManifest throw early when the device
 * or the manifest can't receive pushes, and register sends the request. The id lives in a private
 * SharedPreferences file that GCMBaseIntentService writes and getRegistrationId reads;
 * registration answers asynchronously, so the stored id stays "" until the answer has been stored.
 */
package com.cyvilor.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvilor.elgardlang.Manifest;

/**
 * Registration with the push service: asks it for an id (the answer comes back as a REGISTRATION
 * intent to GCMBaseIntentService, which stores it) and keeps the stored id.
 */
public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	public static void checkDevice(Context context) {
		// Android versions below 2.2 (API 8) get an exception instead of a registration.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			throw new UnsupportedOperationException("push needs Android 2.2 or later");
	}

	/** The manifest must declare the app's C2D_MESSAGE permission. */
	public static void checkManifest(Context context) {
		try {
			// getPermissionInfo throws NameNotFoundException for an unknown permission, which is
			// turned into an IllegalStateException.
			context.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("the manifest lacks " + Manifest.permission.C2D_MESSAGE);
		}
	}

	/** The stored id; "" when none. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String id) {
		// commit writes synchronously before returning.
		preferences(context).edit().putString(PROPERTY_REG_ID, id).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(PUSH_SERVICE_PACKAGE);
		// A broadcast PendingIntent made by this context tells the push service which app is
		// asking.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// Sender ids "1" and "2" are sent as "1,2".
		intent.putExtra("sender", String.join(",", senderIds));
		context.startService(intent);
	}

	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
