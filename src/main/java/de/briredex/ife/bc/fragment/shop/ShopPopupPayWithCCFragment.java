/*
 * Collects credit card details as step 2 of the shop popup and runs a payment timeout while the
 * page is showing. onCreateView themes the card logos, labels and open tab checkbox. It also gives
 * each field filters that limit its characters and length, and a focus listener that shows or
 * hides the soft keyboard. onResume focuses a field, forces the keyboard up and starts a
 * once-per-second timeout check on the activity's handler; onPause removes that check. The caller
 * reads the raw field text and the checkbox state through the getters.
 */
package de.briredex.ife.bc.fragment.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.Scm;

import java.util.Calendar;

@SuppressLint("NewApi")
/**
 * Shop popup page that gets the credit card information from the user
 */
public class ShopPopupPayWithCCFragment extends ShopPopupBaseFragment {

	private TextView numberTitle, validUntilTitle, holderNameTitle,
			cvvCodeTitle, ccInfo, description;
	private EditText fieldDateMonth, fieldDateYear, fieldNumber, fieldName,
			fieldCVV;
	private InputMethodManager imm;
	private CheckBox openTabCheckbox;
	/**
	 * Zero means the countdown has not started; the first timeoutCheck run stores the current time
	 * here. onPause leaves it alone, so time spent paused counts toward the timeout, and only
	 * onDestroyView clears it.
	 */
	private long startTimeStamp = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.imm = (InputMethodManager) this.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The keyboard starts hidden; onResume later switches the window to ALWAYS_VISIBLE once a
		// field has focus.
		this.getActivity().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// apply onboard or postflight image to product
		if (FE.shopManager.hasPostFlightProducts()) {
			// The host activity must be a ShopActivity, because its popupProductIcon and showStep
			// are used directly; any other host throws ClassCastException.
			ThemeManager.setImageViewDrawable(getResources(),
					((ShopActivity) this.getActivity()).popupProductIcon,
					"postflight", R.drawable.theme_postflight);
		} else {
			ThemeManager.setImageViewDrawable(getResources(),
					((ShopActivity) this.getActivity()).popupProductIcon,
					"onboard", R.drawable.theme_onboard);
		}

		// Set the steps
		((ShopActivity) getActivity()).showStep(2);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Load logo images
		ImageView logo = (ImageView) view.findViewById(R.id.maestro);
		ThemeManager.setImageViewDrawable(getResources(), logo, "maestro",
				R.drawable.theme_payment_card_maestro);

		logo = (ImageView) view.findViewById(R.id.master);
		ThemeManager.setImageViewDrawable(getResources(), logo,
				"mastercard", R.drawable.theme_payment_card_mastercard);

		logo = (ImageView) view.findViewById(R.id.visa);
		ThemeManager.setImageViewDrawable(getResources(), logo, "visa",
				R.drawable.theme_payment_card_visa);

		logo = (ImageView) view.findViewById(R.id.boa);
		ThemeManager.setImageViewDrawable(getResources(), logo, "boa",
				R.drawable.theme_payment_card_boa);

		logo = (ImageView) view.findViewById(R.id.western_union);
		ThemeManager.setImageViewDrawable(getResources(), logo,
				"western_union", R.drawable.theme_payment_card_western_union);

		logo = (ImageView) view.findViewById(R.id.american_express);
		ThemeManager.setImageViewDrawable(getResources(), logo,
				"american_express", R.drawable.theme_payment_card_american_express);

		/* Open checkbox */
        this.openTabCheckbox = (CheckBox) view
                .findViewById(R.id.shop_open_tab_checkbox);
        // Two themed drawables, keyed "checkbox" and "checkbox_check", give the unchecked and
        // checked states.
        this.openTabCheckbox
                .setButtonDrawable(ThemeManager.getCheckBoxStateDrawableFromKeys(
						getResources(), R.drawable.theme_checkbox, "checkbox",
						R.drawable.theme_checkbox_check, "checkbox_check"));
		this.openTabCheckbox.setText(Helper.getLanguageResource(getActivity(),
				R.string.shop_open_tab, "shop.open.tab"));
        // The initial state mirrors FE.openTabManager.openTabClicked; toggling the box does not
        // write back here, and callers read it through getOpenTabState.
        this.openTabCheckbox.setChecked(FE.openTabManager.openTabClicked);

