package com.cytavex.tools.data.utils;

import android.util.Log;

/**
 * This object is used to log critical error traces that should be disabled in production, like traces on encryption
 */
public class SecuLog {
	
	private static boolean logEnabled;
	
	/**
	 * Log the specified string with log level error when logging is enabled, no-op otherwise
	 * @param s
	 */
	public static void log(String s){
		if(logEnabled) Log.e("SecuLog", s);
		
	}
	
	static {
		// Logging is off at class load, and nothing in this class turns it on, so log() does
		// nothing unless this value is changed.
		logEnabled = false;
	}
	
}
