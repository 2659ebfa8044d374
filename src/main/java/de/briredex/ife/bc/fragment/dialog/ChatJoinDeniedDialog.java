/*
 * Tells the user a chat join was denied. The room name is passed to String.format with the
 * localized message as the pattern, and the single OK button calls the host through mPositive.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ChatJoinDeniedDialog extends AbstractDialog {

	public static final String TAG = "ChatJoinDeniedDialog";
	
	private String title;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(getActivity(), null, 
				String.format(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.mychat_join_denied_message, "mychat.join.denied.message"), title),
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok, "ok")), 
                mPositive);
	}

	/**
	 * Must be called before onCreateDialog runs, since the name is kept only in a field and not in
	 * the arguments.
	 */
	public void setRoomName(String title) {
		this.title = title;
	}
}
