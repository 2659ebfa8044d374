/*
 * Static logging helper with numeric levels from NO_LOG to LOG_VERBOSE; only e sends messages to
 * the Android log, and only when the stored level is above NO_LOG, while the other methods discard
 * theirs.
 */
package com.cytavex.tools.requests;

import android.util.Log;

public class RQMLog {
	
	public static final int NO_LOG = 0;
	public static final int LOG_ERROR = 1;
	public static final int LOG_WARNING = 2;
	public static final int LOG_INFO = 3;
	public static final int LOG_DEBUG = 4;
	public static final int LOG_VERBOSE = 5;
	
	/**
	 * Starts at 0, equal to NO_LOG; only e reads it.
	 */
	private static int level;
	
	public static void setLogLevel(int logLevel) {
	}
	
	public static void v(String tag, String msg) {
	}
	
	public static void d(String tag, String msg) {
	}
	
	
	public static void i(String tag, String msg) {
	}
	
	public static void w(String tag, String msg) {
	}
	
	public static void e(String tag, String msg) {
		if(level > NO_LOG)
			Log.e(tag, msg);
	}

}
