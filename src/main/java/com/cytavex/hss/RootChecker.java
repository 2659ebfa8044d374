/*
 * Decides whether the device looks rooted by running three checks in order: build tags, known su
 * file paths, then installed root manager packages. The first check that finds something logs what
 * it found and ends the search.
 */
package com.cytavex.hss;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Java-side root heuristics: a test-keys build, an su binary or a root management application.
 * The native check (CUtils.nCR) is combined with it by the callers.
 */
final class RootChecker {

	/**
	 * Absolute paths probed with File.exists; any one that exists counts as root.
	 */
	private static final String[] SU_PATHS = {
		"/system/bin/su",
		"/system/xbin/su",
		"/sbin/su",
		"/system/sd/xbin/su",
		"/system/bin/failsafe/su",
		"/data/local/su",
		"/data/local/bin/su",
		"/data/local/xbin/su",
		"/su/bin/su",
		"/system/app/Superuser.apk"
	};

	/**
	 * Package names looked up through PackageManager; finding any one of them installed counts as
	 * root.
	 */
	private static final String[] ROOT_PACKAGES = {
		"com.noshufou.android.su",
		"com.noshufou.android.su.elite",
		"eu.chainfire.supersu",
		"com.koushikdutta.superuser",
		"com.thirdparty.superuser",
		"com.yellowes.su",
		"com.topjohnwu.magisk"
	};

	private RootChecker() {
	}

	/**
	 * @param context used to look up installed packages, may be null
	 * @return true if one of the heuristics finds root
	 */
	static boolean isDeviceRooted(Context context) {
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			HSSLog.d("RootChecker", "build has test-keys");
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				HSSLog.d("RootChecker", "found " + path);
				return true;
			}
		}
		// A null context skips the package lookup, so the result then rests only on the build tags
		// and the file paths.
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				for (String pkg : ROOT_PACKAGES) {
					try {
						// getPackageInfo throws when the package is not installed, so reaching the
						// next line means it is installed; any exception is treated as absent.
						pm.getPackageInfo(pkg, 0);
						HSSLog.d("RootChecker", "found package " + pkg);
						return true;
					}
					catch (Exception e) {
						// not installed
					}
				}
			}
		}
		return false;
	}
}
