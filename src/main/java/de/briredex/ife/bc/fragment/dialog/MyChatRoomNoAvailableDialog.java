/*
 * Shows an untitled one-button alert telling the user the chat room is not available, with its
 * text and OK label looked up through Helper.getLanguageResource by resource id and text key, and
 * the OK click going to the base class's positive listener.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class MyChatRoomNoAvailableDialog extends AbstractDialog {
	public static final String TAG = "MyChatRoomNoAvailableDialog";
	public static final String KEY = "MyChatRoomNoAvailableDialog.key";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(
				getActivity(),
				null,
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.chat_mychat_room_not_avalible,"chat.mychat.room.not.avalible"),
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok,"ok"), 
				mPositive);
	}
}
