/*
 * Java side of a native game runtime on Android. The hosting activity calls the static lifecycle
 * hooks. onCreate sets up the window, the saved preferences, the graphics view and, optionally, a
 * resource updater. onGameReady then loads the native library and passes it the device's paths.
 * Touches and other inputs become callbacks on EventQueue, which native code drains through
 * onDispatchEvent. bLoadLibaray gates native calls, so nothing reaches native code before the
 * library has loaded. One instance, kept in _CyvilorSystem and registered with NativeFunction,
 * answers device queries and sends SMS/LMS, reporting results back through NativeFunction.
 * onCreate must run first, because nearly every method dereferences _activity or fields it fills.
 */
package com.cyvilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyvilor.callback.CallbackCore;
import com.cyvilor.callback.ICallback;
import com.cyvilor.net.HttpCall;
import com.cyvilor.popup.CyvilorPopupWebDialog;
import com.cyvilor.update.CyvilorUpdate;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.fmod.FMODAudioDevice;

public class CyvilorSystem implements NativeFunction.SystemEventListener, NativeFunction.CyvilorPopupWebViewListener, NativeFunction.CyvilorUpdateResultListener 
{
	static String TAG = "CyvilorSystem";

	/**
	 * Window brightness captured in onCreate and refreshed by GetScreenBrightness.
	 * SetScreenBrightness changes the window but does not update this field.
	 */
	private static float fScreenBrightness;

	/**
	 * The one shared instance, created lazily by GetInstance or by onCreate. Both check for null
	 * first, so repeated calls reuse it.
	 */
	private static CyvilorSystem _CyvilorSystem = null;
	/**
	 * Set at the start of onCreate. The constructor and most methods dereference it, so anything
	 * that runs before onCreate fails with a NullPointerException.
	 */
	private static Activity _activity = null;
	/**
	 * Parsed once at class load. Integer.decode accepts the 0x prefix, so the hex string becomes
	 * an int.
	 */
	public  static int LauncherCall = Integer.decode("0xacec");
	/**
	 * Created at class load. onStart/onStop and onResume/onPause start, stop, resume and pause it,
	 * in step with the activity.
	 */
	public static FMODAudioDevice fmodDevice = new FMODAudioDevice();
	
	/**
	 * Library names that getCurrentRuntimeValue compares against the runtime property to give a
	 * readable runtime name.
	 */
	private static final String LIB_DALVIK = "libdvm.so";
	private static final String LIB_ART = "libart.so";
	private static final String LIB_ART_D = "libartd.so";
	private static final String SELECT_RUNTIME_PROPERTY = "persist.sys.dalvik.vm.lib";
	
	/**
	 * Non-null only while an update run is in progress. onCreate creates it, and handler h
	 * destroys it and clears it once UpdateResult arrives. While it is set, onResume/onPause
	 * forward to it.
	 */
	public static CyvilorActivityUpdate Updater = null;
	/**
	 * Filled by onCreate from ApplicationProperty and the preferences. onGameReady later reads its
	 * ResDestPath and LibDestPath to find a downloaded native library.
	 */
	public static CyvilorActivityUpdate.UpdateProperty property = new CyvilorActivityUpdate.UpdateProperty();
	
	/**
	 * Created only when an address-book app id is configured.
	 */
	static Addon addon = null;
	
	/**
	 * Becomes true in onGameReady only after the native library has loaded. Every native call in
	 * this class that depends on the library checks it first.
	 */
	public static boolean bLoadLibaray = false;
	
	/**
	 * Set to true when the activity is finishing (from the queued pause callback or
	 * OnExitApplication) and cleared at the start of onResume.
	 */
	public  static boolean  bForceReturn  = false;		
	
	/**
	 * Filled by UpdateResult. A non-empty value is what selects the reinstall branch, and the
	 * handler passes it to ApkReinstall.
	 */
	protected static String UpdateResultString = "";
	protected static String UpdateCyvilorPermission = "";
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the instance, which is
	 * the activity's thread when onCreate builds it. UpdateResult can therefore be called from any
	 * thread, and updater teardown and the game start still run here. Codes: 0 starts the game, 1
	 * reinstalls the APK, 2 exits.
	 */
	Handler h = new Handler()
	{
        public void handleMessage(Message msg) {
        	// The updater is destroyed before onGameInit, so the game never starts while the
        	// updater is still alive.
        	if (msg.what == 0)
        	{
        		// Updater Destory
        		Updater.Destroy();
        		// Clearing the field stops onResume/onPause from forwarding to a destroyed
        		// updater.
        		Updater = null;

        		// Game Start
                onGameInit();
    		}
    		else if (msg.what == 1)
    		{
    			// NeedApkReinstall
    			Updater.ApkReinstall(UpdateResultString);
    			
    			// Updater Destory
        		Updater.Destroy();
        		// For code 1 the game is never started. The reinstall request made just above is
        		// the only step taken before the updater is dropped.
        		Updater = null;
    		}
    		else if (msg.what == 2)
    		{
    			// Updater Destory
        		Updater.Destroy();
        		// Code 2 comes from a negative result code: the updater is torn down and the
        		// activity is finished without starting the game.
        		Updater = null;
        		
    			// Exit Apk
    			_activity.finish();
    		}
    		
        }
    };	

	public String PackageName = null;
	/**
	 * The APK path. extractFile and the other extract methods open it as a zip archive, and
	 * onGameReady passes it to native code.
	 */
	public String PackageSourcePath = null;
	public CyvilorAudio mAudioSystem = null;
	public CyvilorGraphic mGraphicSystem = null;
	/**
	 * The app's private data directory. Private copies of the font and native library go under it,
	 * and it is the internal download root when external storage is absent.
	 */
	public String DataFolder = null;
	public String ResourceFolder = null;
	/**
	 * Created in onCreate, handed to NativeFunction, and paused, resumed and destroyed with the
	 * activity.
	 */
	public NetworkReceiver mNetworkReceiver = null;
	
	/**
	 * Opened in onCreate under ApplicationProperty.RegisteryName. onGameInit and
	 * SetUseHardwareAccelerate write through it, so both need onCreate to have run.
	 */
	static SharedPreferences mPrefs;
	
	/**
	 * Registers this object with NativeFunction for system and popup-web-view events. The update
	 * result listener is attached separately, through property.l in onCreate. The MAC lookup reads
	 * _activity, so _activity must already be set.
	 */
	public CyvilorSystem()
	{
		Log.d(TAG, "*CyvilorSystem() called...");
	    NativeFunction.setSystemListener(this);
	    NativeFunction.setCyvilorPopupWebViewListener(this);
	    
		Log.i("CyvilorSystem", "Mac:" + GetMacAddress());
	}
	
	
	/**
	 * Returns the instance onCreate made, or makes one. Because the constructor reads _activity,
	 * calling this before onCreate fails.
	 */
	protected static CyvilorSystem GetInstance()
	{
		if (_CyvilorSystem == null)
		{
			_CyvilorSystem = new CyvilorSystem();
		}

		return _CyvilorSystem;
	}
	
	public static Activity GetActivity()
	{
		return _activity;
	}

	/**
	 * True only in the MEDIA_MOUNTED state, so storage mounted read-only counts as unavailable.
	 */
	public static boolean externalMemoryAvailable()
	{
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Free bytes on the data partition, as available blocks times block size. Both are held as
	 * long before multiplying, so 1,000,000 blocks of 4096 bytes gives 4,096,000,000 without int
	 * overflow.
	 */
	public static long getAvailableInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Same calculation as the available-size method, but with the total block count, giving the
	 * partition's full capacity in bytes.
	 */
	public static long getTotalInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Returns -1 when external storage is not mounted, so callers can tell "no storage" apart from
	 * "storage full" (0).
	 */
	public static long getAvailableExternalMemorySize()
	{
		long ExternalMemorySize = -1;
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			@SuppressWarnings("deprecation")
			long blockSize = stat.getBlockSize();
			@SuppressWarnings("deprecation")
			long availableBlocks = stat.getAvailableBlocks();
			ExternalMemorySize = availableBlocks * blockSize;
		}
		
		return ExternalMemorySize;
	}

	public static long getTotalExternalMemorySize()
	{
		long ExternalMemorySize = -1;
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			@SuppressWarnings("deprecation")
			long blockSize = stat.getBlockSize();
			@SuppressWarnings("deprecation")
			long totalBlocks = stat.getBlockCount();
			ExternalMemorySize = totalBlocks * blockSize;
		}
		
