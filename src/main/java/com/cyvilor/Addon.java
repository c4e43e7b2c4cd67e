/*
 * Connects native code with an address-book add-on reached through the Cyvilor class. The
 * constructor starts the add-on with Cyvilor.Sync only when that class can be loaded, then stores
 * itself in the static Me. After that, the static request methods forward to Cyvilor; before that,
 * they only log an error. Results come back through the EventListener callbacks and are passed to
 * the native methods, either directly or queued on EventQueue as NativeCallBack events.
 * CallbackJavaFunc goes the other way, queuing a MainCallBack that hands a type and message to
 * CallbackCore.
 */
package com.cyvilor;

import android.app.Activity;
import android.util.Log;

import com.cyvilor.addressbook.Cyvilor;
import com.cyvilor.callback.CallbackCore;

import java.util.List;

public class Addon implements Cyvilor.EventListener {
	static String TAG = Addon.class.getSimpleName();
	static Addon Me = null;

	/**
	 * Devmode is read from ApplicationProperty, so LoadProperty should already have run; otherwise
	 * it is still its declared false. Me is assigned whether or not Sync ran.
	 */
	public Addon(Activity act, String appId) {
		if( checkAddon("com.cyvilor.addressbook.Cyvilor") )
			Cyvilor.Sync(act,appId, ApplicationProperty.CyvilorAddressBook_Devmode, this);
		
		Me = this;
	}
	
	/**
	 * Class.forName also initializes the class. Only ClassNotFoundException maps to false; any
	 * other error propagates to the constructor.
	 */
	private boolean checkAddon (String addonName) {
	    boolean bResult = true;
	    try {
	          Class.forName(addonName);
	    } catch (ClassNotFoundException e) {
	          bResult = false;
	    }
	    return bResult;
	}	

	
	
	/**
	 * The activity is fetched from CyvilorSystem inside MainRun, when the queued event runs, not
	 * when it is pushed.
	 */
	public static void CallbackJavaFunc(final int type,final String msg) {
		EventQueue.PushEvent(new EventQueue.MainCallBack() {
			@Override
			public void MainRun() {
				CallbackCore.Instance().onNative2Java(CyvilorSystem.GetActivity(), type, msg);
			}
		});
	}
	
	
	public static void SyncMe() {
		if( Me != null )
			Cyvilor.SyncMe();
		else 
			Log.e(TAG, "Addon is not ready");
	}


	public static void SyncGetMyPushId() {
		if( Me != null )
			Cyvilor.SyncGetMyPushId();
		else 
			Log.e(TAG, "Addon is not ready");
	}
	/**
	 * Alias that only calls SyncGetMyPushId, so it gets the same null check.
	 */
	@Deprecated
	public static void GetPushId() {
		SyncGetMyPushId();
	}

	
	public static void SyncRegistMyPushId() {
		if( Me != null )
			Cyvilor.SyncRegistMyPushId();
		else 
			Log.e(TAG, "Addon is not ready");
	}
	
	
	@Deprecated
	public static void SyncPushIdRegistOnly() {
		SyncRegistMyPushId();
	}

	
	public static void SyncGameInfo( byte [] gameInfoBinaray ) {
		if( Me != null )
		Cyvilor.SyncGameInfo(gameInfoBinaray);
		else 
			Log.e(TAG, "Addon is not ready");
	}


	public static void SyncAddress() {
		if( Me != null )
			Cyvilor.SyncAddress();
			else 
				Log.e(TAG, "Addon is not ready");
	}
	
	
	public static void SendSMS(String phoneNumber,String msg) {
		if( Me != null )
			Cyvilor.SyncSendSMS(phoneNumber, msg);
			else 
				Log.e(TAG, "Addon is not ready");
	}
	
