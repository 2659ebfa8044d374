/*
 * Shows an untitled alert with a caller-supplied message and two buttons labelled try again and
 * cancel. getInstance stores the message in the arguments under KEY_MESSAGE, and getMessage reads
 * it back whenever the dialog is built, including after recreation. The inherited positive and
 * negative listeners are passed for the two buttons.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ShopTryAgainDialog extends AbstractDialog {

	public static final String TAG = "ShopTryAgainDialog";
	private static final String KEY_MESSAGE = "message";

	public static ShopTryAgainDialog getInstance(String message) {
		ShopTryAgainDialog instance = new ShopTryAgainDialog();
        
		Bundle bundle = new Bundle();
		bundle.putString(KEY_MESSAGE, message);
        
		instance.setArguments(bundle);
        
		return instance;
	}
	
	public String getMessage() {
		return getArguments().getString(KEY_MESSAGE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return  AlertHelper.createAlertWithTwoButtons(
				getActivity(),
                null,
                getMessage(),
                Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_tryagain,"dialog.button.tryagain"), 
                Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.cancel,"cancel"), 
                mPositive, 
                mNegative);
	}
}
