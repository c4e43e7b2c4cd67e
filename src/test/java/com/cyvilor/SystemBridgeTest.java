/*
 * Calls the system bridge methods the native engine would call, on the CyvilorSystem that
 * NativeFunction holds as systemListener. Each result is checked against the Robolectric shadow
 * the method reads or drives. Setup launches the activity and drains queued events with
 * onDispatchEvent, so later result calls can be matched exactly and in order. Log output is
 * checked through logged, which matches any part of any message.
 */
package com.cyvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.popup.CyvilorPopupWebDialog;
import com.cyvilor.start.Launcher;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The engine's calls on the system bridge (CyvilorSystem through NativeFunction). */
@RunWith(RobolectricTestRunner.class)
public class SystemBridgeTest {
	CyvilorActivity activity;
	CyvilorSystem system;

	@Before
	public void start() throws Exception {
		activity = Launcher.launch().get();
		// systemListener is declared with a narrower type, and the cast gives the tests the
		// bridge's own methods.
		system = (CyvilorSystem) NativeFunction.systemListener;
		CyvilorSystem.onDispatchEvent();
	}

	/**
	 * True if any log line, under any tag, contains the text.
	 */
	boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.contains(text))
				return true;
		return false;
	}

	@Test
	public void deviceInformation() throws Exception {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setLine1Number("01012345678");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// The battery level is given as a sticky broadcast, as Android gives it, carrying
		// EXTRA_LEVEL 80.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);

		assertEquals("356938035643809", system.GetDeviceID());
		assertEquals("01012345678", system.GetPhoneNumber());
		assertTrue(system.HasSim() && system.CanUsePhoneFunctions());
		assertEquals(80, system.GetBatteryLevel());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, system.GetRingerMode());
		assertTrue(system.GetAirplaneModeState());
		assertEquals(Build.MODEL, system.GetModelType());
		assertEquals(activity.getPackageName(), system.GetPackageName());
		assertEquals(Locale.getDefault().getCountry(), system.GetCountryCode());
		assertEquals(Locale.getDefault().getLanguage(), system.GetLanguageCode());
		// The UDID is 36 characters long, the length of a UUID in its usual hyphenated text form.
		assertEquals(36, NativeFunction.GetUDID().length());
		assertNotNull(system.getLocalIpAddress());
		// 262144 blocks of 4096 bytes, so the free internal size must be blocks times block size:
		// 1073741824 bytes.
		assertEquals(262144L * 4096, CyvilorSystem.getAvailableInternalMemorySize());
		assertNotNull(SystemService.getMemoryInfo(activity));

		// The MAC is read once and kept, so changing the shadow afterwards must not change what
		// GetMacAddress returns.
		String mac = NativeFunction.GetMacAddress();
		shadowOf(((android.net.wifi.WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:ff");
		assertEquals(mac, NativeFunction.GetMacAddress());

		assertFalse(system.GetCheckLooting());
		// A file is created at ROOTING_PATH_1 under ROOT_PATH and removed again after the check.
		File su = new File(CyvilorSystem.ROOT_PATH + CyvilorSystem.ROOTING_PATH_1);
		su.getParentFile().mkdirs();
		su.createNewFile();
		assertFalse(system.GetCheckLooting()); // the system's own paths count, not the same ones on the storage
		su.delete();

		// Without the phone-state permission, the device id falls back to Build.MODEL.
		shadowOf(tm).setReadPhoneStatePermission(false);
		assertEquals(Build.MODEL, system.GetDeviceID());
	}

	@Test
	public void screenOrientationAndBrightness() {
		// 0 degrees asks for portrait and 270 for landscape. Each ReverseScreenOrientation turns
		// the current orientation into its reverse form.
		system.RotateScreenOrientation(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		system.ReverseScreenOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
		system.RotateScreenOrientation(270);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		system.ReverseScreenOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		// A brightness set to 0.25 must read back within 0.001.
		system.SetScreenBrightness(0.25f);
		assertEquals(0.25f, system.GetScreenBrightness(), 0.001);
	}

	@Test
	public void deviceActions() throws Exception {
		system.CallVibration(200);
		assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// RunUri starts an ACTION_VIEW intent on the given URL, which shows up as the next started
		// activity.
		NativeFunction.RunUri("http://localhost/news");
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://localhost/news", open.getDataString());
		// A null URL and a URL no activity can handle are both refused with a log line instead of
		// starting anything. checkActivities makes the shadow application reject intents that have
		// no handler, and it is switched off again afterwards.
		system.OnURLOpen(null);
		assertTrue(logged("url is null"));
		shadowOf(activity.getApplication()).checkActivities(true);
		system.OnURLOpen("nowhere:at-all");
		assertTrue(logged("url is not corrected"));
		shadowOf(activity.getApplication()).checkActivities(false);

		// installApp opens the file as a package archive through a file: URI. UninstallMyself asks
		// for ACTION_DELETE on this package.
		system.installApp("/sdcard/game.apk");
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file:///sdcard/game.apk", install.getDataString());
		NativeFunction.UninstallMyself();
		Intent remove = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, remove.getAction());
		assertEquals("package:" + activity.getPackageName(), remove.getDataString());
		// getApplicationInstalled is true for this app and false for an unknown package name.
		assertTrue(system.getApplicationInstalled(activity.getPackageName()));
		assertFalse(system.getApplicationInstalled("no.such.app"));

		// The running list joins the packages of the top task and of the running services. The
		// separator goes in front and after each one, giving |pkg|com.other.app| here.
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity.getPackageName(), "Top");
		shadowOf(am).setTasks(Arrays.asList(task));
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("com.other.app", "Service");
		service.process = "com.other.app";
		shadowOf(am).setServices(Arrays.asList(service));
		assertEquals("|" + activity.getPackageName() + "|com.other.app|", system.GetRunApplicationPkgNameList("|"));

		// A second task and a visible process of com.other.app give TaskClearAll something to
		// clear. It must show a progress dialog, fill it to 100, close it, and stop the other
		// app's service.
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.other.app", "Main");
		shadowOf(am).setTasks(Arrays.asList(task, other));
		ActivityManager.RunningAppProcessInfo visible = new ActivityManager.RunningAppProcessInfo("com.other.app", 54321, null);
		visible.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
		shadowOf(am).setProcesses(Arrays.asList(visible));
		system.TaskClearAll("");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Clearing goes on after TaskClearAll returns, so the test waits for the dialog to close.
		Launcher.run(() -> !progress.isShowing());
		assertFalse(progress.isShowing());
		assertEquals(100, progress.getProgress());
		assertEquals("com.other.app", shadowOf(activity).getNextStoppedService().getPackage());

		// OnMessage logs its text behind the prefix checked here.
		system.OnMessage("hello engine");
		assertTrue(logged("*OnMessage : hello engine"));
		// OnExitApplication finishes the activity once the looper runs, and sets the static
		// bForceReturn. The flag is reset because it outlives the test.
		system.OnExitApplication();
		Launcher.idle();
		assertTrue(activity.isFinishing());
		assertTrue(CyvilorSystem.bForceReturn);
		CyvilorSystem.bForceReturn = false;
	}

	@Test
	public void toastsAndResultsReachTheirPlace() throws Exception {
		// ShowToast is called from a thread other than the main one, as the engine would call it.
		// The toast appears once the main looper is idled.
		Thread engine = new Thread(() -> CyvilorSystem.ShowToast("saved", true));
		engine.start();
		engine.join();
		Launcher.idle();
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// true gives LENGTH_LONG and false gives LENGTH_SHORT.
		CyvilorSystem.ShowToast("quick", false);
		Launcher.idle();
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

		// The results are queued and only reach the engine through onDispatchEvent. Certification
		// results 1, 2 and 3 (success, cancel, failure) arrive before the KS pay and bill results,
		// although they were pushed after them.
		int mark = Engine.mark();
		CyvilorSystem.onPushKsPayResult(3);
		CyvilorSystem.onPushBillResult(4);
		system.onSucceeced();
		system.onCanceled();
		system.onFailed();
		CyvilorSystem.onDispatchEvent();
		assertEquals(Arrays.asList("nativeCyvilorCerficationResult(1)", "nativeCyvilorCerficationResult(2)", "nativeCyvilorCerficationResult(3)",
				"nativeKSPayResult(3)", "nativeBoKuResult(4)"), Engine.since(mark));

		// The popup is created through the listener NativeFunction holds. After idle it shows as a
		// dialog whose WebView has loaded the given URL.
		NativeFunction.popupWebViewListener.CreateCyvilorPopupWebView("http://localhost/notice");
		Launcher.idle();
		CyvilorPopupWebDialog popup = (CyvilorPopupWebDialog) ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		WebView web = Launcher.find(popup.getWindow().getDecorView(), WebView.class);
		assertEquals("http://localhost/notice", shadowOf(web).getLastLoadedUrl());
	}
}
