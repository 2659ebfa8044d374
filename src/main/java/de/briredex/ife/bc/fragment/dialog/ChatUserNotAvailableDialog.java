/*
 * Tells the user that a chat user is unavailable, formatting the room name into the localized
 * message, with one OK button routed through mPositive.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ChatUserNotAvailableDialog extends AbstractDialog {

	public static final String TAG = "ChatUserNotAvailableDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(getActivity(), null,
				String.format(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.chat_user_not_available, "chat.user.not.available"), title),
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok, "ok")),
				mPositive);
	}
	
	private String title;
	
	/**
	 * Must be called before the dialog is created, because the name lives only in the field
	 * declared above and not in the arguments.
	 */
	public void setRoomName(String title) {
		this.title = title;
	}
}
