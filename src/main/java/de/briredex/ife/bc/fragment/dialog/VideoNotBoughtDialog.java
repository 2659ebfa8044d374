/*
 * Shows an untitled yes/no alert saying a video has not been bought. It carries an int index that
 * getInstance stores in the arguments under KEY_INDEX. The index is not shown in the alert;
 * getPosition returns it to callers holding the fragment, and the buttons go to the inherited
 * positive and negative listeners.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class VideoNotBoughtDialog extends AbstractDialog {
	public static final String TAG = "VideoNotBoughtDialog";

	private static final String KEY_INDEX = "index";

	public static VideoNotBoughtDialog getInstance(int index) {
		VideoNotBoughtDialog shopDialog = new VideoNotBoughtDialog();

		Bundle args = new Bundle();
		args.putInt(KEY_INDEX, index);
		shopDialog.setArguments(args);

		return shopDialog;
	}

	public int getPosition() {
		// Bundle.getInt returns 0 when the key is missing, which cannot be told apart from an
		// index of 0.
		int id = getArguments().getInt(KEY_INDEX);

		return id;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlertWithTwoButtons(
				getActivity(), 
				null,
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.video_not_bought,"video.not.bought"),
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.yes,"yes"), 
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.no,"no"), 
				mPositive, 
				mNegative);
	}
}
