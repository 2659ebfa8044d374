/*
 * Builds and hosts the content fragments of the shop popup. newInstance picks a concrete subclass
 * from the shop fragment type and records that type. It also packs the localized title, the two
 * button labels and the layout id into the argument bundle, plus any extras a subclass needs. Once
 * the fragment is attached to a ShopActivity, onActivityCreated copies those labels into the
 * activity's popup header and buttons, and onCreateView inflates the layout named in the
 * arguments. Subclasses call super for both methods and then fill their own views, and
 * setupInputField gives them one themed style for text inputs.
 */
package de.briredex.ife.bc.fragment.shop;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.enums.EnumShopFragmentType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

public class ShopPopupBaseFragment extends Fragment {

	public static final String KEY_TITLE = "title";
	public static final String KEY_POSITIVE = "positive";
	public static final String KEY_NEGATIVE = "negative";
	protected static final String KEY_LAYOUT = "layout";

	/** TAG for default logging */
	protected static final String TAG = "ShopPopupBaseFragment";

	/** type of the shop fragment */
	private EnumShopFragmentType type;

	/**
	 * Creates the fragment for one type. The context resolves localized strings and, for SEAT and
	 * GETERECEIPT, the stored email, which becomes an empty string when none exists. Any type not
	 * handled below is logged and rejected with IllegalArgumentException.
	 */
	public static ShopPopupBaseFragment newInstance(EnumShopFragmentType type, Context context) {

		Bundle extras = new Bundle();
		ShopPopupBaseFragment fragment = null;

		switch (type) {
		case ORDERREVEW:
			fragment = new ShopPopupOrderReviewFragment();
			break;
		case PAYWITHCREDIT:
			fragment = new ShopPopupPayWithCCFragment();
			break;
		// OPENTAB has no break, so it sets the open-tab flag and then runs the TERMS case. Both
		// types get a terms fragment, and only OPENTAB carries the flag.
		case OPENTAB:
			extras.putBoolean("is.open.tab", true);
		case TERMS:
			fragment = new ShopPopupTermsAndCondFragment();
			break;
		case PRODUCTEDIT:
			fragment = new ShopPopupProductEditFragment();
			extras.putInt("key_index", -1);
			break;
		case SEAT:
			fragment = new ShopPopupSeatFragment();
            extras.putString("ShopPopupSeatFragment.key.text", FE.shopManager.getSeatNumber());
			extras.putString("ShopPopupSeatFragment.key.email", FE.shopManager.hasEmail(context) ? FE.shopManager.email(context) : "");
			break;
		case DELIVERY:
			fragment = new ShopPopupDeliveryFragment();
			break;
		case ORDERCONFIRMATION:
			fragment = new ShopPopupOrderConfirmationFragment();
			break;
		case ERECEIPT:
			fragment = new ShopPopupEreceiptFragment();
			break;
		case GETERECEIPT:
			fragment = new ShopPopupGetEReceiptFragment();
			extras.putString(ShopPopupGetEReceiptFragment.KEY_TEXT, FE.shopManager.hasEmail(context) ? FE.shopManager.email(context) : "");
			break;
		default:
			L.e(TAG, "Oops, uknown shop fragment type!");
			throw new IllegalArgumentException("Oops, uknown shop fragment type!");
		}

		fragment.setType(type);
		// The type lives only in a field, not in the bundle, so keeping the instance across
		// activity recreation is what keeps getType valid.
		fragment.setRetainInstance(true);

		// The bundle holds the resolved display strings, so the getters below return text ready to
		// show without looking anything up again.
		extras.putString(KEY_TITLE, Helper.getLanguageResource(context, type.defaultTitleKey, type.titleKey));
		extras.putString(KEY_POSITIVE, Helper.getLanguageResource(context, type.defaultYesKey, type.agreementYesKey));
		extras.putString(KEY_NEGATIVE, Helper.getLanguageResource(context, type.defaultNoKey, type.agreementNoKey));
		// getLayout and onCreateView read this entry, so a fragment must receive these arguments
		// before its view is created.
		extras.putInt(KEY_LAYOUT, type.layout);

		fragment.setArguments(extras);

		L.d(TAG,
		        "add bundle to fragment with title: " + Helper.getLanguageResource(context, type.defaultTitleKey, type.titleKey) + " and positive: "
		                + Helper.getLanguageResource(context, type.defaultYesKey, type.agreementYesKey) + " and negative: "
		                + Helper.getLanguageResource(context, type.defaultNoKey, type.agreementNoKey) + " and has arguments: "
		                + (fragment.getArguments() == null ? false : true));

		return fragment;
	}

	/**
	 * Needs a ShopActivity as host, since the casts below fail for any other activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		L.d(TAG, "onActivityCreated with title: " + getTitle() + " and positive: " + getPositiveLable() + " and negative: " + getNegativeLable()
		        + " and has arguments: " + (getArguments() != null));

		((ShopActivity) getActivity()).popupTitle.setText(getTitle());
		((ShopActivity) getActivity()).popupPositive.setText(getPositiveLable());
		// This checks the activity's current popup fragment, not this instance. The negative label
		// is set unless that popup is the order confirmation with no open tab; in that case the
		// button keeps its earlier text.
		if (((ShopActivity) getActivity()).getPopupFragment().getType() != EnumShopFragmentType.ORDERCONFIRMATION || FE.openTabManager.hasOpenTab()) {
			((ShopActivity) getActivity()).popupNegative.setText(getNegativeLable());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayout(), container, false);
	}

	public EnumShopFragmentType getType() {
		return type;
	}

	protected void setType(EnumShopFragmentType type) {
		this.type = type;
	}

	/**
	 * get the layout of the fragment
	 * 
	 * @return id of the layout
	 */
	protected int getLayout() {
		// There is no null check here, so arguments must already be set, as newInstance does.
		return getArguments().getInt(KEY_LAYOUT);
	}

	/**
	 * extract the title from the bundle
	 * 
	 * @return the title of the popup
	 */

	public String getTitle() {
		// Gives an empty string when there are no arguments, and null when the bundle lacks the
		// key; the two label getters below follow the same rule.
		return (getArguments() == null ? "" : getArguments().getString(KEY_TITLE));
	}

	/**
	 * extract the title of the positive button of the popup
	 * 
	 * @return title as string
	 */
	public String getPositiveLable() {
		return (getArguments() == null ? "" : getArguments().getString(KEY_POSITIVE));
	}

	/**
	 * extract the title of the negative button of the popup
	 * 
	 * @return title as string
	 */
	public String getNegativeLable() {
		return (getArguments() == null ? "" : getArguments().getString(KEY_NEGATIVE));
	}

	/**
	 * The padding is set after the background call so it is applied last. The colour comes from
	 * the theme key, with the bundled colour resource passed alongside it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void setupInputField(EditText input) {
		ThemeManager.setBackground(getResources(), input, "input_payment.9", R.drawable.theme_input_payment);
		input.setPadding(10, 0, 10, 0);
		input.setTextColor(ThemeManager.getColor(getResources(), "shop.payment.edittext.color", R.color.color_shop_payment_edittext));
	}
}
