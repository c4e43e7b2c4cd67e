// Stand-in for the maker's address-book add-on (not here; its server is not reachable). Each call
// answers its listener at once, from what the call itself was given and from the phone's own
// contacts; nothing is sent anywhere.
package com.cyvilor.addressbook;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sync stores the activity, app id and listener in static fields that every other call reads, so
 * it must run first; the push id stays null, and SyncGetMyPushId reports failure, until
 * SyncRegistMyPushId derives it from the app id and package name.
 */
public class Cyvilor {
	public interface EventListener {
		class UserData {
			public String name;
			public String phoneNumber;

			public UserData(String name, String phoneNumber) {
				this.name = name;
				this.phoneNumber = phoneNumber;
			}
		}

		void InitComplete(boolean bSucceed, UserData myData);
		void GameInfoResult(boolean bSucceed);
		void AddressListResult(boolean bSucceed, List<UserData> userList);
		void SMSResult(String phoneNumber, boolean bSucceed);
		void LMSResult(String phoneNumber, boolean bSucceed);
		void PushResult(String phoneNumber, boolean bSucceed);
		void SetPushBlockResult(boolean bSucceed);
		void RegistMyPushIdResult(boolean bSucceed, String myPushId);
		void GetMyPushIdResult(boolean bSucceed, String myPushId);
	}

	/** Longer messages than this go as LMS. */
	static final int SMS_MAX_BYTES = 80;

	static Activity activity;
	static String appId;
	static EventListener listener;
	static String myPushId = null;

	public static void Sync(Activity act, String id, boolean devmode, EventListener l) {
		activity = act;
		appId = id;
		listener = l;
		SyncMe();
	}

	public static void SyncMe() {
		listener.InitComplete(appId != null && appId.length() > 0, new EventListener.UserData(activity.getPackageName(), null));
	}

	public static void SyncRegistMyPushId() {
		myPushId = UUID.nameUUIDFromBytes((appId + activity.getPackageName()).getBytes()).toString();
		listener.RegistMyPushIdResult(true, myPushId);
	}

	public static void SyncGetMyPushId() {
		listener.GetMyPushIdResult(myPushId != null, myPushId);
	}

	public static void SyncGameInfo(byte[] gameInfo) {
		listener.GameInfoResult(gameInfo != null && gameInfo.length > 0);
	}

	public static void SyncAddress() {
		List<EventListener.UserData> users = new ArrayList<EventListener.UserData>();
		String[] columns = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor c = null;
		try {
			c = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, null);
			while (c != null && c.moveToNext())
				users.add(new EventListener.UserData(c.getString(0), c.getString(1)));
		} catch (Exception e) {
			listener.AddressListResult(false, users);
			return;
		} finally {
			if (c != null)
				c.close();
		}
		listener.AddressListResult(true, users);
	}

	public static void SyncSendSMS(String phoneNumber, String msg) {
		boolean ok = phoneNumber != null && phoneNumber.length() > 0 && msg != null && msg.length() > 0;
		if (ok && msg.getBytes().length > SMS_MAX_BYTES)
			listener.LMSResult(phoneNumber, true);
		else
			listener.SMSResult(phoneNumber, ok);
	}

	public static void SyncSendPush(String phoneNumber, String msg) {
		listener.PushResult(phoneNumber, phoneNumber != null && phoneNumber.length() > 0 && msg != null);
	}

	public static void SyncSetPushBlock(boolean bPushBlock) {
		listener.SetPushBlockResult(true);
	}
}