		// Titles and texts
		this.numberTitle = (TextView) view.findViewById(R.id.card_number_title);
		this.validUntilTitle = (TextView) view
				.findViewById(R.id.card_valid_date_title);
		this.holderNameTitle = (TextView) view
				.findViewById(R.id.card_holder_name_title);
		this.cvvCodeTitle = (TextView) view
				.findViewById(R.id.card_cvv_code_title);
		this.ccInfo = (TextView) view
				.findViewById(R.id.shop_creditcard_info_text);
        this.ccInfo.setText(Helper.getLanguageResource(getActivity(),
                R.string.shop_creditcard_info_lable,
                "shop.creditcard.info.lable"));
		this.description = (TextView) view
				.findViewById(R.id.card_page_description);
        this.description.setText(Helper.getLanguageResource(getActivity(),
                R.string.card_page_description, "card.page.description"));
		this.numberTitle.setText(Helper.getLanguageResource(getActivity(),
                R.string.card_number_title, "card.number.title"));
		this.validUntilTitle = (TextView) view
				.findViewById(R.id.card_valid_date_title);
        this.validUntilTitle.setText(Helper.getLanguageResource(getActivity(),
                R.string.card_valid_date_title, "card.valid.date.title"));
		this.holderNameTitle = (TextView) view
				.findViewById(R.id.card_holder_name_title);
        this.holderNameTitle.setText(Helper.getLanguageResource(getActivity(),
                R.string.card_holder_name_title, "card.holder.name.title"));
		this.cvvCodeTitle = (TextView) view
				.findViewById(R.id.card_cvv_code_title);
        this.cvvCodeTitle.setText(Helper.getLanguageResource(getActivity(),
                R.string.card_cvv_code_title, "card.cvv.code.title"));

