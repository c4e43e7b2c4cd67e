/*
 * Wires several advertising and analytics libraries into an activity's lifecycle. The constructor
 * derives a device identifier and has TrackingProperty read its settings from app resources.
 * OnCreate, OnResume and OnPause then act on those static settings: they start InMobi, post a
 * JumpTap conversion, activate Facebook app events, and open or close an ADBrix session. The
 * context from the constructor is kept in a static field shared by all instances, and it is cast
 * to Activity for InMobi, so it must be an Activity whenever an InMobi id is set.
 */
package com.cyvilor.adtracking;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvilor.net.HttpCall;
import com.facebook.AppEventsLogger;
import com.igaworks.adbrixtracersdk.interfaces.ADBrixManager;
import com.inmobi.commons.InMobi;

import java.util.UUID;

public class CyvilorAdTracking
{
	private static final String TAG = CyvilorAdTracking.class.getSimpleName();
    private static final String JUMPTAP_URL = "http://sa.jumptap.com/a/conversion";
    
    /**
     * Static, so constructing another instance replaces the context that every instance uses.
     * OnDestroy lets it go.
     */
    private static Context mContext = null;
    String uuid = null; 
    
    public CyvilorAdTracking(Context context)
    {
    	mContext = context;
    	uuid = CreateUUID(mContext);   	
    	// Must run before OnCreate or OnResume, because those read the static TrackingProperty
    	// fields this call fills.
    	TrackingProperty.LoadProperty(mContext);
    }

    // Init : Get UUID
    private String CreateUUID(Context context) 
    {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	String tmDevice, tmSerial, androidId;
    	// Concatenating with "" turns a null return into the text "null", so hashCode below never
    	// meets null.
    	tmDevice = "" + tm.getDeviceId();
    	tmSerial = "" + tm.getSimSerialNumber();
    	androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    	// Packs three hashes into one UUID. The ANDROID_ID hash fills the high 64 bits. In the low
    	// 64 bits, the device-id hash takes the upper 32 and the SIM serial hash the lower 32.
    	// Masking with 0xffffffffL stops a negative serial hash from sign-extending over the
    	// device-id bits.
    	UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
    	return deviceUuid.toString();
    }
    
    // Create JumpTap Request Params
    public String getJumpTapParams()
    {
    	// Falls back to the package name when no JumpTapId resource exists; uuid must already be
    	// set by the constructor.
    	return "hid="+uuid+"&app="+(TrackingProperty.JumpTapId == null ? TrackingProperty.PackageName : TrackingProperty.JumpTapId)+"&event=Download";
    }
    
    // Send Http Request
    public void SendHttp(final String url, final String params, final String methodType)
    {
        // Runs the request on a new thread so the calling lifecycle method returns at once;
        // nothing waits for the thread or sees its result.
        Thread Sync = new Thread()
        {
            public void run()
            {
            	Log.i(TAG,"SendHttp - start");
            	HttpCall.Send(url,params,methodType);
            	Log.i(TAG,"SendHttp - end");
            }
        };
         
        Sync.start();

    }
    
    public void OnCreate()
    {
    	if( TrackingProperty.InMobiId != null && TrackingProperty.InMobiId.length() > 0 )
    	{
    		// This cast requires the constructor's context to be an Activity.
    		InMobi.initialize((Activity)mContext, TrackingProperty.InMobiId);
    	}

    	if( TrackingProperty.bUseJumpTap )
    	{
	    	// Request 
	    	SendHttp(JUMPTAP_URL, getJumpTapParams(), "POST");
    	}
    }
    
    public void OnPause()
    {
    	if( TrackingProperty.bUseAdBrix )
    	{
    		ADBrixManager.endSession();
    	}
    }
    
    public void OnResume()
    {
    	if( TrackingProperty.FacebookId != null && TrackingProperty.FacebookId.length() > 0 )
    	{
    		AppEventsLogger.activateApp(mContext, TrackingProperty.FacebookId);
    	}
    	
    	if( TrackingProperty.bUseAdBrix )
    	{
    		ADBrixManager.startSession(mContext);
    	}
    }
    
    public void OnDestroy()
    {
    	mContext = null;
    }
}
