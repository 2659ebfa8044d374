/*
 * Shows a titled one-button alert confirming that a parental restriction was set; it reuses the
 * parental error title and OK texts, so it shares that wording with the PIN error alerts, and
 * passes the base class's positive listener for OK.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ParentalControlSetDialog extends AbstractDialog {

	public static final String TAG = "ParentalControlSetDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(
				getActivity(), 
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.parental_error_title,"parental.error.title"), 
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.restriction_set,"restriction.set"),
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.parental_error_ok,"parental.error.ok"), 
				mPositive);
	}
}
