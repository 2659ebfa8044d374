/*
 * A popup that collects an email address for sending the e-receipt. The address is kept in the
 * fragment's argument bundle under KEY_TEXT. newInstance seeds it, onResume copies it into the
 * input, and each edit writes it back, so the text survives a pause and a rebuilt view. The soft
 * keyboard is shown and hidden by the input's focus changes.
 */
package de.briredex.ife.bc.fragment.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

/**
 * Popup to get eReceipt on Email
 */
@SuppressLint("NewApi")
public class ShopPopupGetEReceiptFragment extends ShopPopupBaseFragment implements OnFocusChangeListener, TextWatcher {

	public static final String KEY_TEXT = "ShopPopupGetEReceiptFragment.key.text";
	private EditText input;
	private TextView info;
	private InputMethodManager imm;

	/**
	 * Gives an empty string when there are no arguments; otherwise it gives the stored text, which
	 * is null if the key was never set.
	 */
	public String getText() {
		if (this.getArguments() != null) return getArguments().getString(KEY_TEXT);
		return "";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window keeps the keyboard hidden by default, and it appears only through
		// onFocusChange when the input gains focus.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		info.setText(Helper.getLanguageResource(getActivity(), R.string.getereceipt_info_text, "getereceipt.info.text"));
		((ShopActivity) getActivity()).showStep(-1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		input = (EditText) v.findViewById(R.id.ereceipt_input);
		info = (TextView) v.findViewById(R.id.ereceipt_info);
		info.setTextColor(ThemeManager.getColor(getResources(), "shop.payment.text.color", R.color.color_shop_payment_text));
		setupInputField(input);
		return v;
	}

	@Override
	public void onPause() {
		// The listeners are removed here and added again in onResume, so repeated pause and resume
		// cycles never stack more than one watcher.
		input.setOnFocusChangeListener(null);
		input.removeTextChangedListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		// The listeners are attached before setText, so restoring the text also passes through
		// afterTextChanged and stores the same value again. requestFocus can then fire
		// onFocusChange, which shows the keyboard.
		input.setOnFocusChangeListener(this);
		input.addTextChangedListener(this);
		input.setText(getText());
		input.requestFocus();
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		if (imm != null) {
			// imm is null if the view is destroyed before onActivityCreated has run, so the
			// keyboard is hidden only when the service is known.
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
		super.onDestroyView();
		L.d(TAG, "onDestroyView");
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// The call is posted to the view's queue so the keyboard is shown or hidden after the
		// focus change has finished. It relies on imm having been set in onActivityCreated.
		v.post(new Runnable() {
			@Override
			public void run() {
				if (hasFocus) {
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
					L.d(TAG, "obtainedFocus");
				}
				else {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					L.d(TAG, "lostFocus");
				}
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		//nothing to do here
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//nothing to do here
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Writes every edit into the arguments, which getText and onResume read back.
		getArguments().putString(KEY_TEXT, s.toString());
	}
}
