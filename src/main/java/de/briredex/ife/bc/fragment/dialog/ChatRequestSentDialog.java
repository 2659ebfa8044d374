/*
 * Confirms that a chat request was sent, using a localized message and an OK button that calls the
 * host's onDialogPositiveClick via mPositive. It has no arguments or state, so the plain
 * constructor is all a caller needs.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ChatRequestSentDialog extends AbstractDialog {

	public static final String TAG = "ChatRequestSentDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(getActivity(), null, 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.mychat_request_sent_message, "mychat.request.sent.message")), 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok, "ok")),
				mPositive);
	}

	
}
