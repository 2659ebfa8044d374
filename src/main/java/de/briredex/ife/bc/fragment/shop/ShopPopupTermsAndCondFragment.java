/*
 * Shows one agreement text in the shop popup. The boolean argument KEY_IS_OPEN_TAB chooses between
 * the open tab agreement and the general terms. The page is given step -1 and the shared payment
 * text color.
 */
package de.briredex.ife.bc.fragment.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.manager.ThemeManager;

public class ShopPopupTermsAndCondFragment extends ShopPopupBaseFragment {

	public static final String KEY_IS_OPEN_TAB = "is.open.tab";
	private TextView term;

	/**
	 * Returns true if this popup shows the open tab agreement
	 */
	public Boolean isOpenTab() {
		// The arguments must be set, or this call throws; a missing key gives false, which selects
		// the general terms text.
		return getArguments().getBoolean(KEY_IS_OPEN_TAB, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set the translations
		if (this.isOpenTab())
			this.term
					.setText(Helper.getLanguageResource(getActivity(),
							R.string.shop_agreement_opentab,
							"shop.agreement.opentab"));
		else
			this.term
					.setText(Helper.getLanguageResource(getActivity(),
							R.string.shop_agreement_terms,
							"shop.agreement.terms"));

		// Set the steps
		((ShopActivity) getActivity()).showStep(-1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// onActivityCreated fills in this view later, so the text is chosen after the view exists.
		this.term = (TextView) view.findViewById(R.id.term_text);

		// Set color
		int color = ThemeManager.getColor(getResources(),
				"shop.payment.text.color", R.color.color_shop_payment_text);
		this.term.setTextColor(color);

		return view;
	}
}
