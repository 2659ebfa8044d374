/*
 * Every public factory starts from the shared builder() and then adds its buttons, so all dialogs
 * handle a null title the same way. The dialogs are only created, not shown; the caller gets the
 * Dialog and decides when to display it.
 */
package de.briredex.ife.bc.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import de.briredex.ife.bc.R;

/**
 * Builds the alert dialogs shown by the dialog fragments.
 */
public class AlertHelper {

	private AlertHelper() {
	}

	/**
	 * An alert with one button; a null title leaves the title out.
	 */
	public static Dialog createAlert(Context context, String title, String message, String button,
			OnClickListener listener) {
		return builder(context, title, message).setPositiveButton(button, listener).create();
	}

	/**
	 * An alert with a positive and a negative button; a null title leaves the title out.
	 */
	public static Dialog createAlertWithTwoButtons(Context context, String title, String message,
			String positiveButton, String negativeButton, OnClickListener positiveListener,
			OnClickListener negativeListener) {
		return builder(context, title, message)
				.setPositiveButton(positiveButton, positiveListener)
				.setNegativeButton(negativeButton, negativeListener)
				.create();
	}

	/**
	 * The alert for an unexpected error, with one OK button.
	 */
	public static Dialog showUnexpectedAlarm(Context context, OnClickListener listener) {
		// Both texts go through the language file first; the message falls back to a fixed English
		// text and the button to R.string.ok.
		return createAlert(context, null,
				Helper.getLanguageResource("unexpected.error", "An unexpected error occurred."),
				Helper.getLanguageResource(context, R.string.ok, "ok"), listener);
	}

	private static AlertDialog.Builder builder(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// setTitle is called only for a non-null title, so with null the builder's title stays
		// unset.
		if (title != null) {
			builder.setTitle(title);
		}
		return builder.setMessage(message);
	}
}
