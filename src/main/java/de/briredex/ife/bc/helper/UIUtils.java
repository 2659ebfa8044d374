/*
 * Each hasX() compares Build.VERSION.SDK_INT with a platform version code, and setBackground uses
 * one of them to pick between the current and the deprecated View method.
 */
package de.briredex.ife.bc.helper;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Platform version checks and compatibility wrappers for views.
 */
public class UIUtils {

	private UIUtils() {
	}

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasJellyBeanMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Sets drawable as the background of view; null removes the background.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setBackground(View view, Drawable drawable) {
		// setBackground exists only from API 16, so older devices take the deprecated
		// setBackgroundDrawable; @TargetApi silences the lint check for this guarded call.
		if (hasJellyBean()) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}
