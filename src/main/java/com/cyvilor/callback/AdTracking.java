/*
 * Adapts CyvilorAdTracking to the ICallback interface, forwarding create, resume, pause and
 * destroy and ignoring the other events. If the tracking class cannot be loaded, ad stays null and
 * every forward is skipped.
 */
package com.cyvilor.callback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvilor.adtracking.CyvilorAdTracking;

public class AdTracking implements ICallback
{
	CyvilorAdTracking ad = null;
	
	@Override
	public void onCreate(Context context,Bundle savedInstanceState)
	{
		// A class-loading failure here, in the lookup or in the constructor, is caught below and
		// leaves ad null, so the later callbacks do nothing.
		try
		{
			// 애드 트래킹이 있을때만 사용 함.
			Class.forName(CyvilorAdTracking.class.getName());
			ad = new CyvilorAdTracking(context);
		}
		catch( ClassNotFoundException | NoClassDefFoundError e )
		{
			ad = null;
		}
		
		if( ad != null )
			ad.OnCreate();
	}
	
	@Override
	public void onRestart(Context context)
	{
		
	}
	
	@Override
	public void onStart(Context context)
	{
		
	}
	
	@Override
	public void onResume(Context context)
	{
		if( ad != null )
			ad.OnResume();
	}
	
	@Override
	public void onPause(Context context)
	{
		if( ad != null )
			ad.OnPause();
	}

	@Override
	public void onStop(Context context)
	{
		
	}

	@Override
	public void onDestroy(Context context)
	{
		if( ad != null )
			ad.OnDestroy();
	}

	@Override
	public void onNative2Java(Context context, int nType, String strData)
	{
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		
	}
	
}
