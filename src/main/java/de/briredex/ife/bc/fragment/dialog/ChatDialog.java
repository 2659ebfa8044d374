/*
 * Tells the user whether chat is switched on or off, in a one-button alert whose OK calls the
 * host's onDialogPositiveClick through mPositive.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ChatDialog extends AbstractDialog {

	private static final String KEY = "ChatDialog.key";
	
	public static final String TAG = "ChatDialog";
	
	/**
	 * The on/off flag is kept in the arguments, so the right message is chosen again if the dialog
	 * is rebuilt.
	 */
	public static ChatDialog getInstance(boolean isChatOn) {
		ChatDialog d = new ChatDialog();
		Bundle b = new Bundle();
		b.putBoolean(KEY, isChatOn);
		d.setArguments(b);
		return d;
	}
	
	public boolean isChatOn() {
		return getArguments().getBoolean(KEY);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// True picks chat_on with key "chat.on", and false picks chat_off with "chat.off".
		return AlertHelper.createAlert(getActivity(), null, 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), isChatOn() ? R.string.chat_on : R.string.chat_off, isChatOn() ? "chat.on" : "chat.off" )), 
                (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.ok, "ok")), 
                mPositive);
	}
}
