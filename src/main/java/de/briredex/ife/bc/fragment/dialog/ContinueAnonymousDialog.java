/*
 * Shows a titled one-button alert using the login_page_max_count_reached message; OK reaches the
 * host through mPositive.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ContinueAnonymousDialog extends AbstractDialog {

	public static final String TAG = "ContinueAnonymousDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Unlike the other dialogs in this package, this one passes a title, looked up from
		// text_message_dialog_title, instead of null.
		return AlertHelper.createAlert(getActivity(),
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.text_message_dialog_title, "text.message.dialog.title")),
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.login_page_max_count_reached, "login.page.max.count.reached")),
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.dialog_button_ok, "ok")),
				mPositive);
	}
}
