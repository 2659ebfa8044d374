/*
 * Shows an untitled one-button alert whose text comes from getInstance. The string is stored in
 * the arguments as a title, but onCreateDialog passes it in the message position and leaves the
 * alert title null; OK goes to the inherited positive listener.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class SurveyErrorDialog extends AbstractDialog {
	public static final String TAG = "SurveyErrorDialog";

	private static final String KEY = "SurveyErrorDialog.key";

	public static SurveyErrorDialog getInstance(String title) {
		SurveyErrorDialog dialog = new SurveyErrorDialog();

		Bundle args = new Bundle();
		args.putString(KEY, title);
		dialog.setArguments(args);

		return dialog;
	}

	private String getTitle() {
		return getArguments().getString(KEY);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		return AlertHelper.createAlert(
				getActivity(),
				null,
				getTitle(),
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok,"ok"),
				super.mPositive);
	}
}
