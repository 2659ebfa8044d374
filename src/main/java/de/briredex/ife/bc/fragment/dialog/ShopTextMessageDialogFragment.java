/*
 * Shows an untitled one-button alert with text supplied by the caller. It must be created through
 * getInstance, which stores the message under KEY in the arguments; the arguments survive
 * recreation, and getMessage needs them to read the text back. OK is routed to the inherited
 * positive listener.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ShopTextMessageDialogFragment extends AbstractDialog {
	public static final String TAG = "ShopTextMessageDialog";
	public static final String KEY = "ShopTextMessageDialog.key";

	public static ShopTextMessageDialogFragment getInstance(String message) {
		ShopTextMessageDialogFragment fragment = new ShopTextMessageDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY, message);
		fragment.setArguments(args);
        
		return fragment;
	}

	public String getMessage() {
		return getArguments().getString(KEY);
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		return AlertHelper.createAlert(
				getActivity(),
				null,
				getMessage(),
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok, "ok"),
				super.mPositive);
	}
}
