/*
 * Asks yes/no before leaving the video player, with a localized message and labels. Yes reaches
 * the host's onDialogPositiveClick through mPositive, while no cancels the dialog and notifies
 * onDialogNegativeClick once through mNegative.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ExitPlayerDialog extends AbstractDialog {
	
	public static final String TAG = "ExitPlayerDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlertWithTwoButtons(getActivity(), null, 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.video_player_exit_alert_text, "video.player.exit.alert.text")), 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.yes, "yes")), 
				(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.no, "no")),
                mPositive, mNegative);
	}

}
