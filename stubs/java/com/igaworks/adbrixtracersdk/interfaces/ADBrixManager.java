// Stand-in for IGAWorks' AdBrix SDK (not here): it only counts the sessions it is told of.
package com.igaworks.adbrixtracersdk.interfaces;

import android.content.Context;
import android.util.Log;

public class ADBrixManager {
	public static boolean inSession = false;
	public static int sessions = 0;

	public static void startSession(Context context) {
		inSession = true;
		sessions++;
		Log.i("ADBrixManager", "startSession " + sessions);
	}

	public static void endSession() {
		inSession = false;
		Log.i("ADBrixManager", "endSession " + sessions);
	}
}
