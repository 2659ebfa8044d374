/*
 * Tells the user a chat join was accepted, formatting the room name into the localized message and
 * offering one OK button wired to mPositive.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ChatJoinAcceptedDialog extends AbstractDialog {

	public static final String TAG = "ChatJoinAcceptedDialog";

	/**
	 * The room name is held only in this field, not in the arguments, so setRoomName must be
	 * called before the dialog is created.
	 */
	private String title;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(getActivity(), null, 
				String.format(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.mychat_join_accepted_message, "mychat.join.accepted.message"), title), 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok, "ok")), 
				mPositive);
	}
	
	public void setRoomName(String title) {
		this.title = title;
	}

}