		return ExternalMemorySize;
	}

	/**
	 * Forwards to setUpOrientationUpdate, so only 0 and 270 have any effect.
	 */
	@SuppressLint("NewApi")
	public void RotateScreenOrientation(int rotate)
	{
		setUpOrientationUpdate(rotate);
	}

	/**
	 * Swaps the requested orientation with its reverse, in both directions. Any other requested
	 * value, such as unspecified or sensor, is left alone, and on versions before FROYO nothing
	 * happens.
	 */
	@SuppressLint("NewApi")
	public void ReverseScreenOrientation()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
		{
			int ori = _activity.getRequestedOrientation();
			switch (ori) 
			{
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}
		}
	}

	/**
	 * 0 requests portrait and 270 requests landscape. Any other value, for example 90 or 180,
	 * leaves the requested orientation unchanged.
	 */
	@SuppressLint("NewApi")
	public static void setUpOrientationUpdate(int rotate)
	{
		switch (rotate)
		{
			case 0:
				_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 270:
				_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}
	}

	/**
	 * Refreshes the cached screen size that touch scaling divides by. After a rotation the two
	 * values swap, for example 1080x1920 becomes 1920x1080.
	 */
	public static void onOrientationUpdate()
	{
		ApplicationProperty.iScreenWidth = _activity.getWindowManager().getDefaultDisplay().getWidth();
		ApplicationProperty.iScreenHeight = _activity.getWindowManager().getDefaultDisplay().getHeight();
		Log.d("onOrientationUpdate", "w:(" + ApplicationProperty.iScreenWidth + ") h:(" + ApplicationProperty.iScreenHeight + ")");
	}

	/**
	 * Size of the per-pointer arrays, which are indexed directly by MotionEvent pointer id. A
	 * pointer id must stay below 255.
	 */
	static final int MaxTrace = 255;
	/**
	 * Last scaled position of each pointer id. A move event reports it as the previous position,
	 * and an up event reports it as the start position.
	 */
	static int[] lx = new int[MaxTrace];
	static int[] ly = new int[MaxTrace];
	static boolean[] bTouch = new boolean[MaxTrace];

	/**
	 * Paths that GetCheckLooting probes. The check counts only regular files.
	 */
	public static final String ROOTING_PATH_1 = "/system/bin/su";
	public static final String ROOTING_PATH_2 = "/system/xbin/su";
	public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";
	/**
	 * Evaluated once at class load, from the external storage directory at that moment.
	 */
	public static final String ROOT_PATH = "" + Environment.getExternalStorageDirectory();

	public static void onCreate(Activity activity, Bundle savedInstanceState)
	{
		try
		{
			_activity = activity;
			// LoadProperty must come first: the orientation switch below and most later steps read
			// the values it fills into ApplicationProperty.
			ApplicationProperty.LoadProperty(activity);
			switch (ApplicationProperty.Orientation)
			{
				case Portrait:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
		
				case Landscape:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}

			Window win = _activity.getWindow();
			// Window features must be requested before setContentView, which runs further down
			// when the graphics view is installed.
			win.requestFeature(Window.FEATURE_NO_TITLE);
			win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// 화면켜진 상태 유지(Sleep안됨)
			win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Together with the keep-screen-on flag above, this keeps the game visible over the
			// lock screen, and with FLAG_NOT_TOUCH_MODAL touches outside the window are passed
			// through.
			win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			win.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

			// A fresh window reports BRIGHTNESS_OVERRIDE_NONE (-1), which means "follow the user
			// setting", until SetScreenBrightness overrides it.
			fScreenBrightness = win.getAttributes().screenBrightness;

			// Cached before any game code runs. onGameReady copies these into the content size
			// when that is -1, and touch scaling divides by them.
			ApplicationProperty.iScreenWidth = _activity.getWindowManager().getDefaultDisplay().getWidth();
			ApplicationProperty.iScreenHeight = _activity.getWindowManager().getDefaultDisplay().getHeight();
	
			// The trace arrays are static and outlive an activity that is recreated in the same
			// process, so they are reset here.
			for(int i=0;i<MaxTrace;i++)
			{
				lx[i]=0;
				ly[i]=0;
				bTouch[i]=false;
			}

			// A recreated activity reuses the existing instance. The fields below are simply
			// reassigned for the new activity.
			if (_CyvilorSystem == null)
			{
				_CyvilorSystem = new CyvilorSystem();
			}

			_CyvilorSystem.mNetworkReceiver = new NetworkReceiver(_activity);
		    NativeFunction.setNetworkReceiver(_CyvilorSystem.mNetworkReceiver);

			_CyvilorSystem.PackageName = _activity.getPackageName();
			_CyvilorSystem.PackageSourcePath = _activity.getPackageResourcePath();
			_CyvilorSystem.DataFolder = _activity.getApplicationInfo().dataDir;

			mPrefs = _activity.getSharedPreferences(ApplicationProperty.RegisteryName, Context.MODE_PRIVATE);
			// Each value is read and then written straight back, so the keys exist after the first
			// run. The editor is committed only further down, after the update settings are added.
			ApplicationProperty.UseHardwareAccelerate = mPrefs.getBoolean("UseHardwareAccelerate", true);
			ApplicationProperty.bPassDRM = mPrefs.getBoolean("PassDRM", false);
			SharedPreferences.Editor mEditor = mPrefs.edit();
			mEditor.putBoolean("UseHardwareAccelerate", ApplicationProperty.UseHardwareAccelerate);
			mEditor.putBoolean("PassDRM", ApplicationProperty.bPassDRM);

			// The graphics view becomes the whole content view. onGameStart later adds the game's
			// views to it.
			_CyvilorSystem.mGraphicSystem = new CyvilorGraphic(_activity);
			_activity.setContentView(_CyvilorSystem.mGraphicSystem);

			if (ApplicationProperty.bUseUpdateSystem) 
			{
				property.Domain = ApplicationProperty.UpdateSystem_Domain;

				// A first entry of "{default}" means "use the last saved value". For example,
				// config {"{default}"} with a saved Subdomain of "event" gives {"event"}, and with
				// nothing saved gives {"banner"}. Only element 0 is saved back later.
				if (ApplicationProperty.UpdateSystem_Subdomain[0].compareTo("{default}") != 0) {
					property.Subdomain = ApplicationProperty.UpdateSystem_Subdomain;
				} else {
					property.Subdomain = new String[] { mPrefs.getString("Subdomain", "banner") };
				}

				property.SubdomainComment = ApplicationProperty.UpdateSystem_SubdomainComment;

				// Same "{default}" rule as Subdomain, falling back to the saved Service value or
				// "latest".
				if (ApplicationProperty.UpdateSystem_Service[0].compareTo("{default}") != 0) {
					property.Service = ApplicationProperty.UpdateSystem_Service;
				} else {
					property.Service = new String[] { mPrefs.getString("Service", "latest") };
				}

				String downloadPath = "";
				long availableSize = 0;

				if (CyvilorSystem.externalMemoryAvailable()) 
				{
					// The old shared folder under the external root is kept, but its res and
					// update subfolders are wiped. New downloads go to the app-specific external
					// Downloads directory instead.
					String old_downloadPath = Environment.getExternalStorageDirectory()+ File.separator + ApplicationProperty.UpdateSystem_ExternalDownloadPathName;
					// Create Default Folder
					CyvilorSystem.CreateFolder(old_downloadPath);
					// delete old version update files
					CyvilorSystem.deleteRecursive(old_downloadPath + "/res");
					CyvilorSystem.deleteRecursive(old_downloadPath + "/update");
					
					downloadPath = _activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
					availableSize= CyvilorSystem.getAvailableExternalMemorySize();
				} 
				else 
				{
					// Without external storage, downloads go under the private data folder and the
					// free space is measured on the internal data partition.
					downloadPath = _CyvilorSystem.DataFolder + "/download";
					availableSize= CyvilorSystem.getAvailableInternalMemorySize();
				}

				// Layout: APKs go in <download>/update, resources in <download>/res, and native
				// libraries in <download>/res/libs/armeabi. onGameReady appends "-v7a" to the
				// library folder on ARMv7. For example, downloadPath /d gives LibDestPath
				// /d/res/libs/armeabi.
				property.ApkDestPath = downloadPath + "/update";
				property.ResDestPath = downloadPath + "/res";
				property.LibDestPath = property.ResDestPath + "/libs/armeabi";
				property.AvailableSize = availableSize;

				mEditor.putString("Subdomain", property.Subdomain[0]);
				mEditor.putString("Service", property.Service[0]);
				// The updater reports back through this instance's UpdateResult, which posts the
				// outcome to handler h.
				property.l = _CyvilorSystem;

				// The paths above are still set when the update is skipped, so onGameReady can
				// still pick up a library downloaded in an earlier run.
				if (ApplicationProperty.bForceDoNotRunUpdate) 
				{
					onGameInit();
				} 
				else 
				{
					// The board images are copied out of the APK before the Updater is built, so
					// the files already exist in ResDestPath when it starts.
					CyvilorSystem.extractFile("assets/"+ ApplicationProperty.UpdateSystem_UpdateBoardImageFile,
							property.ResDestPath+ "/"+ ApplicationProperty.UpdateSystem_UpdateBoardImageFile);

					if (ApplicationProperty.UpdateSystem_bEventPopup) 
					{
						CyvilorSystem.extractFile("assets/"+ ApplicationProperty.UpdateSystem_UpdateBoardEventImageFile,
								property.ResDestPath+ "/"+ ApplicationProperty.UpdateSystem_UpdateBoardEventImageFile);
						CyvilorSystem.extractFile("assets/"+ ApplicationProperty.UpdateSystem_UpdateBoardEventOkImageFile,
								property.ResDestPath+ "/"+ ApplicationProperty.UpdateSystem_UpdateBoardEventOkImageFile);
						CyvilorSystem.extractFile("assets/"+ ApplicationProperty.UpdateSystem_UpdateBoardEventOkTextFile,
								property.ResDestPath+ "/"+ ApplicationProperty.UpdateSystem_UpdateBoardEventOkTextFile);
					}

					// On this path the game does not start here. onGameInit runs only when
					// UpdateResult posts code 0 to handler h.
					Updater = new CyvilorActivityUpdate(_activity, property);
					if (Updater != null) 
					{
						Updater.Start();
					}
				}
			} 
			else 
			{
				onGameInit();
			}

			// Commits the hardware and DRM keys, plus Subdomain and Service when the update system
			// is on. onGameInit may already have run and committed PassDRM through a separate
			// editor.
			mEditor.commit();
			
			if (ApplicationProperty.CyvilorAddressBook_AppId != null)
			{
				addon = new Addon(_activity, ApplicationProperty.CyvilorAddressBook_AppId);
			}
			
			// Callback discovery: every top-level class in the two packages is examined. Nested
			// and anonymous classes (names with '$') are skipped.
			List<String> classNameList = new ArrayList<String>();
			
			try 
			{
				// DexFile lists class names from the package's code file without loading the
				// classes.
				DexFile df = new DexFile(_activity.getPackageCodePath());
				for (Enumeration<String> iter = df.entries(); iter
						.hasMoreElements();) {
					String s = iter.nextElement();
					if (s.startsWith("com.cyvilor.callback")
							&& !s.contains("$")) {
						classNameList.add(s);
					}
					if (s.startsWith("com.cyvilor.login")
							&& !s.contains("$")) {
						classNameList.add(s);
					}
				}
				df.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}

			for (String sClassName : classNameList) 
			{  
				try 
				{
					// Class.forName also initialises the class, which is why
					// ExceptionInInitializerError is caught below.
					Class<?> c = Class.forName(sClassName);
					for (Class<?> cs : c.getInterfaces()) 
					{
						// Only interfaces a class declares itself are inspected, so a class that
						// gets ICallback only through a superclass is not registered. CallbackCore
						// itself is excluded.
						if (cs.getName().equals("com.cyvilor.callback.ICallback")&& !c.getName().equals("com.cyvilor.callback.CallbackCore")) 
						{
							// newInstance needs an accessible no-argument constructor. Classes
							// without one are logged and skipped, and the scan continues.
							ICallback callback = (ICallback) c.newInstance();
							Log.d(TAG, "CallbackCore-AddObject : " + c.getName());
							CallbackCore.AddObject(callback);
						}
					}
				} 
				catch (ClassNotFoundException e) 
				{
					Log.e(TAG, sClassName + " not found");
				} 
				catch (InstantiationException e) 
				{
					Log.e(TAG, sClassName + " is not instanable");
				} 
				catch (IllegalAccessException e) 
				{
					Log.e(TAG, sClassName + " not found");
				} 
				catch (ExceptionInInitializerError e) 
				{
					Log.e(TAG, sClassName + " could not initialize");
				}
			}
			
			// CallbackCore receives onCreate only after every discovered callback is registered,
			// so each one sees this event.
			CallbackCore.Instance().onCreate(_activity, savedInstanceState);
	
		} 
		catch (Exception e) 
		{
			// Any failure in setup is printed and swallowed. The activity keeps running with
			// whatever was set up before the failure.
			e.printStackTrace();
		}
	}
	
	/**
	 * True when the class can be found by name. Class.forName also runs its static initialisers.
	 */
	private static boolean checkClass(String className) {
		boolean bCheck = true;
		try {
			Class.forName(className);
		} catch (ClassNotFoundException e) {		
			bCheck = false;
		}
		return bCheck;
	}

	public static void onRestart()
	{
		CallbackCore.Instance().onRestart(_activity);
	}

	/**
	 * The audio device starts before the callbacks are told, so callbacks see audio already
	 * running.
	 */
	public static void onStart()
	{
		if (fmodDevice != null) {
			fmodDevice.start();
		}
		CallbackCore.Instance().onStart(_activity);
	}

	/**
	 * Order: graphics view, audio device, updater, clearing bForceReturn, queueing the native
	 * resume, network receiver, callbacks.
	 */
	public static void onResume()
	{
		if (_CyvilorSystem != null && _CyvilorSystem.mGraphicSystem != null)
		{
			_CyvilorSystem.mGraphicSystem.onResume();
		}

		if (fmodDevice != null)
		{
			fmodDevice.resume(GetActivity());
		}

		if (Updater != null)
		{
			Updater.Resume();
		}

		bForceReturn = false;

		if (bLoadLibaray)
		{
			// Native resume is queued rather than called directly. It runs when the queue is
			// drained through onDispatchEvent, and only if the library has loaded.
			EventQueue.PushEvent(new EventQueue.NativeCallBack()
			{
				public void NativeRun()
				{
					NativeFunction.nativeResumeAudio();
					Log.w("CyvilorSystem", "onResume");
					NativeFunction.nativeResumeClet();
				}
			});
		}

		if (_CyvilorSystem != null && _CyvilorSystem.mNetworkReceiver != null)
		{
			_CyvilorSystem.mNetworkReceiver.onResume();
		}

		CallbackCore.Instance().onResume(_activity);
	}

	public static void onPause()
	{
		if (_CyvilorSystem != null && _CyvilorSystem.mGraphicSystem != null)
		{
			_CyvilorSystem.mGraphicSystem.onPause();
		}

		if (fmodDevice != null)
		{
			fmodDevice.pause(GetActivity());
		}

		if (Updater != null)
		{
			Updater.Pause();
		}

		if (bLoadLibaray)
			{
			EventQueue.PushEvent(new EventQueue.NativeCallBack()
			{
				public void NativeRun()
				{
					NativeFunction.nativePauseAudio();
					Log.w("CyvilorSystem", "onPause");
					
					// Finishing is checked when the queued callback runs, not when the pause
					// happens. A finishing activity gets bForceReturn instead of a native pause.
					if (GetActivity().isFinishing())
					{
						Log.w("CyvilorSystem", "onPause-Finishing");
						
						bForceReturn = true;
					}
					else
					{
						NativeFunction.nativePauseClet();
					}
				}
			});
		}

		if (_CyvilorSystem != null && _CyvilorSystem.mNetworkReceiver != null)
		{
			_CyvilorSystem.mNetworkReceiver.onPause();
		}

		CallbackCore.Instance().onPause(_activity);
	}

	public static void onGainFocus()
	{
	}

	public static void onLoseFocus()
	{
	}

	public static void onStop()
	{
		if (fmodDevice != null) {
			fmodDevice.stop();
		}
		CallbackCore.Instance().onStop(_activity);		
	}

	/**
	 * Updater is destroyed but not cleared. Native teardown is called directly here, not queued
	 * through EventQueue as in pause and resume.
	 */
	public static void onDestroy()
	{
		if (Updater != null)
		{
			Updater.Destroy();
		}
		
		CallbackCore.Instance().onDestroy(_activity);				

		if (bLoadLibaray)
		{
			Log.w("CyvilorSystem", "onDestroy");
			
			NativeFunction.nativeDestroyClet();
			NativeFunction.nativeDone();
		}

		if (_CyvilorSystem != null && _CyvilorSystem.mNetworkReceiver != null)
		{
			_CyvilorSystem.mNetworkReceiver.onDestroy();
		}
	}

	/**
	 * If DRM is required and not yet passed, only StartDRM runs, and readying and starting the
	 * game are left out of this call. Otherwise a passed DRM state is saved, then the game is
	 * readied and started, in that order.
	 */
	public static void onGameInit()
	{
		try
		{
			if (ApplicationProperty.bUseDRM && !ApplicationProperty.bPassDRM)
			{
				NativeFunction.StartDRM();
			}
			else
			{
				if (ApplicationProperty.bPassDRM)
				{
					SharedPreferences.Editor mEditor = mPrefs.edit();
					mEditor.putBoolean("PassDRM", ApplicationProperty.bPassDRM);
					mEditor.commit();				
				}

				onGameReady();

				onGameStart();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when src does not exist, without throwing. A failure to open dst closes the
	 * input and is rethrown. A failure during the transfer is only printed, and both channels are
	 * closed in the finally block.
	 */
	static void CopyFile(String src, String dst) throws IOException
	{
		File srcFile = new File(src);
		File dstFile = new File(dst);
	
		Log.d("CopyFile", "src" + srcFile + "->" + "dst"+ dstFile);

		if (srcFile.exists())
		{
			if (dstFile.exists())
			{
				dstFile.delete();
			}
	
			// The destination's parent directories are created so a fresh path such as
			// data/gamelib/libx.so can be opened.
			dstFile.getParentFile().mkdirs();

			FileChannel in = null;
			FileChannel out = null;
			in = new FileInputStream(src).getChannel();
			try
			{
				out = new FileOutputStream(dst).getChannel();
			}
			catch (IOException e)
			{
				in.close();
				throw e;
			}
	
			try
			{
				 // The whole file is copied in one transferTo call, from offset 0 for in.size()
				 // bytes.
				 in.transferTo(0, in.size(), out);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}

				if (out != null)
				{
					out.close();
				}
			}
		}
	}

	private static void onGameReady() throws Exception
	{
		// A content size of -1 means "same as the screen", so touch coordinates then pass through
		// unscaled.
		if (ApplicationProperty.iContentsWidth == -1) {
			ApplicationProperty.iContentsWidth = ApplicationProperty.iScreenWidth;
		}
		if (ApplicationProperty.iContentsHeight == -1) {
			ApplicationProperty.iContentsHeight = ApplicationProperty.iScreenHeight;
		}

		try
		{
			// The font is copied out of the APK into <dataDir>/font/ on every start, and native
			// code finds it through FontPath.
			ApplicationProperty.FontPath = _activity.getApplicationInfo().dataDir + "/font" + File.separator;
			String srcFontPath = "assets/" + ApplicationProperty.FontFileName;
			String dstFontPath = ApplicationProperty.FontPath + ApplicationProperty.FontFileName;
			CyvilorSystem.extractFile(srcFontPath, dstFontPath);
				
			// The downloaded library is considered only when the update system is on and packaged
			// libraries are not forced.
			if( ApplicationProperty.bUseUpdateSystem && !ApplicationProperty.bForceUseIncludeLibaray )
			{
				String libFilePath = "";
				// Any os.arch containing "7", such as "armv7l", selects the -v7a folder. For
				// example, LibDestPath /d/res/libs/armeabi and NativeLibName "game" give
				// /d/res/libs/armeabi-v7a/libgame.so. Other values, such as "aarch64", use the
				// plain armeabi folder.
				if( System.getProperty("os.arch").contains("7") == true )
				{
					libFilePath = property.LibDestPath + "-v7a" + File.separator + "lib" + ApplicationProperty.NativeLibName +".so";
				}
				else
				{
					libFilePath = property.LibDestPath + File.separator + "lib" + ApplicationProperty.NativeLibName +".so";	
				}
				
				// The library is loaded from a private copy under <dataDir>/gamelib. The key
				// checked is the download path relative to ResDestPath, for example
				// libs/armeabi-v7a/libgame.so.
				String dstLibPath = _activity.getApplicationInfo().dataDir + "/gamelib" +File.separator + "lib" + ApplicationProperty.NativeLibName +".so";
				CopyFile(libFilePath, dstLibPath);
				// Other apps may write the download folder: its library is loaded only as this run's
				// update list names it, else the one shipped in the package.
				if (CyvilorUpdate.IsListed(libFilePath.substring(property.ResDestPath.length() + 1), new File(dstLibPath)))
					System.load(dstLibPath);
				else
					System.loadLibrary(ApplicationProperty.NativeLibName);
			}
			else
			{
				System.loadLibrary(ApplicationProperty.NativeLibName);
		    }
			
			// Set only after a load call has returned, so a failed load leaves every native call
			// gated off.
			bLoadLibaray = true;
		
			String InternalResoucrePath = _CyvilorSystem.PackageSourcePath;
			String InternalDocumentPath = _CyvilorSystem.DataFolder;
			String ExternalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			// Native code receives the resolution and the package, private and external paths only
			// after the library is loaded, since these are native methods.
			NativeFunction.nativeSetDeviceResolution(ApplicationProperty.iScreenWidth, ApplicationProperty.iScreenHeight);
			NativeFunction.nativeSetPackageSourcePath(InternalResoucrePath);
			NativeFunction.nativeSetPrivateInternalDocumentDirectory(InternalDocumentPath);
			
			String ExternalSharedPath;
			
			if (ApplicationProperty.bUseUpdateSystem)
			{
				NativeFunction.nativeSetExternalResourceDirectory(property.ResDestPath);
				// With the update system on, the shared directory is the old download folder under
				// the external root. Without it, the external root itself is used.
				ExternalSharedPath = Environment.getExternalStorageDirectory() + File.separator + ApplicationProperty.UpdateSystem_ExternalDownloadPathName;;
			} 
			else 
			{
				ExternalSharedPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			
			NativeFunction.nativeSetPublicExternalSharedDirectory(ExternalSharedPath);
			NativeFunction.nativeSetExternalRootDirectory(ExternalRootPath);
		}
		catch (UnsatisfiedLinkError e)
		{
			// A failed load is only logged: bLoadLibaray stays false, and onGameInit still goes on
			// to onGameStart.
			Log.e(TAG, "GameLibrary \"" + ApplicationProperty.NativeLibName+ "\" loading Failed. plz, Check up your setting or downloading files.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
	}

	private static void onGameStart()
	{
		// Adds the game's views to the graphics view installed in onCreate.
		if (_CyvilorSystem.mGraphicSystem != null)
		{
			_CyvilorSystem.mGraphicSystem.AddViews();
		}
	}

	public static void onGameEnd()
	{
		;
	}

	/**
	 * Maps the updater's result to a handler code: negative gives 2 (exit), then a non-empty
	 * string gives 1 (reinstall), otherwise 0 (start). For example, (0, "") starts the game, (0,
	 * "/d/update/a.apk") reinstalls, and (-1, anything) exits.
	 */
	@Override
	public void UpdateResult(int ResultCode, String ResultString, String CyvilorPermission) {
		UpdateResultString = ResultString;
		UpdateCyvilorPermission = CyvilorPermission;
		
		if ( ResultCode < 0 )
		{
			h.sendEmptyMessage(2);
		}
		else if ( UpdateResultString.length() > 0 )
		{
			// NeedApkReinstall
			h.sendEmptyMessage(1);
		}
		else
		{
			// Game Start
			h.sendEmptyMessage(0);
		}	
	}

	public static void onDispatchEvent()
	{
		// Events keep piling up in EventQueue until the library is loaded. Only then are they
		// drained here.
		if (bLoadLibaray)
		{
			EventQueue.dispatchEvent();
		}
	}

	public static void onPushEvent(final int type, final int arg1, final int arg2)
	{
		// The three-value form pads the remaining two arguments with 0.
		onPushEvent(type, arg1, arg2, 0, 0);

		return;
	}

	public static void onPushEvent(final int type, final int arg1, final int arg2, final int arg3, final int arg4)
	{
		// The arguments are captured as finals, and the native handler runs later, when the queue
		// is drained.
		EventQueue.PushEvent(new EventQueue.NativeCallBack()
		{
			public void NativeRun()
			{
				NativeFunction.nativeHandleEvent(type, arg1, arg2, arg3, arg4);
			}
		});

		return;
	}

	public static void onPushTouchEvent(MotionEvent event)
	{
		if (event != null)
		{
			// The low bits give the action type. On older versions the pointer id is packed in
			// higher bits of the same value.
			int actionEvent = event.getAction();
			int actionType = actionEvent & MotionEvent.ACTION_MASK;
			int actionPointerIndex;
			int actionPointerID;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
			{
				// From FROYO on, the pointer index comes from getActionIndex and the id is looked
				// up from it. Before that, the id is decoded from the action bits and the index is
				// found from it.
				actionPointerIndex = event.getActionIndex();
				actionPointerID = event.getPointerId(actionPointerIndex);
			}
			else
			{
				actionPointerID = (actionEvent & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				actionPointerIndex = event.findPointerIndex(actionPointerID);
			}

			// Events whose pointer cannot be resolved are dropped.
			if (actionPointerIndex < 0 || actionPointerID < 0)
			{
				return;
			}

			// The cast applies to getX alone, so the coordinate is truncated first and then scaled
			// with integer division. For example, x 540.7, content width 720 and screen width 1080
			// give 540*720/1080 = 360.
			int iX = (int) event.getX(actionPointerIndex) * ApplicationProperty.iContentsWidth / ApplicationProperty.iScreenWidth;
			int iY = (int) event.getY(actionPointerIndex) * ApplicationProperty.iContentsHeight / ApplicationProperty.iScreenHeight;
			
			switch (actionType)
			{
				// A down event sends type 23 with the position twice and records it as the
				// pointer's last position.
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					// touch down event
					onPushEvent(23, iX, iY, iX, iY);
					lx[actionPointerID] = iX;
					ly[actionPointerID] = iY;
					bTouch[actionPointerID] = true;
				}
				break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				{
					// touch up event
					onPushEvent(24, iX, iY, lx[actionPointerID], ly[actionPointerID]);
					// An up event sends type 24 with the release position and the last recorded
					// position, then clears that pointer's slot.
					lx[actionPointerID] = 0;
					ly[actionPointerID] = 0;
					bTouch[actionPointerID] = false;
				}
				break;

				case MotionEvent.ACTION_MOVE:
				{
					// A move event carries every active pointer. Each one sends type 26 with its
					// new and previous positions, then stores the new one.
					int actionPointerCount = event.getPointerCount();

					for (int i = 0; i < actionPointerCount; i++)
					{
						final int iId = event.getPointerId(i);
						iX = (int) event.getX(i) * ApplicationProperty.iContentsWidth / ApplicationProperty.iScreenWidth;
						iY = (int) event.getY(i) * ApplicationProperty.iContentsHeight / ApplicationProperty.iScreenHeight;

						// touch move event
						onPushEvent(26, iX, iY, lx[iId], ly[iId]);

						lx[iId] = iX;
						ly[iId] = iY;
					}
				}
				break;
			}
		}
	}

	/**
	 * Toasts are queued as MainCallBacks on EventQueue rather than shown directly, so they appear
	 * when the queue runs them.
	 */
	public static void ShowToast(final String msg, final boolean bLongDelay){
		if (bLongDelay){
			EventQueue.PushEvent(new EventQueue.MainCallBack(){
				public void MainRun(){
					Toast.makeText(_activity, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
		else{
			EventQueue.PushEvent(new EventQueue.MainCallBack(){
				public void MainRun(){
					Toast.makeText(_activity, msg, Toast.LENGTH_SHORT).show();
				}
			});	
		}
	}

	public static void onPushKsPayResult(final int result){
		// The payment result is queued, and reaches native code when the queue is drained.
		EventQueue.PushEvent(new EventQueue.NativeCallBack()
		{
			public void NativeRun(){
				NativeFunction.nativeKSPayResult(result);
			}
		});
	}
	
	public static void onPushBillResult(final int result){
		EventQueue.PushEvent(new EventQueue.NativeCallBack()
		{
			public void NativeRun(){
				NativeFunction.nativeBoKuResult(result);
			}
		});
	}

	/**
	 * Forwards to the callbacks and always returns false.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		CallbackCore.Instance().onActivityResult(requestCode, resultCode, data);		
		return false;
	}
	
	public static void showDataFileList(String subpath)
	{
		// Logs each entry's name and size in bytes, for a folder relative to DataFolder.
		File path = new File(GetInstance().DataFolder + File.separator +subpath);
		File list[] = path.listFiles();
		for(int i=0;i<list.length;i++)
		{
		Log.w("list","file : " + subpath+File.separator+list[i].getName() + "   size : " + list[i].length());
		}
	}
	
	/**
	 * src is a zip entry name inside the APK, for example "assets/font.ttf". dst is deleted and
	 * rewritten on every call. A missing entry is only logged, and any exception is printed, not
	 * thrown.
	 */
	public static void extractFile(String src, String dst)
	{
		try (ZipFile file = new ZipFile(_CyvilorSystem.PackageSourcePath))
		{
			File dstFile = new File(dst);
			dstFile.getParentFile().mkdirs();

			ZipEntry entry = file.getEntry(src);
			
			if (entry != null)
			{
				InputStream input = file.getInputStream(entry);
				BufferedInputStream bufferedInput = new BufferedInputStream(input, 8096);
				
				dstFile.delete();
				dstFile.createNewFile();
				
				try (OutputStream fileOutput = new FileOutputStream(dstFile))
				{
					byte[] buf = new byte[8096];
					int read = bufferedInput.read(buf, 0, buf.length);
					
					while (read > 0)
					{
						fileOutput.write(buf, 0, read);
						read = bufferedInput.read(buf, 0, buf.length);
					}
				}
	
				bufferedInput.close();
			}
			else
			{
				Log.d("extractFile", "(" + src +")File not Found");				
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies lib/armeabi/<filename> from the APK into <DataFolder>/lib. The copy is skipped when a
	 * file of the same byte size already exists. After a copy, the file's timestamp is set to the
	 * entry's time.
	 */
	public void extractLib(String filename)
	{
		try
		{
			File targetFile = new File(DataFolder+"/lib/"+filename);
			ZipFile file = new ZipFile(PackageSourcePath);
			ZipEntry entry = file.getEntry("lib/armeabi/" + filename);
			
			if (targetFile.exists())
			{
				Log.w("CyvilorActivity", "File M2R File size :" + targetFile.length());
				Log.w("CyvilorActivity", "Zip M2R File size :" + entry.getSize());
				if (targetFile.length() == entry.getSize())
				{
					Log.w("CyvilorActivity", "File M2R File time :" + targetFile.lastModified());
					Log.w("CyvilorActivity", "Zip M2R File time :" + entry.getTime());				
					return;
				}
			}
		
			InputStream input = file.getInputStream(entry);
	
			BufferedInputStream bufferedInput = new BufferedInputStream(input, 8096);
	
			System.out.println("Got the input stream...");
			targetFile.getParentFile().mkdirs();
			targetFile.createNewFile();
	
			OutputStream fileOutput = new FileOutputStream(targetFile);
			System.out.println("Got the output stream...");
	
			byte[] buf = new byte[8096];
			int read = bufferedInput.read(buf, 0, buf.length);
	
			while (read > 0)
			{
				fileOutput.write(buf, 0, read);
				read = bufferedInput.read(buf, 0, buf.length);
			}
	
			fileOutput.close();
			bufferedInput.close();
	
			System.out.println("Check File result");
			Log.w("CyvilorActivity", "File M2R File size :" + targetFile.length());
			Log.w("CyvilorActivity", "Zip M2R File size :" + entry.getSize());
			Log.w("CyvilorActivity", "File M2R File time :" + targetFile.lastModified());
			Log.w("CyvilorActivity", "Zip M2R File time :" + entry.getTime());
			targetFile.setLastModified(entry.getTime());
			Log.w("CyvilorActivity", "File M2R File time set to:" + targetFile.lastModified());
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unpacks every entry of the APK, not only assets, under <DataFolder>/<destPath>, keeping
	 * entry paths. Files that already exist are never overwritten.
	 */
	public void extractAssetFileFromApk3(String srcPath, String destPath)
	{
		try
		{
			byte[] buf = new byte[8096];
			ZipFile file = new ZipFile(PackageSourcePath);
			
			Enumeration<? extends ZipEntry> entrys = file.entries();
			while (entrys.hasMoreElements())
			{
				ZipEntry entry = entrys.nextElement();
				String filename = entry.getName();

				String filePath = DataFolder + File.separator + destPath + File.separator + filename;

				File f = new File(filePath);
				
				if (entry.isDirectory())
				{
					if( !f.exists() )
					{
						Log.w("Unzip", "Mkdir : "+filePath);
						f.mkdirs();
					}
					continue;
				}
				
				long compSize = entry.getCompressedSize();
				long orgSize = entry.getSize();
				
				if (filename.indexOf("/") != -1)
				{
					File parent = f.getParentFile();
					// Parent folders are created on demand, because a file entry can appear
					// without its directory entry.
					if( !parent.exists() && !parent.mkdirs() )
					{
						throw new IOException("Unable to create folder " + parent);
					}
				}
				
				if( !f.exists() )
				{
					Log.i("Unzip", "Unzip Start : "+filePath);
					
					InputStream input = file.getInputStream(entry);
					BufferedInputStream bufferedInput = new BufferedInputStream(input, 8096);
					f.createNewFile();
		
					OutputStream fileOutput = new FileOutputStream(f);
		
					int read = bufferedInput.read(buf, 0, buf.length);
		
					while (read > 0)
					{
						fileOutput.write(buf, 0, read);
						read = bufferedInput.read(buf, 0, buf.length);
					}
		
					fileOutput.close();
					bufferedInput.close();
					Log.i("Unzip", "Unzip End : CompSize["+compSize+"] -> OrgSize["+orgSize+"]" );
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the asset tree recursively. A path whose listing is empty is treated as a file, so a
	 * false return from the recursive call means "copy this path". Depth 0 uses bare names, and
	 * deeper levels prefix the parent path. For example, "" gives "data", which gives
	 * "data/a.png". Existing files are not overwritten.
	 */
	public boolean extractAllAssetFileFromApk2(String path, int depth, String destPath)
	{
		try
		{
			byte[] buf = new byte[8096];
			String[] fileList = _activity.getAssets().list(path);

			if (0 == fileList.length)
			{
				return false;
			}

			for (int i = 0; i < fileList.length; i++)
			{
				String filename;
				if (depth == 0)
				{
					filename = fileList[i];
				}
				else
				{
					filename = path + "/" + fileList[i];
				}

				int size = 0;
				Log.i("APKExtracter", "File  :" + filename);
				if (!extractAllAssetFileFromApk2(filename, depth + 1, destPath))
				{
					File f = new File(destPath + "/" + filename);
					if (f.exists() == false)
					{
						f.getParentFile().mkdirs();
						InputStream is = _activity.getAssets().open(filename);
						BufferedInputStream bis = new BufferedInputStream(is);
						FileOutputStream fw = new FileOutputStream(destPath + "/" + filename);
						Log.d("APKExtracter", "File  :" + destPath + "/" + filename);
						while (bis.available() > 0)
						{
							int read = bis.read(buf);
							if (read > 0)
							{
								fw.write(buf, 0, read);
								size += read;
							}
						}
						fw.close();
						bis.close();
						Log.d("APKExtracter", "Complete : size = " + size);
					}
				}
				else
				{
					Log.i("APKExtracter", "Folder  :" + filename);
					File f = new File(destPath + "/" + filename);
					if (f.exists() == false)
					{
						Log.d("APKExtracter", "Mkdir :" + destPath + "/" + filename);
						f.mkdir();
					}
				}
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Copies one level of asset folder sub into DataFolder without subfolders, skipping files that
	 * already exist.
	 */
	@SuppressWarnings("unused")
	private void extractAllAssetFileFromApk(String sub)
	{
		try
		{
			byte[] buf = new byte[8096];
			String[] fileList = _activity.getAssets().list(sub);

			for (int i = 0; i < fileList.length; i++)
			{
				Log.i("APKExtracter", "Test  :" + sub + "/" + fileList[i]);

				File file = new File(DataFolder + "/" + fileList[i]);
				
				if (!file.exists())
				{
					InputStream is = _activity.getAssets().open(sub + "/" + fileList[i]);
					BufferedInputStream bis = new BufferedInputStream(is);
					FileOutputStream fw = new FileOutputStream(DataFolder + "/" + fileList[i]);
	
					Log.d("APKExtracter", "File  :" + fileList[i]);
					
					while (bis.available() > 0)
					{
						int read = bis.read(buf);
						if (read > 0)
						{
							fw.write(buf, 0, read);
						}
					}
					fw.close();
					bis.close();	
					Log.d("APKExtracter", "Complete");
				}				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies assets/<filename> to DataFolder, skipping the copy when the existing file has the
	 * same byte size as the entry.
	 */
	@SuppressWarnings("unused")
	private void extractAssetFileFromApk(String filename)
	{
		String m2rFile = DataFolder + "/" + filename;

		try
		{
			File targetFile = new File(m2rFile);
			ZipFile file = new ZipFile(PackageSourcePath);
			ZipEntry entry = file.getEntry("assets/" + filename);
			
			if (targetFile.exists())
			{
				Log.w("CyvilorActivity", "File M2R File size :" + targetFile.length());
				Log.w("CyvilorActivity", "Zip M2R File size :" + entry.getSize());
				if (targetFile.length() == entry.getSize())
				{
					Log.w("CyvilorActivity", "File M2R File time :" + targetFile.lastModified());
					Log.w("CyvilorActivity", "Zip M2R File time :" + entry.getTime());				
					return;
				}
			}
		
			InputStream input = file.getInputStream(entry);
	
			BufferedInputStream bufferedInput = new BufferedInputStream(input, 8096);
	
			System.out.println("Got the input stream...");
			targetFile.createNewFile();
	
			OutputStream fileOutput = new FileOutputStream(targetFile);
			System.out.println("Got the output stream...");
	
			byte[] buf = new byte[8096];
			int read = bufferedInput.read(buf, 0, buf.length);
	
			while (read > 0)
			{
				fileOutput.write(buf, 0, read);
				read = bufferedInput.read(buf, 0, buf.length);
			}
			
			fileOutput.close();
			bufferedInput.close();
	
			System.out.println("Check File result");
			Log.w("CyvilorActivity", "File M2R File size :" + targetFile.length());
			Log.w("CyvilorActivity", "Zip M2R File size :" + entry.getSize());
			Log.w("CyvilorActivity", "File M2R File time :" + targetFile.lastModified());
			Log.w("CyvilorActivity", "Zip M2R File time :" + entry.getTime());
			targetFile.setLastModified(entry.getTime());
			Log.w("CyvilorActivity", "File M2R File time set to:" + targetFile.lastModified());

		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Calls the hidden FileUtils.setPermissions by reflection with the path, the mode (for example
	 * octal 0755) and -1 for both ids, and returns its int result. Reflection errors are thrown to
	 * the caller.
	 */
	public static int chmod(File path, int mode ) throws Exception
	{
		Class<?> fileUtils = Class.forName("android.os.FileUtils");
		Method setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
		return (Integer) setPermissions.invoke(null, path.getAbsolutePath(), mode, -1, -1);
	}
	
	public static void CreateFolder(String path)
	{
		File f = new File(path);
		if (f.exists() == false)
		{
			f.mkdirs();
		}
	}
	
	/**
	 * Children are deleted first, because File.delete fails on a directory that still has entries.
	 * A missing path returns at once.
	 */
	public static void deleteRecursive(String path)
	{
		File f = new File(path);
		if (f.exists() == false)
		{
			return;
		}
		
		Log.v("deleteRecursive", "File = " + path);
		
		if (f.isDirectory())
		{
			String[] sub = f.list();
			
			for (String subpath : sub)
			{
				deleteRecursive(path + "/" + subpath);
			}
			
			Log.d("deleteRecursive", "Delete Path = " + path);
			f.delete();
		}
		else if (f.isFile())
		{
			Log.d("deleteRecursive", "Delete File = " + path);
			f.delete();
		}	
	}
	
	//System
	public void CallVibration(int miliseconds)
	{
		Vibrator v = (Vibrator) _activity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(miliseconds);
	}

	// If no, return false.
	public boolean GetAirplaneModeState()
	{
		try
		{
			// Any value above 0 counts as on. A missing setting is printed and reported as off.
			if (Settings.System.getInt(_activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) > 0)
			{
				return true;
			}
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Cache for GetMacAddress. It stays null until a lookup returns a value, so a null result is
	 * retried on the next call.
	 */
	String macAddress = null;
	
	public String GetMacAddress()
	{
		if (macAddress != null)
		{
			return macAddress;
		}
		
		WifiManager wifiManager = (WifiManager) _activity.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null)
		{
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null)
			{
				macAddress = wifiInfo.getMacAddress();
			}
		}
		
		return macAddress;
	}
	
	public String getLocalIpAddress()
    {
    	String result = null;
    	
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                
                // Interfaces whose display name starts with "et" are preferred: the first
                // site-local, non-loopback address found there is returned immediately.
                if (intf.getDisplayName().startsWith("et"))
                {
                	for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();

                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress())
                        {
                            result = inetAddress.getHostAddress();
                            return result;
                        }
                    }
                }
                
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                { 
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress())
                    {
                        result = inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (Exception e)
        {
        	return null;
        }
        
        if (result == null)
        {
        	result = "127.0.0.1";
        }
        
    	return result;
    }

	
	/*
	 * Android Apk Rooting Checking Code...
	 * It may be differnt from System Model Type
	 * */
	public String[] RootFilesPath = { ROOTING_PATH_1, ROOTING_PATH_2, ROOTING_PATH_3, ROOTING_PATH_4 };	
	private File[] createFiles(String[] sfiles)
	{
		File[] rootingFiles = new File[sfiles.length];
		
		for (int i = 0; i < sfiles.length; i++)
		{
			rootingFiles[i] = new File(sfiles[i]);
		}
		
		return rootingFiles;
	}
	
	/**
	 * True as soon as one path exists as a regular file. Directories never count.
	 */
	private boolean checkRootingFiles(File... file)
	{
		boolean result = false;
		
		for (File f : file)
		{			
			if (f != null && f.exists() && f.isFile())
			{
				result = true;
				break;
			}
			else
			{
				result = false;
			}
		}
		
		return result;
	}
	
	public boolean GetCheckLooting()
	{
		return checkRootingFiles(createFiles(RootFilesPath));
	}
	
	public String GetCountryCode()
	{
		return Locale.getDefault().getCountry();
	}

	/**
	 * Build.MODEL is used only when the lookup throws. A null id from the phone service is
	 * returned as null.
	 */
	public String GetDeviceID()
	{
		String deviceId;
		try
		{
			TelephonyManager tm = (TelephonyManager) _activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} 
		catch (Exception e)
		{
			deviceId = Build.MODEL;
		}

		return deviceId;
	}

	public void HttpCallSend(final String url, final String params, final String methodType)
	{
		// Each call starts its own thread, and the result of the request is not reported back.
		Thread Sync = new Thread()
		{
			public void run()
			{
				Log.i(TAG, "HttpCall - start");

				HttpCall.Send(url, params, methodType);

				Log.i(TAG, "HttpCall - end");
			}
		};

		Sync.start();
	}
	
	public String GetUDID()
	{
		String s = "UDID";
		try
		{
			final TelephonyManager tm = (TelephonyManager) _activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, tmSerial, androidId;
			// Concatenating with "" turns a null value into "null", so missing ids still produce a
			// UUID. The Android id's hash fills the high half, and the device and SIM hashes are
			// combined for the low half. On any exception the literal "UDID" is returned.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = "" + android.provider.Settings.Secure.getString(_activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			s = deviceUuid.toString();
		}
		catch (Exception e)
		{
			return s;
		}

		return s;
	}

	public boolean HasSim()
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) _activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			Log.w(TAG, "SimState = " + tm.getSimState());
			Log.w(TAG, "SimOperator = " + tm.getSimOperator());
			Log.w(TAG, "SimOperatorName = " + tm.getSimOperatorName());

			// Only SIM_STATE_READY counts. Absent, locked or unknown states return false, as does
			// any exception.
			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
			{
				return true;
			}
		} 
		catch (Exception e)
		{
			return false;
		}

		return false;
	}

	public String GetPackageName()
	{
		return _activity.getPackageName();
	}

	public String GetLanguageCode()
	{
		return Locale.getDefault().getLanguage();
	}

	@SuppressLint("NewApi")
	private void LoadDex(String destPath, String dirPath)
	{
		// The optimised dex is written to dirPath, with this class's loader as parent. The class
		// is only looked up, never instantiated.
		DexClassLoader loader = new DexClassLoader(destPath, dirPath + "/", null, getClass().getClassLoader());
	
		try 
		{
		    loader.loadClass("ClassImpl");
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
	}
	
	public String GetModelType()
	{
		return Build.MODEL;
	}

	public int GetRingerMode()
	{
		AudioManager am = (AudioManager) _activity.getSystemService(Context.AUDIO_SERVICE);
		// Logs the mode, then returns AudioManager's value: 0 silent, 1 vibrate, 2 normal.
		switch (am.getRingerMode())
		{
			case AudioManager.RINGER_MODE_SILENT:
				Log.i("MyApp", "Silent mode");
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				Log.i("MyApp", "Vibrate mode");
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				Log.i("MyApp", "Normal mode");
				break;
		}

		return am.getRingerMode();
	}

	public Class<?> loadClassDynamically(String fullClassName, String fullPathToApk) 
	{
		// The optimised dex goes into the app's private "dex" directory. forName with true
		// initialises the class. Null is returned when it is not found.
		File dexOutputDir = GetActivity().getDir("dex", Context.MODE_PRIVATE);

		DexClassLoader dcl = new DexClassLoader(fullPathToApk, dexOutputDir.getAbsolutePath(), null, GetActivity().getClassLoader());

		Class<?> loadedClass = null;
		try 
		{
			loadedClass = Class.forName(fullClassName, true, dcl);
		} 
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		return loadedClass;
	}
	
	private CharSequence getCurrentRuntimeValue()
	{
		try 
		{
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			try 
			{
				Method get = systemProperties.getMethod("get", String.class, String.class);
				if (get == null)
				{
					return "WTF?!";
				}
				
				try
				{
					// Reads the runtime property with "Dalvik" as the default. Known library names
					// map to readable names, and other values are returned raw. Reflection
					// failures return a descriptive string instead of throwing.
					final String value = (String)get.invoke(systemProperties, SELECT_RUNTIME_PROPERTY, "Dalvik");
					
					if (LIB_DALVIK.equals(value))
						return "Dalvik"; 
					else if (LIB_ART.equals(value))
						return "ART";
					else if (LIB_ART_D.equals(value))
						return "ART debug build";

					return value;
				}
				catch (IllegalAccessException e)
				{ 
					return "IllegalAccessException";
				}
				catch (IllegalArgumentException e)
				{
					return "IllegalArgumentException";
				}
				catch (InvocationTargetException e)
				{ 
					return "InvocationTargetException";
				}
			}
			catch (NoSuchMethodException e)
			{
				return "SystemProperties.get(String key, String def) method is not found";
			}
		} 
		catch (ClassNotFoundException e)
		{
			return "SystemProperties class is not found";
		}
	}
	
	public String GetAddressLists()
	{
		Uri contactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
		String[] selectionArgs = null;
		String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		@SuppressWarnings("deprecation")
		Cursor managedCursor = _activity.managedQuery(contactsUri, projection , null, selectionArgs, sortOrder);

		// Output format: "|" followed by name|phone| for each row, sorted by name. For example,
		// two contacts give "|Ann|123|Bob|456|". No contacts gives "".
		String output = "";
		if (managedCursor.moveToFirst())
		{
			output += "|";
			int nameColumnIndex = managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int phoneColumnIndex = managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

			do
			{
				String name = managedCursor.getString(nameColumnIndex);
				String phone = managedCursor.getString(phoneColumnIndex);
				String temp = "| name : " + name + "| phone : " + phone + "|";
				Log.i("ADDRESS", temp);

				output += name + "|" + phone + "|";
			}
			while (managedCursor.moveToNext());
		}
		
		return output;
	}
	
	final static int SMS_RESULT = 0x608f;
	public void sendSMSonView(String phoneNumber, String message)
	{
 		Uri smsuri = Uri.fromParts("smsto", phoneNumber, null);
 		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsuri);
 		smsIntent.putExtra("sms_body", message);
 		// Opens the messaging app with the text filled in. The outcome arrives through
 		// onActivityResult under request code SMS_RESULT.
 		_activity.startActivityForResult(smsIntent, SMS_RESULT);
	}

	public void SendSMS(final String phoneNumber, final String message)
	{
		// Sending runs on the UI thread, where the receiver is registered and the toast is shown.
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				SendSMSThread(phoneNumber, message);
			}
		});
	}
	
    private void SendSMSThread(final String phoneNumber, final String message)
    {
    	SmsManager sms = SmsManager.getDefault();
    	Log.i("CyvilorSystem", "PhoneNumber :"+phoneNumber+" Message :"+message);
		
    	// An empty number or message is reported to native code as a failure, with a placeholder
    	// number when no number was given.
    	if (null == phoneNumber || 0 == phoneNumber.length() || null == message || 0 == message.length())
    	{
    		if( bLoadLibaray )
    		{
    			if( null != phoneNumber && 0 < phoneNumber.length() )
    			{
					NativeFunction.nativeSMSSendResult(false, phoneNumber);
    			}
    			else
    			{
    				NativeFunction.nativeSMSSendResult(false, "00000000000");
    			}
    		}	
    		return;
    	}

    	// One PendingIntent is created and reused for every send.
    	if( SMS_sentPI == null )
		{
    		SMS_sentPI = PendingIntent.getBroadcast(_activity, 0, new Intent("SMS_SENT"), 0);
		}
    	
    	// The receiver and its 15-second timeout are set up only when none is pending. A send made
    	// while one is pending shares the existing receiver and timer.
    	if( SMS_sender == null)
		{
    		TimerTask tt = new TimerTask()
    		{
				public void run()
				{
					// If no result broadcast arrives within 15 s, failure is reported and the
					// receiver is unregistered. This happens only when the library is loaded.
					Log.i("SMS_SENT", "[TimeOut:15sec]["+phoneNumber+"]["+message+"]");
					if( bLoadLibaray )
					{
						if( SMS_sender != null )
						{
							NativeFunction.nativeSMSSendResult(false, phoneNumber);
							_activity.unregisterReceiver(SMS_sender);
							SMS_sender = null;
						}
					}
					cancel();		
				}
			}; 

    		Timer timer = new Timer(true); 
    		timer.schedule(tt, 15*1000); 

    		_activity.registerReceiver(SMS_sender = new BroadcastReceiver(){
    		    @Override
    		    public void onReceive(Context context, Intent intent) {
    		        String resultMsg = null;
    		        boolean bSucceed = false;
    		        if (intent == null || !intent.getAction().equals("SMS_SENT"))
    				{
    					return;
    				}
    		        
    		        // The result code of the sent broadcast picks the message. On a generic
    		        // failure, the errorCode extra is appended.
    		        switch(getResultCode()){
    		        case Activity.RESULT_OK:
    		            resultMsg = "SMS sent";
    		            bSucceed = true;
    		            break;
    		        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
    		            resultMsg = "Generic failure";
    		            resultMsg += " ErrorCode :";
    		            resultMsg += getResultExtras(true).getString("errorCode");
    		            break;
    		        case SmsManager.RESULT_ERROR_NO_SERVICE:
    		            resultMsg = "No service";
    		            break;
    		        case SmsManager.RESULT_ERROR_NULL_PDU:
    		            resultMsg = "Null PDU";
    		            break;
    		        case SmsManager.RESULT_ERROR_RADIO_OFF:
    		            resultMsg = "Radio off";
    		            break;
    		        }
    		        
    		        if( bLoadLibaray )
        			{
    		        	NativeFunction.nativeSMSSendResult(bSucceed, phoneNumber);
        			}
    		        
            		Log.i("SMS_SENT", "["+resultMsg+"]"+"["+phoneNumber+"]"+"["+message+"]");
					
					if( bSucceed )
					{
						Toast.makeText(_activity.getBaseContext(), resultMsg, Toast.LENGTH_SHORT).show();
					}
					
					// After the first result the receiver removes itself and cancels the timeout,
					// so each pending registration reports once.
					_activity.unregisterReceiver(this);
					SMS_sender = null;
					timer.cancel();
    		    }
    		}, new IntentFilter("SMS_SENT"));
		}
		
		try
		{
			sms.sendTextMessage(phoneNumber, null, message, SMS_sentPI, null);
		}
		catch(Exception e)
		{
			// A send that throws is reported as a failure immediately. The receiver stays
			// registered until its timeout clears it.
			Log.e("BioreSystem", "Exception Fail! PhoneNumber:" + phoneNumber +" message:"+message);
			e.printStackTrace();
			
			if( bLoadLibaray )
			{
				NativeFunction.nativeSMSSendResult(false, phoneNumber);
			}
		}
	}
    
    /**
     * These statics hold the single pending receiver and PendingIntent for SMS, and for LMS below,
     * across calls and instances.
     */
    static BroadcastReceiver SMS_sender = null;
	static PendingIntent SMS_sentPI = null;
	final String SMS_SENT = "SMS_SENT";
    
    static BroadcastReceiver LMS_sender = null;
	static PendingIntent LMS_sentPI = null;
	final String LMS_SENT = "LMS_SENT";
	
    public void SendLMS(final String phoneNumber, final String message)
	{
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				SendLMSThread(phoneNumber, message);
			}
		});
	}
    
    /**
     * Same flow as SendSMSThread, under the "LMS_SENT" action and with native LMS reports. Long
     * text is split into parts first.
     */
    @SuppressWarnings("deprecation")
	private void SendLMSThread(final String phoneNumber, final String message)
    {
    	SmsManager sms = SmsManager.getDefault();
    	Log.i("CyvilorSystem", "PhoneNumber :"+phoneNumber+" Message :"+message);
		
    	if (null == phoneNumber || 0 == phoneNumber.length() || null == message || 0 == message.length())
    	{
    		if( bLoadLibaray )
    		{
    			if( null != phoneNumber && 0 < phoneNumber.length() )
    			{
					NativeFunction.nativeLMSSendResult(false, phoneNumber);
    			}
    			else
    			{
    				NativeFunction.nativeLMSSendResult(false, "00000000000");
    			}
    		}	
    		return;
    	}

    	if( LMS_sentPI == null )
		{
    		LMS_sentPI = PendingIntent.getBroadcast(_activity, 0, new Intent("LMS_SENT"), 0);
		}
    	
    	if( LMS_sender == null)
		{
    		TimerTask tt = new TimerTask()
    		{
				public void run()
				{
					Log.i("LMS_SENT", "[TimeOut:15sec]["+phoneNumber+"]["+message+"]");
					if( bLoadLibaray )
					{
						if( LMS_sender != null )
						{
							NativeFunction.nativeLMSSendResult(false, phoneNumber);
							_activity.unregisterReceiver(LMS_sender);
							LMS_sender = null;
						}
					}
					cancel();		
				}
			}; 
    		
    		Timer timer = new Timer(true); 
    		timer.schedule(tt, 15*1000); 

    		_activity.registerReceiver(LMS_sender = new BroadcastReceiver(){
    		    @Override
    		    public void onReceive(Context context, Intent intent) {
    		        String resultMsg = null;
    		        boolean bSucceed = false;
    		        if (intent == null || !intent.getAction().equals("LMS_SENT"))
    		        {
    		            return;
    		        }
    		        
    		        switch(getResultCode()){
    		        case Activity.RESULT_OK:
    		            resultMsg = "LMS sent";
    		            bSucceed = true;
    		            break;
    		        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
    		            resultMsg = "Generic failure";
    		            resultMsg += " ErrorCode :";
    		            resultMsg += getResultExtras(true).getString("errorCode");
    		            break;
    		        case SmsManager.RESULT_ERROR_NO_SERVICE:
    		            resultMsg = "No service";
    		            break;
    		        case SmsManager.RESULT_ERROR_NULL_PDU:
    		            resultMsg = "Null PDU";
    		            break;
    		        case SmsManager.RESULT_ERROR_RADIO_OFF:
    		            resultMsg = "Radio off";
    		            break;
    		        }
    		        
    		        if( bLoadLibaray )
        			{
    		        	NativeFunction.nativeLMSSendResult(bSucceed, phoneNumber);
        			}
    		        
            		Log.i("LMS_SENT", "["+resultMsg+"]"+"["+phoneNumber+"]"+"["+message+"]");
					
					if( bSucceed )
					{
						Toast.makeText(_activity.getBaseContext(), resultMsg, Toast.LENGTH_SHORT).show();
					}
					
					_activity.unregisterReceiver(this);
					LMS_sender = null;
					timer.cancel();
    		    }
    		}, new IntentFilter("LMS_SENT"));
		}
		
		// divideMessage splits the text into parts a single SMS can carry. One part goes through
		// sendTextMessage, and several go through the multipart call.
		ArrayList<String> alText = sms.divideMessage(message);
		
		if (alText.size() > 1)
		{
			// The multipart API takes one sent intent per part, and the same PendingIntent fills
			// every slot.
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(alText.size());
			for(int index=0;index<alText.size();index++)
			{
				sentIntents.add(LMS_sentPI);
			}
			
			try
			{
				sms.sendMultipartTextMessage(phoneNumber, null, alText, sentIntents, null);
			}
			catch(Exception e)
			{
				Log.e("BioreSystem", "sendMultipartTextMessage Exception Fail! PhoneNumber:" + phoneNumber +" message:"+message);
				e.printStackTrace();
				
				if( bLoadLibaray )
				{
					NativeFunction.nativeLMSSendResult(false, phoneNumber);
				}
			}
		}
		else
		{
			try
			{
				sms.sendTextMessage(phoneNumber, null, message, LMS_sentPI, null);
			}
			catch(Exception e)
			{
				Log.e("BioreSystem", "sendTextMessage Exception Fail! PhoneNumber:" + phoneNumber +" message:"+message);
				e.printStackTrace();
				
				if( bLoadLibaray )
				{
					NativeFunction.nativeLMSSendResult(false, phoneNumber);
				}
			}
		}
	}
	
    public String GetPhoneNumber()
	{    	
		TelephonyManager telManager = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns whatever the phone service reports, which can be null or empty. The placeholder
		// is used only when the service itself is missing.
		return (telManager != null) ? telManager.getLine1Number() : "01000000000";
	}
	
    public boolean CanUsePhoneFunctions()
	{
    	return HasSim();
	}
	
    public void installApp(String fileName) {
    	Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + fileName), "application/vnd.android.package-archive");
    	
    	_activity.startActivity(intent);
    }
    
    public void removeApp(String packageName) {
    	Intent intent = new Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:" + packageName));
    	
    	_activity.startActivity(intent);
	}
    
    /**
     * True when the package manager knows pkgName. An unknown package prints the exception and
     * returns false.
     */
    boolean getApplicationInstalled (String pkgName) {
    	ApplicationInfo appInfo = null;
    	PackageManager packageManager = _activity.getPackageManager();
    	
    	try {
	    	appInfo = packageManager.getApplicationInfo (pkgName, PackageManager.GET_META_DATA);
    	} catch ( PackageManager.NameNotFoundException e ) {
    		e.printStackTrace();
    	}
    	
	    return (appInfo != null);
    }
    
    /**
     * Logs running services and processes, shows a horizontal, non-cancelable progress dialog, and
     * hands both to TaskKiller along with the package to spare.
     */
    public void TaskClearAll(String exceptPackage){
    	Log.e("TaskClearAll", "exceptPackage name = " + exceptPackage);
    	// 실행되고 있는 서비스 로그
    	int maxNum = 255;
    	ActivityManager am  = (ActivityManager) _activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServicesList = am.getRunningServices(maxNum);
        int listSize = runningServicesList.size();
        for (int i = 0; i < listSize; i++) {
        	ActivityManager.RunningServiceInfo serviceInfo = runningServicesList.get(i);
        	Log.d("RunningServiceInfo", "service.getPackageName() = " + serviceInfo.service.getPackageName() + 
                    " service.pid = " + serviceInfo.pid + " service.process = " + serviceInfo.process);
        }
        
        // 실행 중인 프로세스 로그
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = am.getRunningAppProcesses();
        listSize = runningAppProcessesList.size();
        for (int i = 0; i < listSize; i++) {
        	ActivityManager.RunningAppProcessInfo Info = runningAppProcessesList.get(i);
        	Log.d("RunningAppProcessInfo", "processName = " + Info.processName);
        }
    	ProgressDialog mProgress = new ProgressDialog(_activity);
        mProgress.setMax(100);
        mProgress.setCancelable(false);
        mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgress.show();
        
    	new TaskKiller().execute(_activity, mProgress, exceptPackage);
    }
    
    /**
     * For each running task whose top package is neither this app nor the spared one, it finds the
     * process with the same name. If that process is visible, it kills it, asks for the package's
     * background processes to be killed, and stops its services.
     */
    private class TaskKiller extends AsyncTask<Object, Integer, Long>
    {
    	ProgressDialog mProgress;
    	Activity activity;
        protected Long doInBackground(Object... params) 
        {				
        	activity = (Activity)params[0];
        	mProgress = (ProgressDialog)params[1];
            String exceptPackage = "";
            ActivityManager am  = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

            int maxNum = 255;
            
            List<ActivityManager.RunningTaskInfo> runningRunningTaskInfoList = am.getRunningTasks(maxNum);
            int listSize = runningRunningTaskInfoList.size();
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = am.getRunningAppProcesses();
            int appListSize = runningAppProcessesList.size();;
            List<ActivityManager.RunningServiceInfo> runningServicesList = am.getRunningServices(maxNum);
            int serviceListSize = runningServicesList.size();
            
            exceptPackage = activity.getPackageName();
            for (int i = 0; i < listSize; i++) {
            	ActivityManager.RunningTaskInfo Info = runningRunningTaskInfoList.get(i);
            	Log.d("RunningTaskInfo", "topActivity.getPackageName() = " + Info.topActivity.getPackageName());
            	// skip the current package (do not kill ourselves) and the one to spare
            	if(exceptPackage.compareTo(Info.topActivity.getPackageName()) != 0 && !Info.topActivity.getPackageName().equals(params[2]) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
	                for (int j = 0; j < appListSize; j++) {
	                	ActivityManager.RunningAppProcessInfo AppInfo = runningAppProcessesList.get(j);
	                	if(AppInfo.processName.compareTo(Info.topActivity.getPackageName()) == 0){
	                		Log.d("RunningTaskInfo", "processName = " + AppInfo.processName + 
	                				" pid = " + AppInfo.pid +  " important" + AppInfo.importance + " reason pid" + AppInfo.importanceReasonPid);
	                		if(AppInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE){
	                			//통째로 킬.
	                			android.os.Process.killProcess(AppInfo.pid);
		                		am.killBackgroundProcesses(Info.topActivity.getPackageName());
		                		for (int k = 0; k < serviceListSize; k++) {
		                        	ActivityManager.RunningServiceInfo serviceInfo = runningServicesList.get(k);
		                        	if(serviceInfo.process.compareTo(Info.topActivity.getPackageName()) == 0){
		                        		Log.d("RunningServiceInfo", "service.getPackageName() = " + serviceInfo.service.getPackageName() + 
		                        				" service.pid = " + serviceInfo.pid + " service.process = " + serviceInfo.process);
		                        		Intent it = new Intent().setComponent(serviceInfo.service);
		                        		it.setPackage(Info.topActivity.getPackageName());
		                        		_activity.stopService(it);
		                        	}
		                        }
	                		}
	                	}
	                }
            	}
            	else{
            		Log.d("RunningTaskInfo", "Task kill failed || topActivity.getPackageName() = " + Info.topActivity.getPackageName());
            	}
            	
            	
                // Progress is (i+1)*100/listSize, so 3 tasks report 33, 66 and 100. The dialog is
                // dismissed in onPostExecute.
                publishProgress(((i+1)*100)/listSize);
            }
            
            return null;
        }
        protected void onProgressUpdate(Integer... progress) {
            _activity.setProgress(progress[0]);
            mProgress.setProgress(progress[0]);
            Log.d("ProgressTask", "Progress = " + progress[0] + "%");
        }
        protected void onPostExecute(Long result) {
            mProgress.dismiss();
        }
    }
    
    /**
     * 
     * @param seperator 여기에 넣어준 문자를 앞 뒤에 붙여서 패키지명 사이를 구분합니다.
     */
    public String GetRunApplicationPkgNameList(String seperator)
    {
    	// Builds a list with the separator on both sides of every name. For example, separator ","
    	// with tasks a and b and service c gives ",a,b,c,". A package can appear more than once.
    	String Result = new String();
    	
    	ActivityManager am  = (ActivityManager) _activity.getSystemService(Context.ACTIVITY_SERVICE);
    	
    	
    	int maxNum = 255;
    	
    	List<ActivityManager.RunningTaskInfo> runningRunningTaskInfoList = am.getRunningTasks(maxNum);
    	int listSize = runningRunningTaskInfoList.size();
    	List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = am.getRunningAppProcesses();
    	int appListSize = runningAppProcessesList.size();;
    	List<ActivityManager.RunningServiceInfo> runningServicesList = am.getRunningServices(maxNum);
    	int serviceListSize = runningServicesList.size();

    	Result += seperator;
    	for (int i = 0; i < listSize; i++) {
    		ActivityManager.RunningTaskInfo Info = runningRunningTaskInfoList.get(i);
    		Result += Info.topActivity.getPackageName()+seperator;
    	}

    	for (int j = 0; j < appListSize; j++) {
    		ActivityManager.RunningAppProcessInfo info = runningAppProcessesList.get(j);
    	}
    	
    	for (int k = 0; k < serviceListSize; k++) {
        	ActivityManager.RunningServiceInfo serviceInfo = runningServicesList.get(k);
        	Result += serviceInfo.service.getPackageName()+seperator;
    	}	
    	return Result;
    }
    
	public void testPushRegister()
	{        
        // Sends the C2DM registration intent, attaching a PendingIntent as "app".
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(_activity, 0, new Intent(), 0)); 
        _activity.startService(registrationIntent);
	}
	
	public void testPushUnregister()
	{
        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        unregIntent.putExtra("app", PendingIntent.getBroadcast(_activity, 0, new Intent(), 0)); 
        _activity.startService(unregIntent);
	}
    
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent)
	{
		// Only the registration broadcast is routed on. RECEIVE is matched, but nothing is done
		// with it.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
		{
			handleRegistration(context, intent);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		{
		}
	}       
	 
	@SuppressLint("NewApi")
	private void handleRegistration(Context context, Intent intent)
	{
		// The extras are read, but no branch acts on them.
		String registration = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");
        
		if (error == null && unregistered == null)
		{
		}
	}
	
	@SuppressLint("ShowToast")
	public boolean GetUseHardwareAccelrate()
	{
		return ApplicationProperty.UseHardwareAccelerate;
	}
	
	/**
	 * Updates the flag in memory and saves it. onCreate reads the saved value on the next start.
	 */
	public void SetUseHardwareAccelerate(boolean bUse)
	{
		ApplicationProperty.UseHardwareAccelerate = bUse;	

		SharedPreferences.Editor mEditor = mPrefs.edit();
		mEditor.putBoolean("UseHardwareAccelerate", bUse);
		mEditor.commit();
		Log.e("CyvilorSystem", "*SetUseHardwareAccelerate UseHardwareAccelerate = " + ApplicationProperty.UseHardwareAccelerate);				
	}
	
	
	public int GetBatteryLevel()
	{
		//get battery level
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);  
		// Registering a null receiver for the sticky battery broadcast returns the last battery
		// intent without staying registered. The raw EXTRA_LEVEL is returned, with -1 when it is
		// absent, and is not divided by EXTRA_SCALE.
		Intent battery = _activity.registerReceiver(null, filter);
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		
		return level;
	}
	
	private int iBatteryLevel;
	
	public float GetScreenBrightness()
	{
		Window win = _activity.getWindow();
		fScreenBrightness = win.getAttributes().screenBrightness;		
		return fScreenBrightness;
	}
	
	/**
	 * Values from 0 to 1 set this window's brightness. A negative value returns it to the user
	 * setting.
	 */
	public void SetScreenBrightness(float fUpdateValue)
	{
		Window win = _activity.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		params.screenBrightness = fUpdateValue;
		win.setAttributes(params);
	}

	public void OnExitApplication()
	{
		// When the library is loaded, the graphics view is emptied before the activity finishes.
		// bForceReturn is set at once, before the UI runnable runs.
		if (bLoadLibaray)
		{
			_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Log.w("CyvilorActivity", "*finish ");					
					mGraphicSystem.removeAllViews();
					_activity.finish();
				}
		    });			
			
			if (bLoadLibaray)
			{
				bForceReturn = true;
			}
		}
		else
		{
			_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Log.w("CyvilorActivity", "*finish ");					
					_activity.finish();
				}
		    });
		}
	}
	
	public void OnMessage(String text)
	{
		Log.w("CyvilorActivity", "*OnMessage : " + text);
	}
	
	public void OnURLOpen(String url)
	{
		try
		{
			Uri uri = Uri.parse(url) ;
			Intent intent = new Intent(Intent.ACTION_VIEW, uri) ;
			_activity.startActivity(intent) ;
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(TAG, "url is not corrected check url." + url);
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, "url is null");
		}
	}	
	
	@Override
	public void onCanceled()
	{
		// Certification results reach native code as codes: 1 succeeded, 2 canceled, 3 failed.
		NativeFunction.nativeCyvilorCerficationResult(2);
	}
	
	@Override
	public void onFailed()
	{
		NativeFunction.nativeCyvilorCerficationResult(3);
	}
	
	@Override
	public void onSucceeced()
	{
		NativeFunction.nativeCyvilorCerficationResult(1);
	}
	
	@Override
	public void CreateCyvilorPopupWebView(final String url)
	{
		// The dialog is built on the UI thread, because callers may be on any thread.
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				CyvilorPopupWebDialog bp = new CyvilorPopupWebDialog(_activity, url);
				bp.show();
			}
	    });			
	}
	
	
	/**
	 * A content observer that only logs. Callers pass the Handler that delivers the change
	 * callbacks.
	 */
	public class SendSmsObserver extends ContentObserver {

		public SendSmsObserver(Handler handler) {
			super(handler);
		}

		public boolean deliverSelfNotifications()
		{
			Log.e( "CyvilorSystem", "ContentObserver - deliverSelfNotifications");
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			Log.e("SendSmsObserver", "- onChange");
		}
	}
	
	public static void onSaveInstanceState(Bundle outState)
	{
		// Forwards the save state to the callbacks registered in onCreate.
		CallbackCore.Instance().onSaveInstanceState(outState);				
	}
}
