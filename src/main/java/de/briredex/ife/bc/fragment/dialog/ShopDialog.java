/*
 * Shows an untitled one-button alert telling the user that the shop was switched on or off.
 * getInstance stores the flag in the arguments and isShopOnAlert reads it back. onCreateDialog
 * calls isShopOnAlert twice, so the chosen resource id and text key always match, and OK goes to
 * the inherited positive listener.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ShopDialog extends AbstractDialog {
	public static final String TAG = "ShopDialog";
	
	private static final String KEY = "ShopDialog.key";

	public static ShopDialog getInstance(boolean isShopOn) {
		ShopDialog shopDialog = new ShopDialog();

		Bundle args = new Bundle();
		args.putBoolean(KEY, isShopOn);
		shopDialog.setArguments(args);

		return shopDialog;
	}
	
	public boolean isShopOnAlert() {
		return getArguments().getBoolean(KEY);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return AlertHelper.createAlert(getActivity(), null,
			Helper.getLanguageResource(getActivity().getApplicationContext(), isShopOnAlert() ? R.string.shop_on : R.string.shop_off, isShopOnAlert() ? "shop.on" : "shop.off"),
			Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.ok,"ok"),
			mPositive);
	}
}
