/*
 * Fans out activity lifecycle events to every registered ICallback, in the order they were added.
 * Listeners live in one static list shared across the process. AddObject and RemoveObject hold the
 * class lock. The seven lifecycle forwarders synchronize on the instance, and the last three
 * forward with no lock. The object is a lazily created singleton reached through Instance, and it
 * implements ICallback itself, so the host can call it like a single listener.
 */
package com.cyvilor.callback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedList;

public final class CallbackCore  implements ICallback
{
	/**
	 * When true, each forwarder logs its event name at debug level before dispatching.
	 */
	public static boolean bLog = true;
	
	// Singelton
	private CallbackCore()
	{
		// The constructor stores itself in _instance, so Instance can discard the result of new.
		_instance = this;
	}
	
	static CallbackCore _instance = null;
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	static public CallbackCore Instance()
	{
		if( _instance == null )
			new CallbackCore();
		
		return _instance;
	}


	static LinkedList<ICallback> callbackList = new LinkedList<ICallback>();
	/**
	 * Taken from the runtime class, so the log tag reads "CallbackCore".
	 */
	String TAG = getClass().getSimpleName();
	
	static public synchronized void AddObject(ICallback callbackObject)
	{
		if (callbackList != null) 
		{
			// Duplicates are kept, so adding the same object twice makes it receive each event
			// twice.
			callbackList.add(callbackObject);
		}
	}
	
	static public synchronized void RemoveObject(ICallback callbackObject)
	{
		if (callbackList != null) 
		{
			// LinkedList.remove drops only the first matching entry, so a listener added twice
			// needs two removals.
			callbackList.remove(callbackObject);
		}
	}	

	@Override
	public synchronized void onCreate(Context context, Bundle savedInstanceState) 
	{
	      if( bLog ) Log.d(TAG, "onCreate");
	      
	      // An exception from one listener ends the loop, and the listeners after it miss the
	      // event. A listener that adds or removes listeners during this loop changes the list
	      // under the iterator, which then throws ConcurrentModificationException.
	      for( ICallback object : callbackList )
	      {
	    	  object.onCreate(context,savedInstanceState);
	      }
	}

	@Override
	public synchronized void onRestart(Context context) 
	{
	      if( bLog ) Log.d(TAG, "onRestart");
	      
	      for( ICallback object : callbackList )
	      {
	    	  object.onRestart(context);
	      }
	}

	@Override
	public synchronized void onStart(Context context) 
	{
	      if( bLog ) Log.d(TAG, "onStart");
	      
	      for( ICallback object : callbackList )
	      {
	    	  object.onStart(context);
	      }
	}

	@Override
	public synchronized void onResume(Context context) 
	{
	      if( bLog ) Log.d(TAG, "onResume");
	      
	      for( ICallback object : callbackList )
	      {
	    	  object.onResume(context);
	      }
	}

	@Override
	public synchronized void onPause(Context context)
	{
	      if( bLog ) Log.d(TAG, "onPause");
	      
	      for( ICallback object : callbackList )
	      {
	    	  object.onPause(context);
	      }
	}

	@Override
	public synchronized void onStop(Context context) 
	{
	      if( bLog ) Log.d(TAG, "onStop");
	      
	      for( ICallback object : callbackList )
	      {
	    	  object.onStop(context);
	      }
	}

	@Override
	public synchronized void onDestroy(Context context)
	{
	      if( bLog ) Log.d(TAG, "onDestroy");
	      
	      for( ICallback object : callbackList )
	      {
	    	  object.onDestroy(context);
	      }	      
	}

	@Override
	public void onNative2Java(Context context, int nType, String strData)
	{
	      if( bLog ) Log.d(TAG, "onNative2Java");
	      
	      for( ICallback object : callbackList )
	      {
	    	  object.onNative2Java(context,nType,strData);
	      }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	      if( bLog ) Log.d(TAG, "onActivityResult");
	      
	      for( ICallback object : callbackList )
	      {
	    	  object.onActivityResult(requestCode,resultCode,data);
	      }
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		 if( bLog ) Log.d(TAG, "onSaveInstanceState");
		      
		for( ICallback object : callbackList )
		{
			object.onSaveInstanceState(outState);
		}	
	}
}
