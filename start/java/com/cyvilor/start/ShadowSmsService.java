// Stand-in for the phone's SMS service (a device part that Robolectric, the host here, lacks):
// divides a message into the parts that the service would send, 160 characters for one part (70
// where a character is outside 7-bit ASCII) and 153 (67) for each part of a longer message. All
// else is Robolectric's own SmsManager shadow. Registered in robolectric.properties.
package com.cyvilor.start;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class ShadowSmsService extends ShadowSmsManager {
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		// One character of 128 or more switches the whole message to the smaller sizes.
		boolean ascii = text.chars().allMatch(c -> c < 128);
		int single = ascii ? 160 : 70, part = ascii ? 153 : 67;
		ArrayList<String> parts = new ArrayList<String>();
		// E.g. 200 ASCII characters exceed 160 and split at 0 and 153 into 153 and 47; an empty
		// text gives one empty part. Lengths count UTF-16 chars.
		if (text.length() <= single) {
			parts.add(text);
			return parts;
		}
		for (int i = 0; i < text.length(); i += part)
			parts.add(text.substring(i, Math.min(text.length(), i + part)));
		return parts;
	}
}