	public static void SendPush(String phoneNumber,String msg) {
		if( Me != null )
			Cyvilor.SyncSendPush(phoneNumber, msg);
			else 
				Log.e(TAG, "Addon is not ready");
	}

	
	public static void SetPushBlock(boolean bPushBlock) {
		if( Me != null )
			Cyvilor.SyncSetPushBlock(bPushBlock);
			else 
				Log.e(TAG, "Addon is not ready");
	}

	
	
	
	// / ===========================================================================
	// / 콜백 루틴 
	// / ===========================================================================
	@Override
	public void InitComplete(final boolean bSucceed,final  UserData myData ) {
		// The init and push-id results reach the native side through the event queue rather than a
		// direct call. The try here covers only the PushEvent call.
		try {
		EventQueue.PushEvent(new EventQueue.NativeCallBack() {
			@Override
			public void NativeRun() {
				nativeInitComplete(bSucceed, myData);
			}
		});
		}catch (Throwable e ){e.printStackTrace();}
	}


	
	@Override
	public void GameInfoResult( boolean bSucceed ) {
		// Catching Throwable also absorbs errors thrown by the native call, such as
		// UnsatisfiedLinkError, which are printed and dropped.
		try {
		nativeGameInfoResult(bSucceed);
		}catch (Throwable e ){e.printStackTrace();}
	} 

	@Override
	public void AddressListResult(boolean bSucceed,
			List<UserData> userList) {
		try {
		// toArray turns the list into the Object[] the native signature takes; for example, three
		// UserData entries become a three-element array. A null list throws inside the try, so the
		// native side gets no call.
		nativeAddressListResult(bSucceed, userList.toArray());
		}catch (Throwable e ){e.printStackTrace();}
	}

	@Override
	public void SMSResult(String phoneNumber, boolean bSucceed) {
		try {
		// The native method takes the flag first, the reverse of the listener's order.
		nativeSMSResult(bSucceed, phoneNumber);
		}catch (Throwable e ){e.printStackTrace();}
	}
	
	@Override
	public void PushResult(String phoneNumber, boolean bSucceed) {
		try {
		nativePushResult(bSucceed, phoneNumber);
		}catch (Throwable e ){e.printStackTrace();}
	}
	

	@Override
	public void SetPushBlockResult(boolean bSucceed) {
		try {
		nativeSetPushBlockResult(bSucceed);
		}catch (Throwable e ){e.printStackTrace();}
	}

	
	
	
	@Override
	public void LMSResult(String phoneNumber, boolean bSucceed) {
		try {
		nativeSMSResult(bSucceed, phoneNumber);
		}catch (Throwable e ){e.printStackTrace();}
	}
	
	@Override
	public void RegistMyPushIdResult(final boolean bSucceed,final String myPushId ) {
		try {
		EventQueue.PushEvent(new EventQueue.NativeCallBack() {
			@Override
			public void NativeRun() {
				nativeRegistMyPushIdResult(bSucceed, myPushId);
			}
		});
		}catch (Throwable e ){e.printStackTrace();}
	}

	@Override
	public void GetMyPushIdResult(final boolean bSucceed,final String myPushId ) {
		try {
		EventQueue.PushEvent(new EventQueue.NativeCallBack() {
			@Override
			public void NativeRun() {
				nativeGetMyPushIdResult(bSucceed, myPushId);
			}
		});
		}catch (Throwable e ){e.printStackTrace();}
	}

	static native void nativeInitComplete(boolean bSucceed,UserData myData );
	static native void nativeGameInfoResult(boolean bSucceed);
	static native void nativeAddressListResult(boolean bSucceed,
			Object [] userList);
	static native void nativeSMSResult(boolean bSucceed, String phoneNumber);
	static native void nativePushResult(boolean bSucceed, String phoneNumber);
	static native void nativeRegistMyPushIdResult(boolean bSucceed, String myPushId);
	static native void nativeGetMyPushIdResult(boolean bSucceed, String myPushId);
	static native void nativeSetPushBlockResult(boolean bSucceed);

}
