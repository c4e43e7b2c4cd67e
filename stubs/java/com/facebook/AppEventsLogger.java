// Stand-in for Facebook's SDK (not here): activateApp only records the app id it was given.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static String activatedAppId = null;

	/**
	 * Facebook's SDK also logs an app-activation event for its servers; this stub sends nothing.
	 */
	public static void activateApp(Context context, String appId) {
		activatedAppId = appId;
		Log.i("AppEventsLogger", "activateApp " + appId);
	}
}
