/*
 * Shows the order review step of the shop popup: a grid of cart rows, the flight route and date,
 * the payment method, delivery or seat details and the price totals. onCreateView finds and fills
 * the views, onActivityCreated attaches ReviewItemsAdapter to the grid and sets the popup icon,
 * and onResume resizes the grid again and hides the keyboard. The adapter and the grid height both
 * read the row count from FE.shopManager, but the height is recomputed only in onCreateView and
 * onResume. Totals come from the JSON returned by the cart fragment's getReviewInfo, and addresses
 * come from the shop manager's delivery Bundle.
 */
package de.briredex.ife.bc.fragment.shop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.enums.EnumShopItemType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.ShoppingCartRow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ShopPopupOrderReviewFragment extends ShopPopupBaseFragment {

	/**
	 * Assigned in onCreateView and sized by recalculateGridHeight; the fragment lifecycle runs
	 * onCreateView before onActivityCreated, so the grid exists when the adapter is set.
	 */
	private GridView cartItems;

	ReviewItemsAdapter reviewItemsAdapter;
	/**
	 * Holds the cart row id and position for an item view; getView creates it when the edit icon
	 * has no tag and refills it on each bind.
	 */
	private static class ShopHolder {
		public String id;
		public int position;
		public boolean isDelete;
	}

	/**
	 * Caches the child views of one inflated item and is stored as that view's tag, so recycled
	 * views skip the findViewById lookups.
	 */
	private static class Holder {
		public ImageView edit;
		public TextView amount;
		public TextView price;
		public TextView title;
		public TextView mixtures;
		public TextView subtotal;
		public View separator;
	}

	/**
	 * Reads rows from FE.shopManager by position on every call instead of keeping a copy, so each
	 * bind shows what the manager holds at that moment.
	 */
	private class ReviewItemsAdapter extends BaseAdapter {

		private LayoutInflater li;
		private int itemLayout;
		/**
		 * The localized "with" label plus ": ", built once in the constructor and put in front of
		 * the joined bundle or mixture titles.
		 */
		private String withText;

		public ReviewItemsAdapter(final Context context) {
			li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Uses the outer fragment's activity; the adapter is created in onActivityCreated,
			// when the activity is attached.
			withText = Helper.getLanguageResource(getActivity(),
					R.string.shop_with, "shop.with").concat(": ");
		}

		@Override
		public int getCount() {
			return FE.shopManager.rowSize();
		}

		@Override
		public ShoppingCartRow getItem(final int position) {
			return FE.shopManager.getShoppingCartRow(position);
		}

		@Override
		public long getItemId(final int position) {
			// The id is the position itself, so an id names a slot in the grid rather than a
			// particular product.
			return position;
		}

		@Override
		public View getView(final int position, final View view,
				final ViewGroup parent) {

			// The layout is chosen on each call but used only when a new item is inflated; a
			// recycled view keeps the layout it was built with.
			if (FE.isTablet()) {
				itemLayout = R.layout.shop_cart_grid_item_tablet;
			} else {
				itemLayout = R.layout.shop_cart_grid_item;
			}

			Holder holder;
			View v;

			// A null convertView means a fresh item, which is inflated with no parent and gets a
			// new Holder; otherwise the Holder is taken back from the tag.
			if (view == null) {
				v = li.inflate(itemLayout, null, false);
				holder = new Holder();

				holder.edit = (ImageView) v
						.findViewById(R.id.shop_cart_item_edit);
				holder.amount = (TextView) v
						.findViewById(R.id.shop_cart_item_amount);
				holder.price = (TextView) v
						.findViewById(R.id.shop_cart_item_price);
				holder.title = (TextView) v
						.findViewById(R.id.shop_cart_item_title);
				holder.mixtures = (TextView) v
						.findViewById(R.id.shop_cart_item_mixtures_list);
				holder.subtotal = (TextView) v
						.findViewById(R.id.shop_cart_item_subtotal);
				holder.separator = v
						.findViewById(R.id.shop_cart_item_separator);
				v.setTag(holder);
			} else {
				v = view;
				holder = (Holder) v.getTag();
			}

			// With a null row nothing is rebound, and the view is returned showing whatever it
			// held before.
			final ShoppingCartRow row = getItem(position);
			if (row != null) {
				FE.getDataModelFromCache(row.getId());
				// The ShopHolder is read from the edit icon's tag and updated with this row's id
				// and position.
				ShopHolder h = (ShopHolder) holder.edit.getTag();
				if (h == null) {
					h = new ShopHolder();
				}

				h.id = row.getId();
				h.position = position;

				// The review is read-only, so the per-row edit icon is hidden.
				holder.edit.setVisibility(View.GONE);

				holder.amount.setText(row.getCountAsText());
				// If formatting the price throws, the exception is swallowed and the price text is
				// left unchanged.
				try {
					holder.price.setText(Helper.formatDouble(row.getPrice()));
				} catch (final Exception e) {
				}

				final String productTitle = row.getProductTitle();
				holder.title.setText(productTitle);

				// A bundle with nested products lists the product titles; other rows list
				// their mixtures. Mixtures are hidden only on the empty branch and never made
				// visible again, so a recycled row that was hidden keeps its text invisible.
				if (row.getProductType() == EnumShopItemType.BUNDLE.type()
						&& row.getProductCount() > 0) {
					holder.mixtures.setText(withText.concat(StringHelper
							.joinStrings(row.getProductsTitles(), ", ")));
				} else {
					if (row.getMixturesCount() > 0) {
						holder.mixtures.setText(withText.concat(StringHelper
								.joinStrings(row.getMixturesTitles(), ", ")));
					} else {
						holder.mixtures.setText("");
						holder.mixtures.setVisibility(View.GONE);
					}
				}
				try {
					holder.subtotal.setText(Helper
							.formatDouble(row.getSubtotal()));
				} catch (final Exception e) {
				}

				if (position == getCount() - 1) {
					holder.separator.setVisibility(View.VISIBLE);
				} else {
					holder.separator.setVisibility(View.VISIBLE);
				}

			}

			return v;
		}
	}

	/**
	 * The three table header labels are found only on tablets and stay null on phones, so each use
	 * is guarded by FE.isTablet().
	 */
	TextView tableQuantity;
	TextView tablePrice;
	TextView tableTotal;
	TextView route;
	TextView seat;
	TextView date;
	TextView payment;
	TextView totalLabel, totalValue;
	TextView finalLabel, finalValue;
	TextView shipping;
	TextView billing;
	TextView email;
	TextView termsTitle;
	TextView termsBody;

	TextView shipcost;
	TextView shipcostTitle;
	TextView taxes;
	TextView taxesTitle;
	LinearLayout taxesAndShipping;

	/**
	 * Keeps the soft keyboard hidden, passes step 3 to ShopActivity.showStep, attaches the
	 * adapter, and picks the popup icon by theme key "postflight" or "onboard" depending on
	 * whether the cart has post-flight products.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		((ShopActivity) getActivity()).showStep(3);

		reviewItemsAdapter = new ReviewItemsAdapter(getActivity());
		cartItems.setAdapter(reviewItemsAdapter);

		if (FE.shopManager.hasPostFlightProducts()) {
			ThemeManager.setImageViewDrawable(getResources(),
					((ShopActivity) getActivity()).popupProductIcon,
					"postflight", R.drawable.theme_postflight);
		} else {
			ThemeManager.setImageViewDrawable(getResources(),
					((ShopActivity) getActivity()).popupProductIcon,
					"onboard", R.drawable.theme_onboard);
		}
	}

	/**
	 * The base class builds the view; this method then finds each child and fills the labels. The
	 * casts to ShopActivity require that activity to be the host.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View view = super.onCreateView(inflater, container,
				savedInstanceState);

		cartItems = (GridView) view.findViewById(R.id.shop_grid_cart_items);

		// Sets the grid height from the manager's row count before the adapter is attached.
		recalculateGridHeight();

		seat = (TextView) view.findViewById(R.id.shop_review_seat);
		shipping = (TextView) view.findViewById(R.id.shop_review_shipping);
		billing = (TextView) view.findViewById(R.id.shop_review_billing);
		email = (TextView) view.findViewById(R.id.shop_review_email);
		taxesAndShipping = (LinearLayout) view
				.findViewById(R.id.shop_label_taxes_and_shipping);
		taxesTitle = (TextView) view.findViewById(R.id.shop_label_taxes);
		shipcostTitle = (TextView) view.findViewById(R.id.shop_label_shipping);
		taxes = (TextView) view.findViewById(R.id.shop_label_taxes_value);
		shipcost = (TextView) view.findViewById(R.id.shop_label_shipping_value);
		cartItems.setVerticalFadingEdgeEnabled(false);

		if (FE.isTablet()) {
			tableQuantity = (TextView) view
					.findViewById(R.id.shop_cart_item_amount_title);
			tablePrice = (TextView) view
					.findViewById(R.id.shop_cart_item_price_title);
			tableTotal = (TextView) view
					.findViewById(R.id.shop_cart_item_subtotal_title);

			tableQuantity.setText(Helper.getLanguageResource(getActivity(),
					R.string.shop_cart_quantity_title,
					"shop.cart.quantity.title"));
			tablePrice.setText(Helper.getLanguageResource(getActivity(),
					R.string.shop_cart_price_title, "shop.cart.price.title"));
			tableTotal.setText(Helper.getLanguageResource(getActivity(),
					R.string.shop_cart_subtotal_title,
					"shop.cart.subtotal.title"));
		}

		route = (TextView) view.findViewById(R.id.shop_review_route);
		// The title is followed by the flight number, and ", origin - destination" is added only
		// when origin is non-null and non-empty; for example flight "XY123" from "AAA" to "BBB"
		// gives title + "XY123, AAA - BBB".
		route.setText(Helper.getLanguageResource(getActivity(),
				R.string.shop_review_route_title, "shop.review.route.title")
				+ FE.flightNumber()
				+ (FE.origin() != null && !FE.origin().isEmpty() ? ", "
						+ FE.origin() + " - " + FE.destination()
						: ""));

		L.i("route values"
				+ Helper.getLanguageResource(getActivity(),
						R.string.shop_review_route_title,
						"shop.review.route.title") + FE.flightNumber()
				+ ", " + FE.origin() + " - " + FE.destination());

		date = (TextView) view.findViewById(R.id.shop_review_date);

		Date flightDate = null;

		try {
			// The flight date string is expected to end in a 22-character suffix after a leading
			// dd.MM.yyyy date; stripping it leaves only the day part. A string shorter than 22
			// characters makes substring throw StringIndexOutOfBoundsException, which is
			// handled like a parse failure.
			flightDate = new SimpleDateFormat("dd.MM.yyyy", Locale.US)
					.parse((FE.flightDate().substring(0,
							FE.flightDate().length() - 22)));

			L
					.d("ShopPopupBaseFragment",
							"CurrentFlightDay1: "
									+ FE
											.flightDate()
											.substring(
													0,
													FE.flightDate()
															.length() - 22));
			L.d("ShopPopupBaseFragment", "CurrentFlightDay2: "
					+ flightDate);
		} catch (final ParseException e) {

		} catch (final StringIndexOutOfBoundsException e) {

		}

		// The date row is shown only when parsing succeeded; the date is re-printed with slashes
		// in place of the dots and keeps the day, month, year order.
		if (flightDate != null) {
			L.d("ShopPopupBaseFragment", "CurrentFlightDay3: "
					+ flightDate);
			date.setVisibility(View.VISIBLE);
			date.setText(Helper.getLanguageResource(getActivity(),
					R.string.shop_review_date_title, "shop.review.date.title")
					+ new SimpleDateFormat("dd/MM/yyyy", Locale.US)
							.format(flightDate));
		} else {
			date.setVisibility(View.GONE);
		}
		payment = (TextView) view.findViewById(R.id.shop_reviewpayment);

		final String paymentReviewTitle = Helper.getLanguageResource(
				getActivity(), R.string.shop_review_payment_title,
				"shop.review.payment.title");

		String paymentString = paymentReviewTitle;
		// Cash is chosen only when openTabManager.properties is null and no open tab exists; if
		// either condition fails, credit card is shown.
		if (FE.openTabManager.properties == null
				&& !FE.openTabManager.hasOpenTab()) {
			paymentString = paymentString
					+ Helper.getLanguageResource(getActivity(),
							R.string.shop_payment_option_cash,
							"shop.payment.option.cash");
		} else {
			paymentString = paymentString
					+ Helper.getLanguageResource(getActivity(),
							R.string.shop_payment_option_credit_card,
							"shop.payment.option.credit.card");
		}

		payment.setText(paymentString);
		termsTitle = (TextView) view
				.findViewById(R.id.shop_review_termsandcond_title);

		termsBody = (TextView) view
				.findViewById(R.id.shop_review_termsandcond);
		termsTitle.setText(Helper.getLanguageResource(getActivity(),
				R.string.shop_agreement_terms_title,
				"shop.agreement.terms.title"));
		termsBody.setText(Helper.getLanguageResource(getActivity(),
				R.string.shop_agreement_terms, "shop.agreement.terms"));

		totalValue = (TextView) view.findViewById(R.id.shop_label_total_value);
		totalLabel = (TextView) view.findViewById(R.id.shop_label_total);
		finalValue = (TextView) view.findViewById(R.id.shop_label_final_value);
		finalLabel = (TextView) view.findViewById(R.id.shop_label_final);

		// Everything below runs in one try block, so any exception, such as a missing JSON key, a
		// non-numeric value or a failed country lookup, skips the rest of the block and leaves the
		// later views with their layout defaults. The colour setup after the block still runs.
		try {
			final JSONObject data = ((ShopActivity) getActivity())
					.getShopCartFragment().getReviewInfo();

			// Post-flight orders show addresses, email, taxes and shipping from the delivery
			// Bundle and hide the seat; onboard orders hide the address and tax section and show
			// seat and email only when they are non-empty.
			if (FE.shopManager.hasPostFlightProducts()) {
				final Bundle bundle = FE.shopManager.getDelivery();

				// With a null delivery Bundle the address, email and tax views keep their layout
				// defaults.
				if (bundle != null) {

					String country;
					final String city;
					final String street;
					final String zipcode;
					final String street2;

					// The country name is looked up with the int stored under "country" in the
					// Bundle.
					country = UrlManager.I.Scm().countries.get(bundle.getInt("country")).name;
					city = bundle.getString("city");
					zipcode = bundle.getString("zip");
					street = bundle.getString("street");
					street2 = bundle.getString("street2");

					/* shipping address */
					shipping.setText(Helper.getLanguageResource(getActivity(),
							R.string.shop_shipping_address_area_title,
							"shop.shipping.address.area.title")
							+ ": "
							+ street
							+ ", "
							+ (street2.isEmpty() ? "" : street2 + ", ")
							+ zipcode
							+ ", "
							+ city
							+ ", "
							+ country);

					/* billing address */
					if (bundle.getBoolean("checked") == false) {
						// When the Bundle's "checked" flag is false, the billing address is read
						// from the same keys with a "B" suffix; when it is true, the billing row
						// is hidden.
						String countryB;
						final String cityB;
						final String streetB;
						final String zipcodeB;
						final String street2B;

						countryB = UrlManager.I.Scm().countries.get(bundle.getInt("countryB")).name;
						cityB = bundle.getString("cityB");
						zipcodeB = bundle.getString("zipB");
						streetB = bundle.getString("streetB");
						street2B = bundle.getString("street2B");

						billing.setText(Helper.getLanguageResource(getActivity(),
								R.string.shop_billing_address_area_title,
								"shop.billing.address.area.title")
								+ ": "
								+ streetB
								+ ", "
								+ (street2B.isEmpty() ? " " : street2B + ", ")
								+ zipcodeB
								+ ", "
								+ cityB
								+ ", "
								+ countryB);
					} else {
						billing.setVisibility(View.GONE);
					}

					/* hide seat number */
					seat.setVisibility(View.GONE);

					/* set email text */
					email.setText(Helper.getLanguageResource(getActivity(),
							R.string.shop_review_email_title,
							"shop.review.email.title")
							+ bundle.getString("email"));

					/* set taxes information */
					taxesTitle
							.setText(Helper.getLanguageResource(getActivity(),
									R.string.shop_taxes_text, "shop.taxes.text")
									+ " ("
									+ data.getString("TaxPercentage")
									+ "%): ");
					// "Taxes" is stored as a string and is parsed to double before formatting; the
					// title shows TaxPercentage as given, for example "19" gives " (19%): ".
					taxes.setText(Helper.formatDouble(Double.parseDouble(data
							.getString("Taxes"))));

					/* set shipping information */
					shipcostTitle.setText(Helper.getLanguageResource(
							getActivity(), R.string.shop_shipping_cost,
							"shop.shipping.cost")
							+ ": ");
					shipcost.setText(Helper
							.formatDouble(Double.parseDouble(data
									.getString("ShippingCosts"))));
				}
			} else {
				// Onboard orders have no delivery data, so the address rows and the taxes and
				// shipping section are hidden.
				taxesAndShipping.setVisibility(View.GONE);
				shipping.setVisibility(View.GONE);
				billing.setVisibility(View.GONE);

				/*
				 * Hide filed if not used
				 */
				if (FE.shopManager.getSeatNumber().length() != 0) {
					seat.setText(Helper.getLanguageResource(getActivity(),
							R.string.shop_review_seatnr_title,
							"shop.review.seatnr.title")
							+ FE.shopManager.getSeatNumber());
				} else {
					seat.setVisibility(View.GONE);
				}

				if (FE.shopManager.getEmail().length() != 0) {
					email.setText(Helper.getLanguageResource(getActivity(),
							R.string.shop_review_email_title,
							"shop.review.email.title")
							+ FE.shopManager.getEmail());
				} else {
					email.setVisibility(View.GONE);
				}
			}

			// The total row shows TotalPrice alone, without taxes or shipping.
			totalValue.setText(Helper.formatDouble(Double.parseDouble(data.getString("TotalPrice"))));
			totalLabel.setText(Helper.getLanguageResource(getActivity(),
					R.string.shop_total_lable, "shop.total.lable"));

			// The final amount is TotalPrice plus Taxes plus ShippingCosts, e.g. 40.00 + 7.60 +
			// 5.00 gives 52.60. All three keys must be present and numeric even for onboard-only
			// orders; otherwise the exception skips the final row and leaves it empty.
			finalValue.setText(Helper.formatDouble(Double.parseDouble(data
					.getString("TotalPrice"))
					+ Double.parseDouble(data.getString("Taxes"))
					+ Double.parseDouble(data.getString("ShippingCosts"))));
			finalLabel.setText(Helper.getLanguageResource(getActivity(),
					R.string.shop_final_lable, "shop.final.lable"));

		} catch (final Exception e) {
			e.printStackTrace();
		}

		// Theme colors
		final int colorPrimary = ThemeManager.getColor(getResources(),
				"shop.payment.text.color", R.color.color_shop_payment_text);
		route.setTextColor(colorPrimary);
		seat.setTextColor(colorPrimary);
		date.setTextColor(colorPrimary);
		email.setTextColor(colorPrimary);
		payment.setTextColor(colorPrimary);
		totalValue.setTextColor(colorPrimary);
		finalValue.setTextColor(colorPrimary);
		totalLabel.setTextColor(colorPrimary);
		finalLabel.setTextColor(colorPrimary);
		billing.setTextColor(colorPrimary);
		shipping.setTextColor(colorPrimary);
		taxes.setTextColor(colorPrimary);
		taxesTitle.setTextColor(colorPrimary);
		shipcost.setTextColor(colorPrimary);
		shipcostTitle.setTextColor(colorPrimary);

		final int colorSecondary = ThemeManager.getColor(getResources(),
				"color.base.gray.text", R.color.color_base_gray_text);

		// The header fields are null on phones, so they are coloured only on tablets.
		if (FE.isTablet()) {
			tableQuantity.setTextColor(colorSecondary);
			tablePrice.setTextColor(colorSecondary);
			tableTotal.setTextColor(colorSecondary);
		}

		termsTitle.setTextColor(colorSecondary);
		termsBody.setTextColor(colorSecondary);

		return view;
	}

	/**
	 * Recomputes the grid height in case the cart row count changed while the fragment was paused,
	 * then hides the keyboard using the window token of the focused view, or of the root view when
	 * nothing has focus.
	 */
	@Override
	public void onResume() {
		super.onResume();

		recalculateGridHeight();

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				(getView().findFocus() != null ? getView().findFocus()
						: getView()).getWindowToken(), 0);

	}

	/**
	 * Gives the grid a fixed height equal to the per-row integer resource times the cart row
	 * count; for example 3 rows at 120 gives 360, and an empty cart gives 0.
	 */
	protected void recalculateGridHeight() {
		int count = FE.shopManager.rowSize();

		int perRow = getResources().getInteger(R.integer.shopping_cart_review_row);
		ViewGroup.LayoutParams layoutParams = cartItems
				.getLayoutParams();
		layoutParams.height = perRow * count;

		L.i("Height is set for " + count + " rows, total of dp: "
				+ layoutParams.height);
		cartItems.setLayoutParams(layoutParams);
	}

}
