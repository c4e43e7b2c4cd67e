/*
 * Static logging and memory helpers: loading the class sends System.out to a file, log writes each
 * message to the Android log and that stream, and getMemoryInfo logs available and total memory.
 */
package com.cyvilor;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.PrintStream;

public class SystemService {
/*----------------------------- CLASS CONSTRUCTION -------------------------------------------*/


static {
	try {
		
	    // Opens Debug.txt relative to the process working directory; if that fails, the trace is
	    // printed and System.out is left unchanged.
	    System.setOut(new PrintStream("Debug.txt"));
	} 
	catch (FileNotFoundException e) {
		
		e.printStackTrace();
	}	
  
}

/*----------------------------- SYSTEM MEMBER FUNCTIONS  -------------------------------------*/

// Print to Log
public static void log(final String aMsg) {
	
	Log.w("SystemService",aMsg);
    System.out.println(aMsg);
}

// Get Memory Info
public static ActivityManager.MemoryInfo getMemoryInfo(final Context aContext) {
	
	ActivityManager.MemoryInfo mi = null;
	
	try {
		mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		
		// Output to LOG
		String logMsg = "Avail-Memory = " + mi.availMem;
		log(logMsg += " TotalMemory = " + mi.totalMem);
	} 
	catch (final Exception e) {
		
		// Catch and display trace for any error.
		e.printStackTrace();
		// Any exception yields null, so callers must check the result.
		mi = null;
	}
	return mi;
}

/*------------------------- END CLASS -------------------------------------------------------*/
}
