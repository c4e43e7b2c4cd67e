/*
 * Copies the broadcast with its action and extras and sends it as an explicit service start to
 * CyvilorGCMIntentService, so the handling runs outside the receiver's short callback.
 */
package com.cyvilor.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the push service's broadcasts (registration results and messages) and hands them to
 * CyvilorGCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, CyvilorGCMIntentService.class));
	}
}
