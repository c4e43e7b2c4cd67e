/*
 * Receives Google Cloud Messaging pushes and registers the device for them. On a RECEIVE intent it
 * reads the Msg and Flag extras, shows Msg as a toast through a Handler, and posts a status-bar
 * notification that launches the app for flag "0" or opens the URL extra for flag "1"; every extra
 * is then logged. GCMInit checks the device and manifest and either starts registration or queues
 * the stored id, and onRegistered queues a PUSH_REGISTER callback with MAC address, package name
 * and id. The last message and flag live in static fields shared with the toast handler.
 */
package com.cyvilor.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.cyvilor.CyvilorSystem;
import com.cyvilor.EventQueue;
import com.cyvilor.NativeFunction;

import java.util.Iterator;

public class CyvilorGCMIntentService extends GCMBaseIntentService {
	/**
	 * Set by both constructors, so it points at the most recently constructed service.
	 */
	public static CyvilorGCMIntentService Ins = null;
	
	/**
	 * PUSH_EVENT_GETPUSH matches the -1 passed in Call1 and GCMInit.
	 */
	public static final int PUSH_EVENT_GETPUSH 	=	-1;
	public static final int PUSH_EVENT_RUNAPP 	=	0;
	public static final int PUSH_EVENT_URL_HTTP =	1;
	public static final int PUSH_EVENT_URL_MARKET =	2;
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// Other actions skip the notification and only have their extras logged below.
		if(action.equals("com.google.android.c2dm.intent.RECEIVE")) { // gcm 메시지 들어오면 노티
			gcm_msg = intent.getExtras().getString("Msg");
			gcm_flag = intent.getExtras().getString("Flag");
			
			// The result is discarded, but a null or non-integer Flag throws NumberFormatException
			// here, before any toast or notification.
			Integer.parseInt(gcm_flag);
			
			Log.d(tag, "Push Message : " + gcm_msg + " \t/// Flag : " + gcm_flag);
			ShowMessage();
			
			String strAppName 	= context.getPackageName();
			// The label and icon are looked up by resource name in the running package.
			int resID = getResources().getIdentifier("app_name", "string", strAppName);
			String Name = getResources().getString(resID);
			int icon = getResources().getIdentifier("icon", "drawable", strAppName);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Example: Flag "0" posts notification id 0 opening the launch intent, Flag "1" posts
			// id 1 opening URL; each type replaces only its own earlier notification, and any
			// other flag, such as "2", posts none.
			if("0".equals(gcm_flag)) { //run app type
				Name += " : news";
				Notification notification = new Notification(icon, Name, System.currentTimeMillis());
				// The notification is dismissed when tapped and plays the default sound.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				
			    PackageManager manager = getPackageManager();
			    Intent nIntent = manager.getLaunchIntentForPackage(strAppName);
			    PendingIntent pendingintent = PendingIntent.getActivity(context, 0, nIntent, 0);
			    
			    notification.setLatestEventInfo(this, Name, gcm_msg, pendingintent);
			    notificationManager.notify(0, notification);
			} else if("1".equals(gcm_flag)) { // open url type
				Name += " : link";
				Notification notification = new Notification(icon, Name, System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				 
				Intent nIntent = new Intent(Intent.ACTION_VIEW);
				String sURL = intent.getExtras().getString("URL");
				nIntent.setData(Uri.parse(sURL));
				PendingIntent pendingintent = PendingIntent.getActivity(context, 0, nIntent, 0);
				notification.setLatestEventInfo(this, Name, gcm_msg, pendingintent);
				notificationManager.notify(1, notification);
			}
		}
		
		// Logs every extra through its toString.
		Bundle b = intent.getExtras();
		for ( Iterator<String> it = b.keySet().iterator() ; it.hasNext() ; ) {
			String key = it.next();
			String data = b.get(key).toString();
			
			Log.d(tag, "onMessage. " + key + " : " + data);
		}
	}
	
	@Override
	protected void onRegistered(Context context, String regId) {
		Log.d(tag, "onRegistered. regId : " + regId);
		String mac = NativeFunction.GetMacAddress();
		String strAppName = context.getPackageName();
		// The registration reaches the rest of the app only through this queued event.
		EventQueue.PushEvent( new PushCallback( ECallbackType.PUSH_REGISTER, mac, strAppName, regId) );

	}
	
	@Override
	protected void onError(Context arg0, String errorId) {
		Log.d(tag, "onError. errorId : " + errorId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.d(tag, "onUnregistered. regId : " + regId);
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(tag, "onRecoverableError. errorId : " + errorId);
		// Defers to the base class, so its retry decision is kept.
		return super.onRecoverableError(context, errorId);
	}
	
	public static String gcm_msg 	= null;
	/**
	 * Defaults to "0", the run-app type, until a message arrives.
	 */
	public static String gcm_flag 	= "0";
	public static final String tag 		= "GCM";
	public static Activity _activity = null;
		
	public  static final String SEND_ID		= "YOUR_GCM_SENDER_ID";
	
	public CyvilorGCMIntentService() {
		// The delegated constructor already sets Ins, so the assignment below repeats it.
		this(SEND_ID);
		Ins = this;
	}
	
	public CyvilorGCMIntentService(String senderId) {
		super(senderId);
		Ins = this;
	}

	/**
	 * Created with the service, so toasts are shown on the thread that constructed it, whatever
	 * thread sends the message.
	 */
	private Handler	handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Context context = getApplicationContext();
			Toast.makeText( context, gcm_msg, 5000).show(); 
		}
	};

	public static native void nativeCallbackPushEvent(int type, String sRegID);
	public static native void nativePushRegister(String strMacAddr, String strAppID, String key);
	
	public void Call1(String sRegID)
	{
		// Queues the same PUSH_EVENTS callback that GCMInit queues for a stored id.
		EventQueue.PushEvent( new PushCallback(ECallbackType.PUSH_EVENTS, -1, sRegID, null) );
	}
	
	public static void GCMInit()
	{
		// The activity must exist before this runs, since it is the context for every registrar
		// call.
		_activity = CyvilorSystem.GetActivity();
		Log.i("GCM", "@ GCMInit ");
		// check & register GCM
		try {
			GCMRegistrar.checkDevice(_activity);
			GCMRegistrar.checkManifest(_activity);
			final String sRegID = GCMRegistrar.getRegistrationId(_activity);
			// An empty id means unregistered. register is asynchronous and its result arrives in
			// onRegistered; a stored id is queued at once. Any exception leaves push unregistered,
			// and is logged.
			if ("".equals(sRegID)) {
				GCMRegistrar.register(_activity, SEND_ID);
			} else {
				Log.d(tag, "GCM RegID : " + sRegID);
				EventQueue.PushEvent( new PushCallback(ECallbackType.PUSH_EVENTS, -1, sRegID, null) );
			}
		} catch (Exception e) {
			Log.e(tag, "GCMInit failed: " + e);
		}
	}
	
	public void ShowMessage() {
		// The worker thread only sends an empty message; the toast itself is shown by the handler,
		// which reads gcm_msg at that time.
		Thread th_worker = new Thread(new Runnable() {
			@Override
			public void run() {
        		handler.sendEmptyMessage(0);
			}
		});			

		th_worker.start();
	}
}
