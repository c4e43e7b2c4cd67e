/*
 * Reads tracking settings from the app's own string and bool resources, looked up by name at
 * runtime, into public static fields that CyvilorAdTracking reads. LoadProperty(Context) must run
 * first: it stores the application context and its Resources, which every getter uses. A missing
 * resource leaves a string setting null or at its given default, and a boolean at its default. All
 * settings are then logged unless a resource turns that off.
 */
package com.cyvilor.adtracking;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class TrackingProperty
{
	static final String Tag = "TrackingProperty";

	static Context _app = null;
	static Activity _activity = null;
	static Resources res = null;
	
	public TrackingProperty()
	{
		Log.w(Tag, "Init");
	}
	
	public static void LoadProperty(Context ctx)
	{
		_app = ctx.getApplicationContext();
		res = _app.getResources();
		
		LoadProperty();
	}
	
	/**
	 * Each call overwrites every setting field, so loading again with another context replaces all
	 * earlier values.
	 */
	private static void LoadProperty()
	{
		PackageName = _app.getPackageName();
		AppName = getString("app_name", _app.getPackageName());
		
		FacebookId = getString("FacebookId");
		InMobiId = getString("InMobiId");
		
		bUseJumpTap = getBoolean("bUseJumpTap", false);
		JumpTapId = getString("JumpTapId");
		
		bUseAdBrix = getBoolean("bUseAdBrix", false);
		
		// Defaults to true here, so DebugLog runs unless a bool resource sets it to false; the
		// field's initial false is always overwritten.
		bShowApplicationPropertyLog = getBoolean("bShowApplicationPropertyLog",true);
		
		if( bShowApplicationPropertyLog )
			DebugLog();		
	}
	
	private static String getString(String name)
	{
		int res_id = GetResourceId(name,"string");
		if( res_id != 0 )
			return res.getString(res_id);
		
		return null;
	}
	
	private static String getString(String name, String defaultValue)
	{
		int res_id = GetResourceId(name,"string");
		if( res_id != 0 )
			return res.getString(res_id);
		
		return defaultValue;
	}
	
	private static boolean getBoolean(String name, boolean defaultValue)
	{
		int res_id = GetResourceId(name,"bool");
		if( res_id != 0 )
		{
			defaultValue = res.getBoolean(res_id);
		}
		else
		{
			Log.w(Tag, "getBoolean key["+name+"] is not setup so we decide it to " + defaultValue);
			// A second, Korean-language hint at info level, written only when the bool resource is
			// absent.
			Log.i(Tag, "프로퍼티 설정에서 ["+name+"] 값을 설정해주세요.");
		}
		
		return defaultValue;
	}
	
	/**
	 * getIdentifier returns 0 when no resource of that name and type exists in the app package,
	 * and the getters treat 0 as unset.
	 */
	private static int GetResourceId(String name, String type)
	{
		return res.getIdentifier(name, type, _app.getPackageName());
	}

	// ###################################	Common Variable
	public static boolean bShowApplicationPropertyLog = false;
	
	public static String PackageName = null;
	public static String AppName = null;

	public static String FacebookId = null;
	
	public static String InMobiId = null;
	
	public static boolean bUseJumpTap = false;
	public static String JumpTapId = null;
	
	public static boolean bUseAdBrix = false;
	
	// ###################################
	public static void DebugLog()
	{
		Log.w(Tag, "AppName = " + AppName);
		Log.w(Tag, "FacebookId = " + FacebookId);
		Log.w(Tag, "InMobiId = " + InMobiId);
		Log.w(Tag, "bUseJumpTap = " + bUseJumpTap);
		Log.w(Tag, "JumpTapId = " + JumpTapId);
		Log.w(Tag, "bUseAdBrix = " + bUseAdBrix);
	}
}
