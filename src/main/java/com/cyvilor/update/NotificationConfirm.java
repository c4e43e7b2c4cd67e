/*
 * An activity that finishes during its own creation and shows nothing.
 */
package com.cyvilor.update;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened from the download notification: closes at once, which brings the user back to the game
 * and its update screen.
 */
public class NotificationConfirm extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called right after super.onCreate, so the activity never draws and the task below it
		// comes forward.
		finish();
	}
}
