/*
 * Asks yes/no before closing the chat, with a localized message and labels. Yes reaches the host's
 * onDialogPositiveClick through mPositive, while no cancels the dialog and reaches
 * onDialogNegativeClick once through mNegative. It takes no arguments, so the plain constructor is
 * enough to create it.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ChatCloseDialog extends AbstractDialog {

	public static final String TAG = "ChatCloseDialog";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlertWithTwoButtons(getActivity(), null, 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.chat_dialog_close_message, "chat.dialog.close.message")), 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.yes, "yes")), 
                (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.no, "no")), 
                mPositive, mNegative);
	}

}
