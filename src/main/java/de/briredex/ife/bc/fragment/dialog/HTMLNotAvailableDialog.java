/*
 * Tells the user that an HTML app section is not available. It chooses the text from the type
 * stored by getInstance and shows it in a one-button alert whose OK calls the host through
 * mPositive.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class HTMLNotAvailableDialog extends AbstractDialog {
	
	public static final String TAG = "HTMLNotAvailableDialog";
		
	private static final String KEY_TYPE = "HTMLNotAvailableDialog.key.type";
	
	/**
	 * The type is kept in the arguments, so the same message is chosen when the dialog is rebuilt.
	 */
	public static HTMLNotAvailableDialog getInstance(String type) {
		HTMLNotAvailableDialog d = new HTMLNotAvailableDialog();
		Bundle b = new Bundle();
		b.putString(KEY_TYPE, type);
		d.setArguments(b);
		return d;
	}

	public String getType() {
		return getArguments().getString(KEY_TYPE);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {	
		String message = "";
		// Only exact, case-sensitive matches of "Map", "Game" and "eJournal" set a message, and
		// any other type keeps the initial value. The type must not be null, because equals is
		// called on it.
		if(getType().equals("Map")) {
			message = Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.html_app_map_not_available, "html.app.map.not.available");
		} else if(getType().equals("Game")) {
			message = Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.html_app_game_not_available, "html.app.game.not.available");
		} else if(getType().equals("eJournal")) {
			message = Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.html_app_ejournal_not_available, "html.app.ejournal.not.available");
		}
		return AlertHelper.createAlert(getActivity(), null, 
				message,
                (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.ok, "ok")),
                mPositive);
	}
}
