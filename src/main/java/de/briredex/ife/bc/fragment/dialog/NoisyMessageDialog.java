/*
 * Shows an untitled one-button alert whose text is supplied by the caller. getInstance stores the
 * message in the arguments under KEY, so it survives fragment recreation, and onCreateDialog reads
 * it back through getMessage; the OK button goes to the base class's positive listener.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class NoisyMessageDialog extends AbstractDialog {
	public static final String TAG = "NoisyMessageDialog";
	public static final String KEY = "NoisyMessageDialog.key";

	public static NoisyMessageDialog getInstance(String message) {
		NoisyMessageDialog fragment = new NoisyMessageDialog();
		Bundle args = new Bundle();
		args.putString(KEY, message);
		fragment.setArguments(args);
        
		return fragment;
	}

	public String getMessage() {
		return getArguments().getString(KEY);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(
				getActivity(),
				null,
				getMessage(),
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok, "ok"),
				mPositive);
	}
}
