/*
 * Shows the shared unexpected-error alert from AlertHelper, passing only the activity and the
 * inherited positive listener.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.helper.AlertHelper;

public class UnexpectedDialog extends AbstractDialog {
	public static final String TAG = "UnexpectedDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.showUnexpectedAlarm(getActivity(), mPositive);
	}
}
