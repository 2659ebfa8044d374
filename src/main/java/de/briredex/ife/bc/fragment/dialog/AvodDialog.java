/*
 * Tells the user whether avod is on or off in a one-button alert whose OK runs mPositive. The flag
 * passed to getInstance picks the message.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class AvodDialog extends AbstractDialog {

	private static final String KEY = "AvodDialog.key";
	
	public static final String TAG = "AvodDialog";
	
	public static AvodDialog getInstance(boolean isAvodOnAlert) {
		AvodDialog d = new AvodDialog();
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY, isAvodOnAlert);
		d.setArguments(bundle);
		return d;
	}
	
	public boolean isAvodOnAlert() {
		return getArguments().getBoolean(KEY);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A true flag selects the R.string.avod_on text with key "avod.on", and false selects the
		// avod_off pair. Both choices read isAvodOnAlert from the same bundle entry, so they
		// always agree.
		return AlertHelper.createAlert(getActivity(), null, 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), isAvodOnAlert() ? R.string.avod_on : R.string.avod_off, isAvodOnAlert() ? "avod.on" : "avod.off")),
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.ok, "ok")),
				mPositive);
	}
}
