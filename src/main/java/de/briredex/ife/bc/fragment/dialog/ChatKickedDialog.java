/*
 * Shows a caller-supplied kick message with one OK button that reaches the host via mPositive.
 * getInstance stores the text in the arguments, and onCreateDialog reads it back each time the
 * dialog is built, looking up only the button label through Helper.getLanguageResource.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ChatKickedDialog extends AbstractDialog {

	public static final String KEY = "ChatKickedDialog.key";
	
	public static final String TAG = "ChatKickedDialog";

	public static ChatKickedDialog getInstance(String message) {
		ChatKickedDialog d = new ChatKickedDialog();
		Bundle bundle = new Bundle();
		bundle.putString(KEY, message);
		d.setArguments(bundle);
		return d;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(getActivity(), null, getMessage(), 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok, "ok")),
				mPositive);
	}
	
	private String getMessage() {
		return getArguments().getString(KEY);
	}

}
