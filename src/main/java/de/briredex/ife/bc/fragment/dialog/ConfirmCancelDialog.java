/*
 * Shows a caller-supplied question with localized confirm and cancel buttons. Confirm reaches the
 * host through mPositive, and cancel goes through mNegative, which also cancels the dialog.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ConfirmCancelDialog extends AbstractDialog {
	
	public static final String TAG = "ConfirmCancelDialog";
	
	private static final String KEY_MESSAGE = "message";
	
	/**
	 * Keeping the message in the arguments lets onCreateDialog rebuild the same text whenever the
	 * dialog is created again.
	 */
	public static ConfirmCancelDialog getInstance(String message) {
		ConfirmCancelDialog d = new ConfirmCancelDialog();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_MESSAGE, message);
		d.setArguments(bundle);
		return d;
	}
	
	public String getMessage() {
		return getArguments().getString(KEY_MESSAGE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only the button labels are looked up; the message text is shown exactly as given.
		return AlertHelper.createAlertWithTwoButtons(getActivity(), null, 
				getMessage(), 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.confirm, "confirm")), 
                (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.cancel, "cancel")),
                mPositive, mNegative);
	}
}
