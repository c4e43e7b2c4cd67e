/*
 * Implements every ICallback method with an empty body, so registering it with CallbackCore has no
 * effect beyond the debug line its constructor writes.
 */
package com.cyvilor.callback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class Callback implements ICallback 
{
	private static String TAG = "Callback";
	
	public Callback()
	{
	      Log.d(TAG, "!!!!!!!!!!!!!!!!!!!  \tCallback\t\t###################################");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	}

	@Override
	public void onCreate(Context context,Bundle savedInstanceState) 
	{
	}

	@Override
	public void onDestroy(Context context)
	{
	}

	@Override
	public void onNative2Java(Context context, int nType, String strData) 
	{
	}

	@Override
	public void onPause(Context context)
	{
	}

	@Override
	public void onRestart(Context context)
	{
	}

	@Override
	public void onResume(Context context) 
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	}

	@Override
	public void onStart(Context context) 
	{
	}

	@Override
	public void onStop(Context context)
	{
	}
}
