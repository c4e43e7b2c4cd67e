/*
 * Tracks whether the device has Wi-Fi and mobile data, how strong each signal is, and builds a
 * device identifier. State arrives three ways: the broadcast receiver for Wi-Fi intents, the inner
 * phone-state listener for data-connection and signal changes, and direct ConnectivityManager
 * queries in the init methods. All three write through setWifiConnected and setGsmConnected, which
 * keep the boolean flags and the mNetworkConnected bitmask in step. Callers pair onPause with
 * onResume for the phone listener and call onDestroy to unregister the broadcast receiver.
 */
package com.cyvilor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class NetworkReceiver extends BroadcastReceiver {
	static private final String TAG = "NetworkReceiver";
	static public final int NETWORK_STATE_CONNECTED = 5;
	static public final int NETWORK_STATE_CONNECTING = 6;
	static public final int NETWORK_STATE_DISCONNECTED = 7;
	static public final int NETWORK_STATE_DISCONNECTING = 8;
	static public final int NETWORK_STATE_SUSPENDED = 9;
	static public final int NETWORK_STATE_UNKNOWN = 10;

	/**
	 * Bit flags combined in mNetworkConnected, so with both links up the mask is 0x3.
	 */
	static public final int NETWORK_CONNECTED_NONE = 0x0;
	static public final int NETWORK_CONNECTED_WIFI = 0x1;
	static public final int NETWORK_CONNECTED_GSM = 0x2;
	
	static public final int WIFI_STATE_DISABLED = 0;
	static public final int WIFI_STATE_DISABLING = 1;
	static public final int WIFI_STATE_ENABLED = 2;
	static public final int WIFI_STATE_ENABLING = 3;
	static public final int WIFI_STATE_UNKNOWN = 4;
	
	/**
	 * Number of Wi-Fi buckets passed to calculateSignalLevel, which then returns 0 to 4; it is
	 * also the mobile level when a reading is above every table entry.
	 */
	static private final int MAX_SIGNAL_LEVEL = 5;
	/**
	 * Ascending dBm thresholds: a mobile reading gets the index of the first entry it is less than
	 * or equal to, and that index is its level.
	 */
	private static final int[] RSSI_LOOKUP_TABLE = new int[] { -113, -107, -103, -101, -91, -51 };
	private static NetworkReceiver mSingleton = null;
    /**
     * Written only by the two setConnected methods, so its bits always match mWifiConnected and
     * mGsmConnected.
     */
    private int mNetworkConnected = NETWORK_CONNECTED_NONE;
   
    private ConnectivityManager mConnectivityManager = null;
    private WifiManager mWifiManager = null;
    private WifiInfo mWifiInfo = null;
    private Context mContext;


	private String mWifiMacAddress;
	private String mImeiNumber;

	private String mDeviceId;

    
	private boolean mConnectedNetwork = false;
	private boolean mGsmConnected = false;
	private boolean mWifiConnected = false;
	private int mGsmSignalStrength = 0;
	private int mWifiSignalStrength = 0;
	private TelephonyManager mTelephonyManager = null;
	private GsmStateListener mGsmStateListener = null;
	private IntentFilter mNetworkFilter;

	
	public NetworkReceiver(Context context) {

		super();
      
		mContext = context;

		// Get WifiManager
		mWifiManager= (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
		
		// Get ConnectivityManager
        mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE); 

        //Get GsmSignalStrength Strength
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mGsmStateListener = new GsmStateListener();
		// Subscribes before the initial state is read below; onPause and onResume turn this
		// subscription off and on again with the same flags.
		mTelephonyManager.listen(mGsmStateListener,PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
      
		
		// Register Receiver
		mNetworkFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mNetworkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mNetworkFilter.addAction(WifiManager.RSSI_CHANGED_ACTION); // Signal Strength
		mContext.registerReceiver(this, mNetworkFilter);
		
		mImeiNumber = (mTelephonyManager != null) ? mTelephonyManager.getDeviceId() : null;
			
		if ((mWifiInfo != null) && (mWifiInfo.getMacAddress() != null)) {
			// Separators are stripped so the address can serve as a plain identifier string.
			mWifiMacAddress = mWifiInfo.getMacAddress().replace(":","").replace(".","");
		}
		else {

			// Without a MAC address a random UUID is hashed instead, so this value, and a device
			// ID derived from it, differ on every construction.
			mWifiMacAddress = getMd5(UUID.randomUUID().toString());
		}
		
		// The IMEI takes precedence; the MAC string or its random fallback is used only when no
		// IMEI is reported.
		if (mImeiNumber != null)
			mDeviceId = mImeiNumber;
		else
			mDeviceId = mWifiMacAddress;
		
		// Seeds both flags from the active network; at most one comes out true because the active
		// network has a single type.
		initGsmConnected();
		initWifiConnected();
      
		// Both levels stay 0 until the first RSSI broadcast or signal callback sets them.
		setGsmSignalStrength(0);
		setWifiSignalStrength(0);
			
	}

	
	// IMEI 
	public String getImei() {
		
		return mImeiNumber;
	}
	
	// Get Wifi MacAddress
	public String getMacAddress() {
		
		return mWifiMacAddress;
	}

	// Get Device ID
	public String getDeviceId() {
		
		return mDeviceId;
	}

	/**
	 * Hashes the string's bytes with MD5 and appends each byte as hex; toHexString drops leading
	 * zeros, so a byte below 0x10 adds one digit and the result can be shorter than 32 characters.
	 */
	private String getMd5(String str) {
		 
        MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        md.update(str.getBytes());
        byte[] digest = md.digest();
        StringBuffer result = new StringBuffer();
        for (byte b : digest) {
            result.append(Integer.toHexString(b & 0xFF));
        }
        return result.toString();
    }
    
	//GSM Connected
	public boolean isGsmConnected() {
		
		return mGsmConnected;
	}
	
	//GSM Connected
	private void setGsmConnected(boolean connected) {

		mGsmConnected = connected;
		// Sets or clears only the GSM bit: from 0x3, disconnecting GSM gives 0x3 & ~0x2 = 0x1,
		// keeping the Wi-Fi bit.
		mNetworkConnected = connected ? (mNetworkConnected | NETWORK_CONNECTED_GSM) : (mNetworkConnected & ~NETWORK_CONNECTED_GSM);
		Log.i(TAG, "setGsmConnected connected: " + mGsmConnected);
	}
	
	//Wifi Connected
	public boolean isWifiConnected() {
		
		return mWifiConnected;
	}
	
	//Wifi Connected
	private void setWifiConnected(boolean connected) {

		mWifiConnected = connected;
		// Touches only the Wi-Fi bit: from 0x3, clearing it gives 0x2.
		mNetworkConnected = connected ? (mNetworkConnected | NETWORK_CONNECTED_WIFI) : (mNetworkConnected & ~NETWORK_CONNECTED_WIFI);
		Log.i(TAG, "setWifiConnected connected: " + mWifiConnected);

	}	
	
	//Signal Strength
	public int getGsmSignalStrength() {
		
		return mGsmSignalStrength;
	}
	
	//Signal Strength
	private void setGsmSignalStrength(int strength) {

		mGsmSignalStrength = strength;
	}
	
	//Wifi Signal Strength	
	public int getWifiSignalStrength() {
		
		return mWifiSignalStrength;
	}
	
	//Wifi Signal Strength	
	private void setWifiSignalStrength(int strength) {

		mWifiSignalStrength = strength;
	}	
	
	// Network Signal Strength	
	public int getSignalStrength() {	
		
 		// Wi-Fi wins when both bits are set, and no bits gives 0; the two levels differ in range,
 		// Wi-Fi 0 to 4 and mobile 0 to 5.
 		return ((mNetworkConnected & NETWORK_CONNECTED_WIFI) == NETWORK_CONNECTED_WIFI) ? mWifiSignalStrength : ((mNetworkConnected & NETWORK_CONNECTED_GSM) == NETWORK_CONNECTED_GSM) ? mGsmSignalStrength : 0;
	}
	
	
	public void onDestroy() {
		
		mContext.unregisterReceiver(this);
	}
	public void onPause() {
		
		mTelephonyManager.listen(mGsmStateListener,PhoneStateListener.LISTEN_NONE);
	}
	public void onResume() {
		
		
		mTelephonyManager.listen(mGsmStateListener,PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		String action = intent.getAction();

		Log.i(TAG, "BroadcastReceiver action:" +  action);
		// Uses the radio state rather than association, so ENABLING and ENABLED count as connected
		// before any network is joined; every other state clears the flag.
		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			
			int state = mWifiManager.getWifiState();
			Log.i(TAG, "BroadcastReceiver Wifi State Changed Action state: "+state);
			switch (state) {
				case WifiManager.WIFI_STATE_ENABLED:
					setWifiConnected(true);
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					setWifiConnected(false);
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					setWifiConnected(false);
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					setWifiConnected(true);
					break;
				default: 
					setWifiConnected(false);
					break;
			}
		}
		else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
			
			Log.i(TAG, "BroadcastReceiver RSSI Changed Action!!!!!!!");
			
			// Reads a fresh connection info rather than the mWifiInfo cached at construction.
			WifiInfo info 	= mWifiManager.getConnectionInfo();
			
			int wifiSignalStrength = WifiManager.calculateSignalLevel(info.getRssi(), MAX_SIGNAL_LEVEL);
			
			// RSSI Signal Strength
			setWifiSignalStrength(wifiSignalStrength);
			
			Log.i(TAG, "getNetworkSignalStrength wifi signal strength:" + getWifiSignalStrength());
		}
	}
		
	public boolean isNetworkConnected() {
		
		// Uses the cached flags; isCurrentNetworkConnected re-queries the system instead.
		return isGsmConnected() || isWifiConnected();
	}
	
	public boolean isCurrentNetworkConnected() {
		
		return isCurrentGsmConnected() || isCurrentWifiConnected();
	}	
	
	// Wifi Connected
	public boolean isCurrentWifiConnected() {
		
		 // Overwrites the flag with the active network's state, replacing whatever the last
		 // broadcast set.
		 initWifiConnected();
		
		 return isWifiConnected();
	}
	
	// GSM Connected
	public boolean isCurrentGsmConnected() {
		
		initGsmConnected();
		
		return isGsmConnected();
	}	

	
	// GSM Connected
	private void initGsmConnected() {
		
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();

		// Only the active network is examined, so mobile data that is up but not active counts as
		// disconnected; CONNECTING counts as connected.
		if ((info != null) && (info.isAvailable()) && (info.getType() == ConnectivityManager.TYPE_MOBILE))  {
			
			if ((info.getState() == NetworkInfo.State.CONNECTED) || (info.getState() == NetworkInfo.State.CONNECTING)) {
				
				setGsmConnected(true);
			}	
			else {
				
				setGsmConnected(false);
			}
		}
		else {

			setGsmConnected(false);
		}		
	}	
	
	//Wifi Connected
	private void initWifiConnected() {

		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		if ((info != null) && (info.isAvailable()) && (info.getType() == ConnectivityManager.TYPE_WIFI))  {
			
			if ((info.getState() == NetworkInfo.State.CONNECTED) || (info.getState() == NetworkInfo.State.CONNECTING)) {
				
				setWifiConnected(true);
			}	
			else {
				
				setWifiConnected(false);
			}
		}
		else {
			
			setWifiConnected(false);
		}
	}   	
	
	private class GsmStateListener extends PhoneStateListener {	
		
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			
			// Calls the one-argument overload of the superclass callback.
			super.onDataConnectionStateChanged(state);
			
			switch (state) {
				case TelephonyManager.DATA_CONNECTED:

					//Gsm Network Connected
					setGsmConnected(true);
	            	
					break;
					
	            case TelephonyManager.DATA_CONNECTING: 
	            	
	            	//Gsm Network Connecting
	            	setGsmConnected(true);
	            	
	            	break;
	            	
	            case TelephonyManager.DATA_SUSPENDED: 
	            	
	            	// Gsm Network Disconnected
	            	setGsmConnected(false);
	            	
	            	break;
	            	
	            case TelephonyManager.DATA_DISCONNECTED: 
	            	
	            	// Gsm Network Disconnected
	            	setGsmConnected(false);
	            	
	            	break;	           
	            default: 
	            	
	            	// Network Disconnected
	            	setGsmConnected(false);
				            		

	        }
			
		}

		
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			int signal;
		
			super.onSignalStrengthsChanged(signalStrength);
			signal = signalStrength.getGsmSignalStrength();
			
			// Non-GSM readings replace the GSM value with the CDMA dBm figure before the level
			// lookup.
			if (signalStrength.isGsm()) {
					
				// GSM readings are ASU values, and 99 means unknown and counts as the lowest level.
				// Otherwise dBm = 2 * ASU - 113, so ASU 10 gives -93 dBm.
				if (signal != 99)
					signal = (signalStrength.getGsmSignalStrength() * 2) - 113;
				else 
					signal = RSSI_LOOKUP_TABLE[0];
			}
			else {
				
				signal = signalStrength.getCdmaDbm();
			}
			
			// Worked: ASU 10 gives -93 dBm, which first satisfies <= -91 at index 4, so level 4;
			// the unknown reading -113 gives level 0; anything above -51 matches nothing and keeps
			// level 5.
			int signalLevel = MAX_SIGNAL_LEVEL;
			for (int i = 0; i < RSSI_LOOKUP_TABLE.length; i++) {
				
				if (signal <= RSSI_LOOKUP_TABLE[i]) {
					
					signalLevel = i;
					
					break;
				}
			}
			
			setGsmSignalStrength(signalLevel);
		}
	

	}
	
}
