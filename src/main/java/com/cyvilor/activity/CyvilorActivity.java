/*
 * Runs once the Android activity callbacks arrive: each lifecycle callback logs, calls the
 * superclass and then the matching CyvilorSystem method, with onPause the one reversed order. Keys
 * and activity results let CyvilorSystem decide first whether the platform default still runs.
 */
package com.cyvilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyvilor.CyvilorSystem;

/**
 * Forwards lifecycle, focus, configuration, key and activity-result events to the static
 * CyvilorSystem methods.
 */
public class CyvilorActivity extends Activity {

	public static String TAG = "CyvilorActivity";
	boolean test=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w(TAG, "*Frame - onCreate");
		super.onCreate(savedInstanceState);
		CyvilorSystem.onCreate(this,savedInstanceState);
		
	}
	
	@Override
	protected void onRestart() {
		Log.w(TAG, "*Frame - onRestart");
		super.onRestart();
		CyvilorSystem.onRestart();
	}
	@Override
	protected void onStart(){
		Log.w(TAG, "*Frame - onStart");
		super.onStart();
		CyvilorSystem.onStart();
		
	}
	@Override
	protected void onResume() {
		Log.w(TAG, "*Frame - onResume");
		super.onResume();
		CyvilorSystem.onResume();
	}

	@Override
	protected void onPause()
	{
		Log.w(TAG, "*Frame - onPause");
		// CyvilorSystem pauses before the platform does; in every other lifecycle callback here it
		// runs after super.
		CyvilorSystem.onPause(  );
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Log.w(TAG, "*Frame - onStop");
		super.onStop();
		CyvilorSystem.onStop(  );
		
	}
	@Override
	protected void onDestroy()
	{
		Log.w(TAG, "*Frame - onDestroy");
		super.onDestroy();
		CyvilorSystem.onDestroy(  );
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.w(TAG, "*Frame - onSaveInstanceState");
		super.onSaveInstanceState(outState);
		CyvilorSystem.onSaveInstanceState(outState);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.w(TAG, "*Frame - onWindowFocusChanged "+ hasFocus);
        super.onWindowFocusChanged(hasFocus);
        
        // Focus is reported as two separate calls rather than passing the flag on.
        if (hasFocus){
        	CyvilorSystem.onGainFocus();
        }
        else{
        	CyvilorSystem.onLoseFocus();
        }
    }
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.w(TAG, "*Frame - onConfigurationChanged");
		 super.onConfigurationChanged(newConfig);
		 
		 // Landscape and portrait trigger the same update; any other orientation value triggers
		 // nothing.
		 switch (newConfig.orientation) {
	     case Configuration.ORIENTATION_LANDSCAPE:
	    	 CyvilorSystem.onOrientationUpdate();
	         break;
	     case Configuration.ORIENTATION_PORTRAIT:
	    	 CyvilorSystem.onOrientationUpdate();
	         break;		
	     }
	}

	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
		
		// Starts true so the back and menu keys below are reported as handled without reaching the
		// superclass.
		boolean result=true;
		
		// An installed Updater sees every key first and the platform default runs only if it
		// returns false; the back and menu handling below applies only when no Updater is set.
		if (CyvilorSystem.Updater != null) {
			
			if (!CyvilorSystem.Updater.onKeyDown(pKeyCode,pKeyEvent)) {
				result=super.onKeyDown(pKeyCode, pKeyEvent);
			}
		}
		else {

			Log.w(TAG, "*Frame - onKeyDown " + pKeyEvent.getKeyCode());
			switch (pKeyCode) {
			case KeyEvent.KEYCODE_BACK:

				Log.w(TAG, "KeyEvent KEYCODE_BACK");
				// Push the hardware back key event to the engine
				CyvilorSystem.onPushEvent(2, -22, 0);
				break;
			case KeyEvent.KEYCODE_MENU:

				Log.w(TAG, "KeyEvent KEYCODE_MENU");
				break;
			default:
				result=super.onKeyDown(pKeyCode, pKeyEvent);
			}
		}
		
		return result;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Log.w(TAG, "*Frame - onTouchEvent "+event);
		// Touches are only logged; handling is left to the superclass.
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w(TAG, "*Frame - onActivityResult ");
		// CyvilorSystem gets the first chance at the result; the platform handler runs only if it
		// returns false.
		if(!CyvilorSystem.onActivityResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
}
