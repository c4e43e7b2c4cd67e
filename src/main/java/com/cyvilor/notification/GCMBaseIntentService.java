/*
 * Handles each push intent on the IntentService worker thread, one at a time, and routes it by
 * action to the abstract hooks a subclass implements. The registration id is stored through
 * GCMRegistrar before the hook runs, so a hook that reads it already sees the new value.
 */
package com.cyvilor.notification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the push service's intents (started by GCMBroadcastReceiver) and turns them into
 * calls: a registration result stores the id and calls onRegistered, onUnregistered or onError
 * (onRecoverableError first for SERVICE_NOT_AVAILABLE, which registers again when it answers
 * true); a message calls onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {
	static final String TAG = "GCMBaseIntentService";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	/**
	 * Kept only for registering again after SERVICE_NOT_AVAILABLE.
	 */
	final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		// The name given to the worker thread.
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/** True (the default) registers again. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		} else if (ACTION_REGISTRATION.equals(action)) {
			String id = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");
			// Checked in this order, so an intent with a registration id counts as registered even
			// when it also carries an error or an unregistered extra.
			if (id != null) {
				GCMRegistrar.setRegistrationId(context, id);
				onRegistered(context, id);
			} else if (unregistered != null) {
				// "" is what getRegistrationId reports when there is no id.
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, unregistered);
			} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// Registers again at once with the constructor's sender ids. Returning false drops
				// the error without calling onError.
				if (onRecoverableError(context, error))
					GCMRegistrar.register(context, senderIds);
			} else {
				// Also reached when the intent has none of the three extras; errorId is then null.
				onError(context, error);
			}
		} else {
			Log.w(TAG, "unknown intent " + action);
		}
	}
}
