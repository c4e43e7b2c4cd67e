// Stand-in for InMobi's SDK (not here): initialize only records the app id it was given.
package com.inmobi.commons;

import android.app.Activity;
import android.util.Log;

public class InMobi {
	public static String initializedAppId = null;

	/**
	 * The activity is ignored, unlike InMobi's SDK, which uses it.
	 */
	public static void initialize(Activity activity, String appId) {
		initializedAppId = appId;
		Log.i("InMobi", "initialize " + appId);
	}
}
