/*
 * Shows a caller-supplied message in a one-button alert whose OK reaches the host through
 * mPositive.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ChatDataNotFilledDialog extends AbstractDialog {
	
	public static final String KEY = "ChatDataNotFilledDialog.key";
	
	public static final String TAG = "ChatDataNotFilledDialog";

	/**
	 * The message goes into the arguments, so the text is still there when a retained or recreated
	 * fragment builds its dialog again.
	 */
	public static ChatDataNotFilledDialog getInstance(String message) {
		ChatDataNotFilledDialog d = new ChatDataNotFilledDialog();
		Bundle bundle = new Bundle();
		bundle.putString(KEY, message);
		d.setArguments(bundle);
		return d;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only the button label is looked up; the message body is used exactly as given to
		// getInstance.
		return AlertHelper.createAlert(getActivity(), null, getMessage(), 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok, "ok")),
				mPositive);
	}
	
	private String getMessage() {
		return getArguments().getString(KEY);
	}
}
