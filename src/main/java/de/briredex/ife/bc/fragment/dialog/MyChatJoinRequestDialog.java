/*
 * Shows an allow/deny alert asking whether a user may join the active chat room. setModel must be
 * called before display: it stores the ChatClientModel in a field and in the arguments, and
 * onCreateDialog reads its fields without a null check. The message comes from one of two
 * localized templates, chosen by whether the client sent additional data, and is filled with the
 * username, the room name and that data. The button clicks go to the base class's positive and
 * negative listeners.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.model.ChatClientModel;

public class MyChatJoinRequestDialog extends AbstractDialog {
	public static final String TAG = "MyChatJoinRequestDialog";

	/**
	 * Kept in the arguments too, so a dialog recreated from saved state reads it back.
	 */
	private ChatClientModel client;
	private String message;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (client == null) {
			client = (ChatClientModel) getArguments().getSerializable(TAG);
		}
		String additional_data = "";
		if (!TextUtils.isEmpty(client.AdditionalData) && !client.equals("null")) {
			additional_data = client.AdditionalData;
		}

		// An empty or literal "null" AdditionalData selects the template without a description;
		// the third format argument is still passed, but String.format ignores surplus arguments.
		if ((additional_data.length() == 0) || (additional_data.equals("null")) ) {
			message = String.format(Helper.getLanguageResource(getActivity(), R.string.mychat_join_request_dialog_message_without_description,"mychat.join.request.dialog.message.without.description"), client.Username, FE.chatManager.activeChatRoom().Name, additional_data);
		} else {
			message = String.format(Helper.getLanguageResource(getActivity(), R.string.mychat_join_request_dialog_message,"mychat.join.request.dialog.message"), client.Username, FE.chatManager.activeChatRoom().Name, additional_data);
		}

		return AlertHelper.createAlertWithTwoButtons(
				getActivity(), 
				null, 
				message,
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.allow, "allow"), 
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.deny, "deny"), 
				mPositive, 
				mNegative);
	}

	public void setModel(ChatClientModel client) {
		this.client = client;
		Bundle bundle = new Bundle();
		bundle.putSerializable(TAG, client);
		setArguments(bundle);
		return;
	}

	public ChatClientModel getClient() {
		return client;
	}
}
