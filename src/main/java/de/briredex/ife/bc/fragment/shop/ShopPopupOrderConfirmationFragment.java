/*
 * Shows the confirmation popup after an order. onActivityCreated keeps the keyboard hidden, calls
 * showStep(4) on the activity and picks a post-flight or onboard header icon. onCreateView fills
 * six text views from the shop and open-tab managers. Orders with post-flight products show the
 * delivery email and address. Other orders show the stored email and messages that depend on
 * whether there are non-virtual goods, how many videos and coupons were bought, and whether
 * FE.isPED() is true. Any message with nothing to show is set to GONE. onResume hides the keyboard
 * again.
 */
package de.briredex.ife.bc.fragment.shop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;

import java.util.List;

public class ShopPopupOrderConfirmationFragment extends ShopPopupBaseFragment {

	TextView success, product, email, description, coupon, video;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This screen has no input field, so the window is set to keep the keyboard hidden.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		((ShopActivity) getActivity()).showStep(4);

		if (FE.shopManager.hasPostFlightProducts()) {
			// The header icon follows the cart: it shows the post-flight image when any
			// post-flight product is present, and the onboard image otherwise.
			ThemeManager.setImageViewDrawable(getResources(), ((ShopActivity) getActivity()).popupProductIcon, "postflight", R.drawable.theme_postflight);
		} else {
			ThemeManager.setImageViewDrawable(getResources(), ((ShopActivity) getActivity()).popupProductIcon, "onboard", R.drawable.theme_onboard);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		success = (TextView) v.findViewById(R.id.shop_confirmirmation_success);
		product = (TextView) v.findViewById(R.id.shop_confirmirmation_product);
		video = (TextView) v.findViewById(R.id.shop_confirmirmation_video);
		coupon = (TextView) v.findViewById(R.id.shop_confirmirmation_coupon);
		email = (TextView) v.findViewById(R.id.shop_confirmirmation_email);
		description = (TextView) v.findViewById(R.id.shop_confirmirmation_description);

		success.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_success_text, "shop.confirmation.success.text"));

		// check if open tab
		if (FE.openTabManager.hasOpenTab()) {
			description.setText(Helper.getLanguageResource(getActivity(), R.string.shop_order_confirmation_open_tab_info, "shop.order.confirmation.open.tab.info"));
		} else {
			description.setText(Helper.getLanguageResource(getActivity(), R.string.shop_order_confirmation_description, "shop.order.confirmation.description"));
		}

		// check for post flight order
		if (FE.shopManager.hasPostFlightProducts()) {
			// postflight order
			Bundle delivery = FE.shopManager.getDelivery();
			// With no delivery bundle, the email and product views keep whatever text the layout
			// gives them.
			if (delivery != null) {

				// The country is stored as an index into the country list from UrlManager.I.Scm(),
				// so it must lie within that list's range.
				String countryName = UrlManager.I.Scm().countries.get(delivery.getInt("country")).name;
				String city = delivery.getString("city");
				String zip = delivery.getString("zip");
				String addressLine1 = delivery.getString("street");
				String addressLine2 = delivery.getString("street2");
				addressLine2 = addressLine2.isEmpty() ? "" : addressLine2;
				// Joins the street, the second street line, the zip code, the city and the country
				// with commas, in that order.
				String address = addressLine1 + ", " + addressLine2 + ", " + zip + ", " + city + ", " + countryName;

				email.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_email_text, "shop.confirmation.email.text") + " "
				        + delivery.getString("email"));

				// The address is appended right after the localized post-flight text, with no
				// separator added here.
				product.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_postflight_text, "shop.confirmation.postflight.text")
				        + address);
			}
		} else {
			// onboard order
			if (FE.shopManager.getEmail().length() != 0) {
				email.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_email_text, "shop.confirmation.email.text") + " "
				        + FE.shopManager.getEmail());
			} else {
				email.setVisibility(View.GONE);
			}
			List<String> videoIds = FE.shopManager.getVideoIds();
			int couponCount = FE.shopManager.getCouponCount();

			// only add product text if there are non-virtual goods
			if (!FE.shopManager.hasOnlyVirtualGoods()) {
				product.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_products_text, "shop.confirmation.products.text"));
			} else {
				product.setVisibility(View.GONE);
			}

			// Uses the singular text for exactly one video id and the plural text for more. With
			// none, the view is hidden.
			if (videoIds.size() == 1) {
				video.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_one_video_text, "shop.confirmation.one.video.text"));
			} else if (videoIds.size() > 1) {
				video.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_more_movies_text, "shop.confirmation.more.movies.text"));
			} else {
				video.setVisibility(View.GONE);
			}

			if (FE.isPED()) {
				// One coupon with no videos gives the download-below text. One coupon with videos
				// gives the detail text if a tab is open, and the download-below text if not. Two
				// or more coupons give the multiple-downloads text, and zero hides the view.
				if (couponCount == 1 && videoIds.isEmpty()) {
					coupon.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_download_below_text, "shop.confirmation.download.below.text"));
				} else if (couponCount == 1 && !videoIds.isEmpty()) {
					if (FE.openTabManager.hasOpenTab()) {
						coupon.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_download_detail_text, "shop.confirmation.download.detail.text"));
					} else {
						coupon.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_download_below_text, "shop.confirmation.download.below.text"));
					}
				} else if (couponCount > 1) {
					// multiple coupons
					coupon.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_downloads_detail_text, "shop.confirmation.downloads.detail.text"));
				} else {
					coupon.setVisibility(View.GONE);
				}
			} else {
				// Here only the coupon count matters: one gives the singular coupon text, more
				// than one gives the plural text, and zero or fewer hides the view.
				if (couponCount == 1) {
					coupon.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_coupon_aod_text, "shop.confirmation.coupon.aod.text"));
				} else if (couponCount > 1) {
					coupon.setText(Helper.getLanguageResource(getActivity(), R.string.shop_confirmation_coupons_aod_text, "shop.confirmation.coupons.aod.text"));
				} else {
					coupon.setVisibility(View.GONE);
				}
			}
		}

		// The themed colour is applied to all six views, whether or not they are visible.
		int textColor = ThemeManager.getColor(getResources(), "shop.payment.text.color", R.color.color_shop_payment_text);
		success.setTextColor(textColor);
		email.setTextColor(textColor);
		description.setTextColor(textColor);
		product.setTextColor(textColor);
		video.setTextColor(textColor);
		coupon.setTextColor(textColor);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the focused child if there is one, and of the root view
		// otherwise, to ask the input method manager to hide the keyboard.
		imm.hideSoftInputFromWindow((getView().findFocus() != null  ? getView().findFocus() : getView()).getWindowToken(), 0);
	}
}
