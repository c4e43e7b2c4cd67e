/*
 * Holds app-wide configuration in static fields, whose declared values are defaults until
 * LoadProperty replaces them with Android resources looked up by name in the app's package.
 * LoadProperty(Context) must run first, because every private getter uses the _app and res it
 * stores. Reading goes in a fixed order: names, orientation, update settings (only when
 * bUseUpdateSystem is true), market and ad ids, then add-on ids (only when the add-on classes
 * load), icon and font. A missing resource yields the given default, or null for strings, arrays
 * and drawables and false for booleans, with a warning for booleans. DebugLog writes the loaded
 * values to the log.
 */
package com.cyvilor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class ApplicationProperty {
	static final String Tag = "ApplicationProperty";

	static Context _app = null;
	static Activity _activity;
	static Resources res;

	public static String CyvilorAdvertise_AppId = null;
	/**
	 * Kept unless the advertise class loads and CyvilorAdvertise_AppId is found; in that case a
	 * missing resource still falls back to this same value.
	 */
	public static String CyvilorAdvertise_PlatformId = "0404";
	public static String CyvilorAdvertise_GameVersion = "01";

	public static String CyvilorAddressBook_AppId = null;
	/**
	 * Read only when the address-book class loads and CyvilorAddressBook_AppId is set. In that
	 * case a missing bool resource gives true, not this false.
	 */
	public static boolean CyvilorAddressBook_Devmode = false;
	
	public static boolean bShowApplicationPropertyLog = false;


	
	public static int ArmResult = 0;

	public enum eDisplayOrientation
	{
		Portrait,
		Landscape
	}
	
	/********************************************
	 * 화면설정
	 * *****************************************/
	public static int iContentsWidth = -1;
	public static int iContentsHeight = -1;
	/**
	 * These stay -1 until set outside this class. CyvilorActivityUpdate passes them straight to
	 * LayoutParams, where -1 has the same value as MATCH_PARENT.
	 */
	public static int iScreenWidth = -1;
	public static int iScreenHeight = -1;
	
	/**
	 * Until LoadProperty runs, this string says Landscape while Orientation says Portrait. The two
	 * agree only after loading.
	 */
	public static String DisplayOrientation = "Landscape";
	public static eDisplayOrientation Orientation = eDisplayOrientation.Portrait;
	public static String AppName = "ApplicationName";
	public static String NativeLibName = "CyvilorLib";
	public static String RegisteryName = "CyvilorPref";
	public static boolean UseHardwareAccelerate = false;
	public static boolean bUseUpdateSystem = false;
	public static String UpdateSystem_Domain = "nowcdn.co.kr";
	/**
	 * These one-element defaults are replaced only when bUseUpdateSystem is true, and then by
	 * getStringArray, which gives null if the array resource is missing.
	 */
	public static String[] UpdateSystem_Subdomain = { "{default}" };
	public static String[] UpdateSystem_SubdomainComment = { "" };
	public static String[] UpdateSystem_Service = { "{default}" };
	public static String UpdateSystem_ExternalDownloadPathName = "Cyvilor";
	public static boolean UpdateSystem_bCautionPopup = true;

	public static boolean bForceUseIncludeLibaray = false;
	public static boolean bForceDoNotRunUpdate = false;
	public static boolean bAlertNotWifi = true;
	public static String UpdateSystem_DownloadHeader = null;
	/**
	 * Stays as declared when the update system is off. When it is on and the resource is missing,
	 * it becomes "updateboard.png" instead.
	 */
	public static String UpdateSystem_UpdateBoardImageFile ="r00000000n.updateboard.png";
	
	public static boolean bUseDRM = false;
	public static boolean bPassDRM = false;
	
	/**
	 * Stays Unknown unless TargetMarket matches one of the six names in LoadProperty.
	 */
	public static eMarketType MarketType = eMarketType.Unknown;

	// store, market...
	public static String TargetMarket = null;
	public static boolean bMarketTestMode = false;
	public static String MarketAppID = null;
	public static String AdmobID = null;
	public static String CaulyID = null;
	public static String AdamID = null;
	public static boolean bUseTapjoy = false;
	public static String TapjoyID = null;
	public static String TapjoySecrectKey = null;
	public static boolean bTapjoyForceLoad = false;


	public static Drawable icon = null;

	public static String UpdateSystem_UpdateBoardEventImageFile;
	public static String UpdateSystem_UpdateBoardEventOkImageFile;
	public static String UpdateSystem_UpdateBoardEventOkTextFile;
	public static boolean UpdateSystem_bEventPopup = false;

	public enum eMarketType {
		Google, SKT, KT, LGU, Samsung, HSP, Unknown,
	}

	// 폰트 관련
	public static String FontPath = null;
	public static String FontFileName = "NanumGothic.ttf";

	public ApplicationProperty() {
		Log.w(Tag, "Init");
	}

	/**
	 * Storing the application context rather than the passed one means no activity is kept here.
	 * res is cached because each getter reads from it.
	 */
	public static void LoadProperty(Context ctx) {
		_app = ctx.getApplicationContext();
		res = _app.getResources();
		LoadProperty();
	}

	private static void LoadProperty() {

		// AppName is read first because NativeLibName and RegisteryName fall back to it. For
		// example, with no app_name string, all three become the package name.
		AppName = getString("app_name", _app.getPackageName());
		NativeLibName = getString("NativeLibName", AppName);
		
		{
			RegisteryName = getString("RegisteryName", AppName);
			DisplayOrientation = getString("DisplayOrientation", "Landscape");
			if (ApplicationProperty.DisplayOrientation != null)
			{
				// The match ignores case, so "landscape" gives Landscape. Any other value leaves
				// Orientation unchanged from its previous value.
				if (ApplicationProperty.DisplayOrientation.equalsIgnoreCase("Landscape"))
				{
					Orientation = eDisplayOrientation.Landscape;
				} else if(ApplicationProperty.DisplayOrientation.equalsIgnoreCase("Portrait")) {
					Orientation = eDisplayOrientation.Portrait;
				}
			}

			// When false, every field in this block keeps its declared default. When true, the
			// one-argument getString calls below give null for missing keys, which replaces
			// defaults such as UpdateSystem_Domain.
			bUseUpdateSystem = getBoolean("bUseUpdateSystem", false);
			if (bUseUpdateSystem) {
				UpdateSystem_Domain = getString("UpdateSystem_Domain");
				UpdateSystem_Subdomain = getStringArray("UpdateSystem_Subdomain");
				UpdateSystem_SubdomainComment = getStringArray("UpdateSystem_SubdomainComment");
				UpdateSystem_Service = getStringArray("UpdateSystem_Service");
				UpdateSystem_ExternalDownloadPathName = getString("UpdateSystem_ExternalDownloadPathName");
				// The one-argument getBoolean gives false and logs a warning when the key is
				// missing.
				bForceUseIncludeLibaray = getBoolean("bForceUseIncludeLibaray");
				bForceDoNotRunUpdate = getBoolean("bForceDoNotRunUpdate");
				UpdateSystem_DownloadHeader = getString("UpdateSystem_DownloadHeader");
				UpdateSystem_UpdateBoardImageFile = getString("UpdateSystem_UpdateBoardImageFile","updateboard.png");
				UpdateSystem_bCautionPopup = getBoolean("UpdateSystem_bCautionPopup", true);
				UpdateSystem_bEventPopup = getBoolean("UpdateSystem_bEventPopup",false);
				// The three event file names stay null unless the event popup is enabled.
				if(UpdateSystem_bEventPopup) {
					UpdateSystem_UpdateBoardEventImageFile = getString("UpdateSystem_UpdateBoardEventImageFile","updateboard_event.png");
					UpdateSystem_UpdateBoardEventOkImageFile = getString("UpdateSystem_UpdateBoardEventOkImageFile","updateboard_event_ok.png");
					UpdateSystem_UpdateBoardEventOkTextFile = getString("UpdateSystem_UpdateBoardEventOkTextFile","updateboard_event_ok.txt");
				}
			}

			// The "NoMarket" default keeps equalsIgnoreCase away from null. It matches none of the
			// names, so MarketType keeps its earlier value.
			TargetMarket = getString("TargetMarket", "NoMarket");
			if (TargetMarket.equalsIgnoreCase("Google"))
				MarketType = eMarketType.Google;
			else if (TargetMarket.equalsIgnoreCase("SKT"))
				MarketType = eMarketType.SKT;
			else if (TargetMarket.equalsIgnoreCase("KT"))
				MarketType = eMarketType.KT;
			else if (TargetMarket.equalsIgnoreCase("LGU"))
				MarketType = eMarketType.LGU;
			else if (TargetMarket.equalsIgnoreCase("Samsung"))
				MarketType = eMarketType.Samsung;
			else if (TargetMarket.equalsIgnoreCase("HSP"))
				MarketType = eMarketType.HSP;

			bMarketTestMode = getBoolean("bMarketTestMode", false);
			MarketAppID = getString("MarketAppID");
			AdmobID = getString("AdmobID");
			CaulyID = getString("CaulyID");
			AdamID = getString("AdamID");

			bUseTapjoy = getBoolean("bUseTapjoy", false);
			if (bUseTapjoy) {
				TapjoyID = getString("TapjoyID");
				TapjoySecrectKey = getString("TapjoySecrectKey");
				bTapjoyForceLoad =  getBoolean("bTapjoyForceLoad", true);
				bTapjoyForceLoad = true;
			}

			/********************************************************************************
			 * CyvilorAdvertise *
			 ********************************************************************************/
			if (checkClass("com.cyvilor.ad.CyvilorAdvertise")) {
				CyvilorAdvertise_AppId = getString("CyvilorAdvertise_AppId");
				if (CyvilorAdvertise_AppId == null) {
					Log.w(Tag,
							"CyvilorAdvertiseSystem.jar - CyvilorAdvertise_AppId is null");
					Log.w(Tag,
							"CyvilorAdvertiseSystem.jar - set up property CyvilorAdvertise_AppId");
				} else {
					CyvilorAdvertise_PlatformId = getString(
							"CyvilorAdvertise_PlatformId", "0404");
					CyvilorAdvertise_GameVersion = getString(
							"CyvilorAdvertise_GameVersion", "01");
				}
			}
			/********************************************************************************
			 * CyvilorAddressBook *
			 ********************************************************************************/
			if (checkClass("com.cyvilor.addressbook.Cyvilor")) {
				CyvilorAddressBook_AppId = getString("CyvilorAddressBook_AppId");
				if (CyvilorAddressBook_AppId == null) {
					Log.w(Tag,"CyvilorAddressBookSystem.jar - CyvilorAddressBook_AppId is null");
					Log.w(Tag,"CyvilorAddressBookSystem.jar - set up property CyvilorAddressBook_AppId");
				} else {
					CyvilorAddressBook_Devmode = getBoolean("CyvilorAddressBook_Devmode", true);
				}
			}

			// Null when there is no drawable resource named icon.
			icon = getDrawable("icon");

				FontFileName = getString("FontFileName", "NanumGothic.ttf");
		}
		
		// A missing resource gives true, so the dump below runs unless the app sets this bool to
		// false.
		bShowApplicationPropertyLog = getBoolean("bShowApplicationPropertyLog", true );
		if ( bShowApplicationPropertyLog )
		DebugLog();
	}
	
	
	private static boolean checkClass(String className) {
		boolean bCheck = true;
		try {
			Class.forName(className);
		} catch (ClassNotFoundException e) {
			bCheck = false;
		}
		return bCheck;
	}

	/**
	 * An identifier of 0 means no string resource has that name in the package, and null is
	 * returned.
	 */
	private static String getString(String key) {
		int id = GetResourceId(key, "string");
		return id != 0 ? res.getString(id) : null;
	}

	private static String getString(String key, String def) {
		int id = GetResourceId(key, "string");
		return id != 0 ? res.getString(id) : def;
	}

	private static boolean getBoolean(String key) {
		int id = GetResourceId(key, "bool");
		boolean result = false;
		if (id != 0) {
			result = res.getBoolean(id);
		} else {
			Log.w(Tag, "getBoolean key[" + key + "] is not setup so we set up false");
			Log.i(Tag, "프로퍼티 설정에서 [" + key + "] 값을 설정해주세요.");
			result = false;
		}
		return result;
	}

	/**
	 * def is returned both when the key is missing and as the starting value; only a found
	 * resource overrides it.
	 */
	private static boolean getBoolean(String key, boolean def) {
		int id = GetResourceId(key, "bool");
		boolean result = def;
		if (id != 0) {
			result = res.getBoolean(id);
		} else {
			Log.w(Tag, "getBoolean key[" + key
					+ "] is not setup so we decide it to " + def);
			Log.i(Tag, "프로퍼티 설정에서 [" + key + "] 값을 설정해주세요.");
		}
		return result;
	}

	private static String[] getStringArray(String key) {
		int id = GetResourceId(key, "array");
		return id != 0 ? res.getStringArray(id) : null;
	}

	private static Drawable getDrawable(String key) {
		int id = GetResourceId(key, "drawable");
		return id != 0 ? res.getDrawable(id) : null;
	}

	/**
	 * getIdentifier searches the app's own package and returns 0 when nothing matches. It depends
	 * on _app and res from LoadProperty.
	 */
	private static int GetResourceId(String key, String type) {
		return res.getIdentifier(key, type, _app.getPackageName());
	}

	/**
	 * When the update system is on, the loop indexes all three arrays by the length of
	 * UpdateSystem_Subdomain. So that array must be non-null, and the other two must have at least
	 * as many entries.
	 */
	public static void DebugLog () {
		final String TAG = "ApplicationProperty";
		Log.w(TAG, "AppName = "+AppName);
		Log.w(TAG, "NativeLibName  = "+NativeLibName);	
		Log.w(TAG, "RegisteryName  = "+RegisteryName);	
		
		Log.w(TAG, "bUseUpdateSystem  = "+bUseUpdateSystem);	
		if(bUseUpdateSystem) {
			Log.w(TAG, "UpdateSystem_Domain  = "+UpdateSystem_Domain);	
			for(int n = 0; n <  UpdateSystem_Subdomain.length; n++) 
				{
				Log.w(TAG, "UpdateSystem_Subdomain["+n+"]  = "+UpdateSystem_Subdomain[n]);	
				Log.w(TAG, "UpdateSystem_SubdomainComment["+n+"]  = "+UpdateSystem_SubdomainComment[n]);	
				Log.w(TAG, "UpdateSystem_Service["+n+"]  = "+UpdateSystem_Service[n]);	
				}
			Log.w(TAG, "UpdateSystem_ExternalDownloadPathName  = "+UpdateSystem_ExternalDownloadPathName);	
			Log.w(TAG, "UpdateSystem_DownloadHeader = "+UpdateSystem_DownloadHeader );	
			Log.w(TAG, "bForceUseIncludeLibaray  = "+bForceUseIncludeLibaray);	
			Log.w(TAG, "bForceDoNotRunUpdate  = "+bForceDoNotRunUpdate);	
			Log.w(TAG, "UpdateSystem_CautionPopup = "+UpdateSystem_bCautionPopup);	
			Log.w(TAG, "UpdateSystem_bEventPopup = "+UpdateSystem_bEventPopup);	
			if(UpdateSystem_bEventPopup)
				{
				Log.w(TAG, "UpdateSystem_UpdateBoardEventImageFile = "+UpdateSystem_UpdateBoardEventImageFile);	
				Log.w(TAG, "UpdateSystem_UpdateBoardEventOkImageFile = "+UpdateSystem_UpdateBoardEventOkImageFile);	
				Log.w(TAG, "UpdateSystem_UpdateBoardEventOkTextFile = "+UpdateSystem_UpdateBoardEventOkTextFile);	
				}
				
			}
			
		Log.w(TAG, "TargetMarket  = "+TargetMarket);	
		Log.w(TAG, "MarketAppID  = "+MarketAppID);	
		Log.w(TAG, "AdmobID  = "+AdmobID);	
		Log.w(TAG, "CaulyID  = "+CaulyID);	
		Log.w(TAG, "AdamID  = "+AdamID);	

		Log.w(TAG, "bUseTapjoy  = "+bUseTapjoy);	
		if(bUseTapjoy) {
			Log.w(TAG, "TapjoyID  = "+TapjoyID);	
			// the secret key itself is never written to the log
			Log.w(TAG, "TapjoySecrectKey  = "+(TapjoySecrectKey != null ? "****" : null));	
			Log.w(TAG, "bTapjoyForceLoad  = "+bTapjoyForceLoad);	
			}
		}
}
