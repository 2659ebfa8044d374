/*
 * Asks a yes/no confirmation tied to an item index. Yes goes through the inherited mPositive and
 * no goes through mNegative to the host activity's listener.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class AreYouSureDialog extends AbstractDialog {

	private static final String KEY_INDEX = "index"; 
	public static final String TAG = "AreYouSureDialog";
	
	/**
	 * Storing the index in the arguments bundle rather than in a field lets the fragment framework
	 * restore it when the dialog is recreated.
	 */
	public static AreYouSureDialog getInstance(int index) {
		AreYouSureDialog d = new AreYouSureDialog();
		Bundle b = new Bundle();
		b.putInt(KEY_INDEX, index);
		d.setArguments(b);
		return d;
	}
	
	/**
	 * Lets the host find which item the answer is for, once it is handed this dialog in
	 * onDialogPositiveClick or onDialogNegativeClick.
	 */
	public int getPosition() {
		return getArguments().getInt(KEY_INDEX);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	return AlertHelper.createAlertWithTwoButtons(getActivity(), null, 
                 (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.shop_are_you_sure_alert_message, "shop.are.you.sure.alert.message")),
                 (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.yes, "yes")), 
                 (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.no, "no")),
                 mPositive, mNegative);
	}
}
