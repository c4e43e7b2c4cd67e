/*
 * Drives the NetworkReceiver that NativeFunction hands out through the same inputs Android gives
 * it: Wi-Fi state and RSSI broadcasts, and the PhoneStateListener the receiver registers with the
 * TelephonyManager. Each test first launches the activity through Launcher, so the receiver and
 * its listener exist before the test reads them. Every broadcast is followed by Launcher.idle so
 * the receiver has handled it before the asserts run, while listener callbacks are invoked
 * directly on the test thread. The last test builds fresh receivers to check how the device id
 * falls back from IMEI to MAC to a random hex value.
 */
package com.cyvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.start.Launcher;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The network monitor follows broadcasts and telephony callbacks. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	CyvilorActivity activity;
	WifiManager wifi;
	TelephonyManager tm;

	/**
	 * Runs before each test. The managers come from the launched activity, so shadow changes reach
	 * the same services the receiver reads.
	 */
	@Before
	public void start() throws Exception {
		activity = Launcher.launch().get();
		wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Builds a SignalStrength whose GSM flag, ASU and CDMA dBm are fixed by overriding the three
	 * getters. Every other getter keeps its default.
	 */
	static SignalStrength signal(final boolean gsm, final int asu, final int cdmaDbm) {
		return new SignalStrength() {
			public boolean isGsm() { return gsm; }
			public int getGsmSignalStrength() { return asu; }
			public int getCdmaDbm() { return cdmaDbm; }
		};
	}

	/**
	 * Finds the listener registered for LISTEN_SIGNAL_STRENGTHS by calling a non-public method of
	 * Robolectric's ShadowTelephonyManager through reflection. Returns the first listener, or null
	 * when none is registered; that null is how the pause check sees the listener removed.
	 */
	PhoneStateListener listener() throws Exception {
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		for (Object l : (Iterable<?>) listeners.invoke(shadowOf(tm), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS))
			return (PhoneStateListener) l;
		return null;
	}

	/**
	 * Sets the shadow Wi-Fi state, announces it by broadcast and idles the looper, so the receiver
	 * has seen the change before the caller asserts.
	 */
	void wifiState(int state) {
		shadowOf(wifi).setWifiState(state);
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		Launcher.idle();
	}

	@Test
	public void signalStrengthFollowsTheConnectedKind() throws Exception {
		NetworkReceiver network = NativeFunction.getNetworkReceiver();
		PhoneStateListener phone = listener();
		wifiState(WifiManager.WIFI_STATE_ENABLED);
		shadowOf(wifi.getConnectionInfo()).setRssi(-60);
		activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		Launcher.idle();
		assertTrue(network.isWifiConnected());
		// With RSSI -60, the Wi-Fi level must equal calculateSignalLevel for five levels. While
		// Wi-Fi is connected, the overall strength is that Wi-Fi level.
		assertEquals(WifiManager.calculateSignalLevel(-60, 5), network.getWifiSignalStrength());
		assertEquals(network.getWifiSignalStrength(), network.getSignalStrength());

		// Mobile data comes up on LTE with ASU 10, then Wi-Fi is switched off, so the overall
		// strength must move to the GSM level. ASU 10 maps to 4 in the next test's table.
		phone.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		phone.onSignalStrengthsChanged(signal(true, 10, 0));
		wifiState(WifiManager.WIFI_STATE_DISABLED);
		assertTrue(network.isGsmConnected() && network.isNetworkConnected());
		assertEquals(4, network.getSignalStrength());

		// Suspended data counts as not connected, and the overall strength then drops to 0 rather
		// than keeping the last GSM level.
		phone.onDataConnectionStateChanged(TelephonyManager.DATA_SUSPENDED, TelephonyManager.NETWORK_TYPE_LTE);
		assertFalse(network.isNetworkConnected());
		assertEquals(0, network.getSignalStrength());

		// Pausing must unregister the phone listener, and resuming must register the very same
		// instance again, not a new one.
		network.onPause();
		assertEquals(null, listener());
		network.onResume();
		assertTrue(listener() == phone);
	}

	@Test
	public void signalLevelsFromAsuAndCdma() throws Exception {
		NetworkReceiver network = NativeFunction.getNetworkReceiver();
		PhoneStateListener phone = listener();
		// Pairs of ASU and expected level: the boundaries 0, 1, 5, 6, 10 and 31, plus 99, which
		// maps to 0.
		int[][] asuToLevel = { { 0, 0 }, { 1, 1 }, { 5, 2 }, { 6, 3 }, { 10, 4 }, { 31, 5 }, { 99, 0 } };
		for (int[] c : asuToLevel) {
			phone.onSignalStrengthsChanged(signal(true, c[0], 0));
			assertEquals("ASU " + c[0], c[1], network.getGsmSignalStrength());
		}
		// A non-GSM signal is judged by its CDMA dBm, and -105 must give level 2.
		phone.onSignalStrengthsChanged(signal(false, 0, -105));
		assertEquals(2, network.getGsmSignalStrength());
	}

	@Test
	public void activeNetworkIsQueriedAgainOnDemand() {
		NetworkReceiver network = NativeFunction.getNetworkReceiver();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is set on the shadow ConnectivityManager with no broadcast, so the
		// isCurrent methods must ask at call time. A Wi-Fi network that is still CONNECTING
		// already counts as current Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		assertTrue(network.isCurrentWifiConnected());
		assertFalse(network.isCurrentGsmConnected());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// isWifiConnected does not follow the switch to mobile, while the isCurrent methods do.
		assertTrue(network.isWifiConnected());
		assertTrue(network.isCurrentGsmConnected() && network.isCurrentNetworkConnected());
		assertFalse(network.isCurrentWifiConnected());
	}

	@Test
	public void deviceIdIsImeiElseMacElseRandom() {
		// After each change to the shadows a new receiver is built, so that each one takes its id
		// from the current shadows.
		shadowOf(tm).setDeviceId("356938035643809");
		NetworkReceiver imei = new NetworkReceiver(activity);
		assertEquals("356938035643809", imei.getDeviceId());
		shadowOf(tm).setDeviceId(null);
		shadowOf(wifi.getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:ff");
		NetworkReceiver mac = new NetworkReceiver(activity);
		// The MAC fallback drops the colons: aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
		assertEquals("aabbccddeeff", mac.getDeviceId());
		shadowOf(wifi.getConnectionInfo()).setMacAddress(null);
		// With neither IMEI nor MAC, the id is 16 to 32 lowercase hex digits, and two receivers
		// must not share it.
		NetworkReceiver first = new NetworkReceiver(activity), second = new NetworkReceiver(activity);
		assertTrue(first.getDeviceId().matches("[0-9a-f]{16,32}"));
		assertNotEquals(first.getDeviceId(), second.getDeviceId());
		// Every receiver built here is destroyed, so none outlives the test.
		for (NetworkReceiver r : new NetworkReceiver[] { imei, mac, first, second })
			r.onDestroy();
	}
}
