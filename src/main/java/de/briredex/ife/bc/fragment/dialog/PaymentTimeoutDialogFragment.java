/*
 * Shows an untitled one-button alert saying the shop payment timeout was reached, with the OK
 * label taken from R.string.ok rather than the dialog_button_ok string used by other alerts, and
 * the base class's positive listener.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class PaymentTimeoutDialogFragment extends AbstractDialog {
	public static final String TAG = "PaymentTimeoutDialogFragment";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(
				getActivity(),
				null, 
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.shop_payment_timeout_reached,"shop.payment.timeout.reached"), 
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.ok,"ok"), 
				mPositive);
	}
}
