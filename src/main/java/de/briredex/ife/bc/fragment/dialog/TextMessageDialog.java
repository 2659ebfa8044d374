/*
 * Shows a titled one-button alert whose message is resolved once, in getInstance, and stored in
 * the arguments, so recreation shows the same text even if FE.CurrentTexts later changes; OK goes
 * to the inherited positive listener.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class TextMessageDialog extends AbstractDialog {
	public static final String TAG = "TextMessageDialog";
	public static final String KEY = "TextMessageDialog.key";

	public static TextMessageDialog getInstance(String message) {
		TextMessageDialog fragment = new TextMessageDialog();
		Bundle args = new Bundle();
	
		// message must be non-null. A "CrewMessages." key found in FE.CurrentTexts is swapped for
		// its text, while a missing key or any other string is stored as given.
		if (message.startsWith("CrewMessages.") && FE.CurrentTexts.containsKey(message)) {
		    args.putString(KEY, FE.CurrentTexts.get(message));
		} else {
		    args.putString(KEY, message);	    
		}
		
		fragment.setArguments(args);
        
		return fragment;
	}

	public String getMessage() {
		return getArguments().getString(KEY);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(
				getActivity(),
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.text_message_dialog_title,"text.message.dialog.title"),
				getMessage(),
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok, "ok"),
				mPositive);
	}
}
