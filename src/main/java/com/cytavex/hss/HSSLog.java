/*
 * Static logging facade: v, d, i and w only read HSSAgent.startupComplete and write nothing, while
 * e forwards to android.util.Log.e only once startup has completed.
 */
package com.cytavex.hss;

import android.util.Log;

// Only errors are actually written to the log.
public class HSSLog {
	public static void v(String tag, String msg) {
		boolean enabled = HSSAgent.startupComplete;
	}

	public static void d(String tag, String msg) {
		boolean enabled = HSSAgent.startupComplete;
	}

	public static void i(String tag, String msg) {
		boolean enabled = HSSAgent.startupComplete;
	}

	public static void w(String tag, String msg) {
		boolean enabled = HSSAgent.startupComplete;
	}

	public static void e(String tag, String msg) {
		if (HSSAgent.startupComplete)
			Log.e(tag, msg);
	}

}
