/*
 * Thin entry point that forwards to RootChecker, so both always give the same answer for the same
 * context, and a null context just skips the package lookup.
 */
package com.cytavex.hss;

import android.content.Context;

/**
 * Root detection used by HSSAuthentManager; it runs the same heuristics as RootChecker.
 */
final class RootDetector {

	private RootDetector() {
	}

	/**
	 * @param context used to look up installed packages
	 * @return true if the device looks rooted
	 */
	static boolean isRooted(Context context) {
		return RootChecker.isDeviceRooted(context);
	}
}
