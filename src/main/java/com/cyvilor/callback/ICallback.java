/*
 * Declares the hooks that CallbackCore forwards to each registered listener. They mirror activity
 * lifecycle and result callbacks, plus onNative2Java, which carries an integer type code and a
 * string of data.
 */
package com.cyvilor.callback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface ICallback
{
	public void onCreate(Context context, Bundle savedInstanceState);
	public void onRestart(Context context);
	public void onStart(Context context);
	public void onResume(Context context);
	public void onPause(Context context);
	public void onStop(Context context);
	public void onDestroy(Context context);
	public void onNative2Java(Context context, int nType, String strData);
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void onSaveInstanceState(Bundle outState);
}
