/*
 * Shows an untitled one-button alert saying the shop payment limit was reached. The localized
 * template is filled by String.format with Scm.getPaymentLimit(), so the template's placeholder
 * must fit that value's type; OK goes to the positive listener.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.model.Scm;

public class ShopLimitReachedDialog extends AbstractDialog {

	public static final String TAG = "ShopLimitReachedDialog";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(
				getActivity(),
				null,
				String.format(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.shop_payment_limit_reached,"shop.payment.limit.reached"), Scm.getPaymentLimit()), 
				Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.ok,"ok"), 
				mPositive);
	}
}
