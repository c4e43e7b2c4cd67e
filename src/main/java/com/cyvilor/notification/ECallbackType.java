/*
 * Chooses which engine call PushCallback.NativeRun makes with its arguments.
 */
package com.cyvilor.notification;

/** What a PushCallback hands to the engine. */
public enum ECallbackType {
	PUSH_REGISTER,
	PUSH_EVENTS,
}