		// InputFilter for digits
		InputFilter digitFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// One bad character rejects the whole inserted chunk: returning "" inserts nothing
				// and null accepts the source unchanged, so pasting "12a4" adds nothing rather
				// than "124".
				for (int i = start; i < end; i++) {
					if (!Character.isDigit(source.charAt(i)))
						return "";
				}
				return null;
			}
		};
		
		// Field input for credit card number, month and year, holder and cvv
		this.fieldNumber = (EditText) view
				.findViewById(R.id.card_number_field);
		this.setupInputField(fieldNumber);
		// Filters run in array order, so the digit check comes before the length cap. Any negative
		// Scm.maximumCardLenght falls back to 16, while 0 or more is used as is: 19 allows 19
		// digits, -1 allows 16, and 0 allows no input.
		this.fieldNumber.setFilters(new InputFilter[] { digitFilter,
				new InputFilter.LengthFilter(Scm.maximumCardLenght > -1?Scm.maximumCardLenght:16) });
		this.fieldDateMonth = (EditText) view
				.findViewById(R.id.card_valid_date_month_field);
		this.setupInputField(fieldDateMonth);
		// Month and year are each capped at two digits with no range check, so values such as "13"
		// or "00" get through this screen.
		this.fieldDateMonth.setFilters(new InputFilter[] { digitFilter,
				new InputFilter.LengthFilter(2) });
		this.fieldDateYear = (EditText) view
				.findViewById(R.id.card_valid_date_year_field);
		this.setupInputField(fieldDateYear);
		this.fieldDateYear.setFilters(new InputFilter[] { digitFilter,
				new InputFilter.LengthFilter(2) });

		// InputFilter for letters and space
		this.fieldName = (EditText) view.findViewById(R.id.card_holder_name_field);
		this.setupInputField(fieldName);
		InputFilter letterFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					// Character.isSpaceChar accepts Unicode space separators but not tabs or
					// newlines. Apostrophes and hyphens are rejected, so pasting "O'Neil" inserts
					// nothing.
					if (!Character.isLetter(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i)))
						return "";
				}
				return null;
			}
		};
		this.fieldName.setFilters(new InputFilter[] { letterFilter,new InputFilter.LengthFilter(
						150) });

		this.fieldCVV = (EditText) view
				.findViewById(R.id.card_cvv_code_field);
		this.setupInputField(fieldCVV);
		// A cap of four digits fits both three-digit and four-digit card security codes.
		this.fieldCVV.setFilters(new InputFilter[] { digitFilter,
				new InputFilter.LengthFilter(4) });
		
		// One themed color, falling back to color_shop_payment_text, is applied to every label and
		// to the checkbox text below.
		int color = ThemeManager.getColor(getResources(),
                "shop.payment.text.color", R.color.color_shop_payment_text);
		
		this.numberTitle.setTextColor(color);
		this.validUntilTitle.setTextColor(color);
		this.holderNameTitle.setTextColor(color);
		this.cvvCodeTitle.setTextColor(color);
		this.ccInfo.setTextColor(color);
		this.description.setTextColor(color);
		this.openTabCheckbox.setTextColor(color);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		L.d("ShopPopupBaseFragment", "onResume");

		// The field that kept focus across the pause gets the keyboard back; with no focused view,
		// the card number field is used. SHOW_FORCED keeps the keyboard up even though
		// onActivityCreated set it to hidden.
		View current = getView().findFocus();
		this.imm.showSoftInput((null == current ? this.fieldNumber : current),
				InputMethodManager.SHOW_FORCED);
		(null == current ? this.fieldNumber : current).requestFocus();

		// After the window switches to ALWAYS_VISIBLE, timeoutCheck is posted so that it runs once
		// right away and then reschedules itself.
		this.getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		  ((ShopActivity)this.getActivity()).getHandler().post(timeoutCheck);
	}

	@Override
	public void onPause()
	{
		// Removing the callback stops the check from reaching the activity while the page is
		// paused; resuming posts it again and keeps the old start time.
		super.onPause();
		((ShopActivity)this.getActivity()).getHandler().removeCallbacks(timeoutCheck);
	}
	
	/**
	 * Listener for focus awareness. Show and hide the virtual keyboard
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			// Posting defers the keyboard call to the view's message queue, so it runs after the
			// focus change has been dispatched.
			v.post(new Runnable() {
				public void run() {
					if (hasFocus) {
						ShopPopupPayWithCCFragment.this.imm.showSoftInput(v,
								InputMethodManager.SHOW_IMPLICIT);
						L.d("ShopPopupBaseFragment",
								"obtainedFocus");
					} else {
						ShopPopupPayWithCCFragment.this.imm
								.hideSoftInputFromWindow(v.getWindowToken(), 0);
						L.d("ShopPopupBaseFragment", "lostFocus");
					}
				}
			});
		}
	};

	@Override
	public void onDestroyView() {
		if (null != this.imm) {
			// The keyboard is hidden before super.onDestroyView, while getView() still gives a
			// view with a window token.
			this.imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
		}
		// Clearing the start time makes the next created view begin a fresh timeout period.
		startTimeStamp = 0;
		super.onDestroyView();
		L.d("ShopPopupBaseFragment", "onDestroyView");
	}

	/**
	 * Set up the field and attach the focus listener
	 */
	@Override
	protected void setupInputField(EditText field) {
		super.setupInputField(field);
		// Android keeps one focus listener per view, so this call replaces any focus listener set
		// on the field earlier, including one from the base setup.
		field.setOnFocusChangeListener(this.focusListener);
	}

    /**
     * Get the card number or an empty string
     */
    public String getCardNumber() {
        // The filters limit this to digits up to the length cap; this method does not check that
        // the number is complete.
        return this.fieldNumber.getText().toString();
    }

    /**
     * Get the card valid until month or an empty string
     */
    public String getCardValidUntilMonth() {
        return this.fieldDateMonth.getText().toString();
    }

    /**
     * Get the card valid until year or an empty string
     */
    public String getCardValidUntilYear() {
        return this.fieldDateYear.getText().toString();
    }

    /**
     * Get the card holder name or an empty string
     */
    public String getCardHolderName() {
        return this.fieldName.getText().toString();
    }

	/**
	 * Get the card CVV or an empty string
	 */
	public String getCardCVV() {
		return this.fieldCVV.getText().toString();
	}

	/**
	 * Get the current open tab checkbox state
	 */
	public boolean getOpenTabState() {
		return this.openTabCheckbox.isChecked();
	}

	/**
	 * The check reschedules itself every 1000 ms until the elapsed time is strictly greater than
	 * Scm.getPaymentTimeout(), measured in milliseconds. Because of the one-second step, the
	 * dialog can appear up to about a second after the limit.
	 */
	private Runnable timeoutCheck = new Runnable() {
		@Override
		public void run() {
			if(startTimeStamp == 0)
				startTimeStamp = Calendar.getInstance().getTimeInMillis();
			
			// Example: with a timeout of 120000 and a start at T, a check at T+120000 is not
			// greater and polls again, while T+121000 stops polling and shows the timeout dialog.
			if(Calendar.getInstance().getTimeInMillis()-startTimeStamp > Scm.getPaymentTimeout())
			{
				((ShopActivity)ShopPopupPayWithCCFragment.this.getActivity()).getHandler().removeCallbacks(this);
				((ShopActivity)ShopPopupPayWithCCFragment.this.getActivity()).showPaymentTimeoutDialogFragment();
			}
			else {
				((ShopActivity)ShopPopupPayWithCCFragment.this.getActivity()).getHandler().postDelayed(this, 1000);
			}
		}
	};
}
