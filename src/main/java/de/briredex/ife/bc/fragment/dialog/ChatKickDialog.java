/*
 * Asks yes/no before kicking a chat client, naming the client's Username in the message; yes and
 * no reach the host through mPositive and mNegative. setModel must run before the dialog is shown,
 * and the host can read the chosen client back with getClient.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.model.ChatClientModel;

public class ChatKickDialog extends AbstractDialog {
	
	public static final String TAG = "ChatKickDialog";
	
	/**
	 * Kept in the arguments too, so a dialog recreated from saved state reads it back.
	 */
	private ChatClientModel client;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (client == null) {
			client = (ChatClientModel) getArguments().getSerializable(TAG);
		}
		return AlertHelper.createAlertWithTwoButtons(getActivity(), null, 
				String.format(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.chat_dialog_kick_message, "chat.dialog.kick.message"), client.Username),
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.yes, "yes")), 
                (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.no, "no")),
                mPositive, mNegative);
	}
	
	/**
	 * Replaces the arguments with a new bundle holding only the client under the TAG key.
	 * setArguments is allowed only before the fragment is added, so call this before show.
	 */
	public void setModel(ChatClientModel client) {
		this.client = client;
		Bundle bundle = new Bundle();
		bundle.putSerializable(TAG, client);
		setArguments(bundle);
	}
	
	public ChatClientModel getClient() {
		return client;
	}
}
