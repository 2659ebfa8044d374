/*
 * Shows a titled one-button alert reporting an invalid parental PIN, built from three localized
 * strings (title, message and OK label), each looked up by resource id and text key, with the OK
 * click going to the base class's positive listener.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ParentalInvalidPinDialog extends AbstractDialog {

	public static final String TAG = "ParentalInvalidPinDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(
				getActivity(), 
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.parental_error_title,"parental.error.title"), 
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.parental_error_invalid_pin,"parental.error.invalid.pin"), 
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.parental_error_ok,"parental.error.ok"), 
				mPositive);
	}
}
