/*
 * Wraps one engine call and its untyped arguments, so the event queue can make the call later on
 * its own thread instead of the thread that received the push.
 */
package com.cyvilor.notification;

import com.cyvilor.EventQueue;

/**
 * Hands push values to the engine when the event queue runs it: PUSH_REGISTER (mac, app id,
 * key) goes to nativePushRegister, PUSH_EVENTS (event type, registration id) to
 * nativeCallbackPushEvent.
 */
public class PushCallback implements EventQueue.NativeCallBack {
	final ECallbackType callbackType;
	final Object[] args;

	/**
	 * The arguments must match the type: three Strings for PUSH_REGISTER, an Integer then a String
	 * for PUSH_EVENTS. Otherwise NativeRun fails with a cast or index exception.
	 */
	public PushCallback(ECallbackType callbackType, Object... args) {
		this.callbackType = callbackType;
		this.args = args;
	}

	@Override
	public void NativeRun() {
		switch (callbackType) {
		case PUSH_REGISTER:
			CyvilorGCMIntentService.nativePushRegister((String) args[0], (String) args[1], (String) args[2]);
			break;
		case PUSH_EVENTS:
			CyvilorGCMIntentService.nativeCallbackPushEvent((Integer) args[0], (String) args[1]);
			break;
		}
	}
}
