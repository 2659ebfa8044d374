/*
 * Shows an untitled yes/no alert asking whether to cancel the survey, passing the inherited
 * positive and negative listeners. Its TAG is "ExitSurveyDialog" rather than the class name, so
 * lookups by tag must use that string.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class SurveyCancelDialog extends AbstractDialog {
	public static final String TAG = "ExitSurveyDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlertWithTwoButtons(
				getActivity(),
				null,
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.survey_cancel_alert_text,"survey.cancel.alert.text"),
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.yes,"yes"),
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.no,"no"),
				mPositive,
				mNegative);
	}
}
