/*
 * Tells the user that an HTML app section is off. It picks the message from the type string given
 * to getInstance and shows it with one OK button routed through mPositive.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class HTMLDialog extends AbstractDialog {

	public static final String TAG = "HTMLDialog";
		
	private static final String KEY_TYPE = "HTMLDialog.key.type";
	
	public static HTMLDialog getInstance(String type) {
		HTMLDialog d = new HTMLDialog();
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
		// Matching is exact and case-sensitive on "Map", "Game" and "eJournal"; for example, "map"
		// matches nothing and leaves message as initialised. getType() must not return null, since
		// equals is called on it.
		if(getType().equals("Map")) {
			message = Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.html_app_map_off, "html.app.map.off");
		} else if(getType().equals("Game")) {
			message = Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.html_app_games_off, "html.app.games.off");
		} else if(getType().equals("eJournal")) {
			message = Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.html_app_ejournal_off, "html.app.ejournal.off");
		}
		return AlertHelper.createAlert(getActivity(), null, 
				message,
                (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.ok, "ok")),
                mPositive);
	}
}
