/*
 * Collects the seat number and receipt email as step 1 of the shop popup. Both fields are
 * prefilled from the saved instance state or from FE.shopManager. onPause and onDestroyView copy
 * them back into FE.shopManager, and onSaveInstanceState puts them in the bundle. Focus and text
 * listeners are attached in onResume and removed in onPause. The fragment itself is the focus
 * listener, which toggles the keyboard, and the text watcher, which records the latest text in the
 * arguments.
 */
package de.briredex.ife.bc.fragment.shop;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

public class ShopPopupSeatFragment extends ShopPopupBaseFragment implements
		View.OnFocusChangeListener, TextWatcher {

	private EditText seatNr, email;
	private TextView info, seatTitle, emailTitle;
	private InputMethodManager imm;
	public final static String KEY_TEXT = "ShopPopupSeatFragment.key.text";
	public final static String KEY_EMAIL = "ShopPopupSeatFragment.key.email";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The bundle takes priority over FE.shopManager, but onResume later applies the
		// FE.shopManager values again whenever they are non-null.
		if (savedInstanceState != null) {
			this.seatNr.setText(savedInstanceState.getString(KEY_TEXT));
			this.email.setText(savedInstanceState.getString(KEY_EMAIL));
		} else {
			if (FE.shopManager.getSeatNumber() != null)
				this.seatNr.setText(FE.shopManager.getSeatNumber());

			if (FE.shopManager.getEmail() != null)
				this.email.setText(FE.shopManager.getEmail());
		}

		this.imm = (InputMethodManager) this.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		this.getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// set the translations
		if (FE.shopManager.hasOnlyVirtualGoods())
			this.seatTitle.setText(Helper.getLanguageResource(getActivity(),
					R.string.shop_seat_number_title_nostar,
					"shop.seat.number.title.nostar"));
		else
			this.seatTitle.setText(Helper.getLanguageResource(getActivity(),
					R.string.shop_seat_number_title, "shop.seat.number.title"));

		// The seat title above uses the "nostar" text when the cart holds only virtual goods.
		this.emailTitle.setText(Helper.getLanguageResource(getActivity(),
				R.string.shop_seat_email_title, "shop.seat.email.title"));
		this.info.setText(Helper.getLanguageResource(getActivity(),
				R.string.shop_seat_info_text, "shop.seat.info.text"));

		// apply onboard image to product
		ThemeManager
				.setImageViewDrawable(
						getResources(),
						((ShopActivity) this.getActivity()).popupProductIcon,
						"onboard", R.drawable.theme_onboard);

		// Set the steps
		((ShopActivity) getActivity()).showStep(1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// onActivityCreated runs after this method and depends on these view fields being set.
		this.seatNr = (EditText) view.findViewById(R.id.seat_input);
		this.email = (EditText) view.findViewById(R.id.ereceipt_input);
		this.info = (TextView) view.findViewById(R.id.seat_info);
		this.seatTitle = (TextView) view.findViewById(R.id.seat_number_title);
		this.emailTitle = (TextView) view.findViewById(R.id.email_title);

		// Set colors
		int color = ThemeManager.getColor(getResources(),
				"shop.payment.text.color", R.color.color_shop_payment_text);
		this.info.setTextColor(color);
		this.seatTitle.setTextColor(color);
		this.emailTitle.setTextColor(color);

		// Setup
		this.setupInputField(this.seatNr);
		this.setupInputField(this.email);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listeners are detached before onSaveState, which then copies both fields into
		// FE.shopManager.
		this.seatNr.setOnFocusChangeListener(null);
		this.seatNr.removeTextChangedListener(this);
		this.email.setOnFocusChangeListener(null);
		this.email.removeTextChangedListener(this);
		this.onSaveState();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The watcher is attached before the setText calls below, so refilling from FE.shopManager
		// fires afterTextChanged as well. Requesting focus on the seat field shows the keyboard
		// through onFocusChange.
		this.seatNr.setOnFocusChangeListener(this);
		this.seatNr.addTextChangedListener(this);
		this.seatNr.requestFocus();
		this.email.setOnFocusChangeListener(this);
		this.email.addTextChangedListener(this);

		if (FE.shopManager.getSeatNumber() != null)
			this.seatNr.setText(FE.shopManager.getSeatNumber());

		if (FE.shopManager.getEmail() != null)
			this.email.setText(FE.shopManager.getEmail());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (null != this.imm)
			this.imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

		L.d("ShopPopupBaseFragment", "onDestroyView");
		// The values are saved again here in case they changed after the last pause.
		this.onSaveState();
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		v.post(new Runnable() {
			public void run() {
				if (hasFocus) {
					ShopPopupSeatFragment.this.imm.showSoftInput(v,
							InputMethodManager.SHOW_IMPLICIT);
					L.d("ShopPopupBaseFragment", "obtainedFocus");
				} else {
					ShopPopupSeatFragment.this.imm.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					L.d("ShopPopupBaseFragment", "lostFocus");
				}
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both fields share this watcher, so KEY_TEXT holds the text of whichever field changed
		// last, seat or email. A null value is stored as "".
		if (null != s && null != s.toString())
			this.getArguments().putString(KEY_TEXT, s.toString());
		else
			this.getArguments().putString(KEY_TEXT, "");
	}

	/**
	 * Get the seat number or an empty string
	 */
	public String getSeatNumber() {
		return this.seatNr.getText().toString();
	}

	/**
	 * Get the email address
	 */
	public String getEmail() {
		return this.email.getText().toString();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_TEXT, this.getSeatNumber());
		outState.putString(KEY_EMAIL, this.getEmail());
	}

	public void onSaveState() {
		FE.shopManager.setSeatNumber(this.getSeatNumber());
		FE.shopManager.setEmail(this.getEmail());
	}

	/**
	 * Returns "" when there are no arguments or the key is missing, so callers never get null.
	 */
	public String getText(String key) {
		if (getArguments() != null && getArguments().getString(key) != null)
			return getArguments().getString(key);
		else
			return "";
	}
}
