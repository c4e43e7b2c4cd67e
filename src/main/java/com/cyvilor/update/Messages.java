/*
 * Looks up updater texts by key from one bundle, loaded once, and returns a visible marker instead
 * of failing when a key is absent.
 */
package com.cyvilor.update;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The updater's texts, from com/cyvilor/update/messages.properties (UTF-8).
 */
public class Messages {
	/**
	 * Loaded once, when the class initializes; if the base bundle cannot be found, getBundle
	 * throws there and every later use of the class fails.
	 */
	static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.cyvilor.update.messages");

	/** The text of a key; "!key!" when the bundle lacks it. */
	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields, for example, "!title!" for "title", so the gap shows on screen
			// rather than crashing.
			return "!" + key + "!";
		}
	}

	public static Locale getLocale() {
		return BUNDLE.getLocale();
	}
}
