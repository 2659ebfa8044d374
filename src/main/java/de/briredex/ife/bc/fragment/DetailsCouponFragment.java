/*
 * Shows a shop coupon with price, availability and description, and lets the user add it to the
 * cart or, once it is ordered, open its attached file. onCreateView binds and themes the views,
 * onActivityCreated loads the ProductContentModel once, and applyVideoContent fills the texts from
 * it. onResume runs IsOrderedLoader to choose between the add-to-cart and download buttons, then
 * applies the global FE.Shop_ON flag through SHOP_ON or SHOP_OFF. Click listeners are removed in
 * onPause and attached again on resume by SHOP_ON and the loader callback.
 */
package de.briredex.ife.bc.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.loaders.shop.IsOrderedLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.content.ProductContentModel;
import de.briredex.ife.bc.network.content.ProductContentRequest;

public class DetailsCouponFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = DetailsCouponFragment.class.getSimpleName();
	private static final int DEFAULT_LAYOUT = R.layout.shop_coupon_page;
	/**
	 * Id of the IsOrderedLoader in this fragment's LoaderManager; initLoader reuses an existing
	 * loader with this id instead of creating a new one.
	 */
	private static final int IS_ORDERED_LOADER_ID = 435;
	private ScrollView scrollableArea;

	private NetworkImageView productImage;
	private TextView productTitle;

	private Button addToCartButton;
	private Button downloadButton;
	private TextView priceValue;
	private TextView availValue;
	private TextView productDescription;
	private TextView priceTitle;
	private TextView availTitle;
	private ImageView popupProductIcon;
	private LinearLayout availabilityFrame;

	/**
	 * Cached coupon content: null until the request succeeds, then reused so onActivityCreated
	 * skips the network call.
	 */
	protected ProductContentModel productModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.i(TAG, "onCreateView");
		View v = inflater.inflate(DEFAULT_LAYOUT, container, false);

		scrollableArea = (ScrollView) v.findViewById(R.id.product_scrollable_area);
		productImage = (NetworkImageView) v.findViewById(R.id.product_image);
		productTitle = (TextView) v.findViewById(R.id.product_title);
		addToCartButton = (Button) v.findViewById(R.id.add_to_cart);
		downloadButton = (Button) v.findViewById(R.id.download);
		priceValue = (TextView) v.findViewById(R.id.price_value);
		availValue = (TextView) v.findViewById(R.id.availability_value);
		productDescription = (TextView) v.findViewById(R.id.description);
		priceTitle = (TextView) v.findViewById(R.id.price_title);
		availTitle = (TextView) v.findViewById(R.id.availability_title);
		popupProductIcon = (ImageView) v.findViewById(R.id.shop_popup_product_icon);
		availabilityFrame = (LinearLayout) v.findViewById(R.id.availability_frame);

		// format detail ribbon
		ThemeManager.setBackground(getResources(), v.findViewById(R.id.detail_ribbon), "detail_ribbon", R.drawable.theme_detail_ribbon);

		productTitle.setText(getDataModel().getTitle());
		
		loadBackgroundImage(productImage);
		ThemeManager.setThemeSizeToTextView(productTitle, "detail.title.text.size");
		
		
		ThemeManager.setImageViewDrawable(getResources(), popupProductIcon, "onboard_default", R.drawable.theme_onboard_default);

		priceTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_price_title, "shop.price.title"));
		availTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_availability_title, "shop.availability.title"));
		addToCartButton.setText(Helper.getLanguageResource(getActivity(), R.string.shop_add_to_cart, "shop.add.to.cart"));
		ThemeManager.setBackground(getResources(), addToCartButton, "button.9", R.drawable.theme_button);

		int colorBase = ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text);

		productTitle.setTextColor(colorBase);
		priceValue.setTextColor(colorBase);
		availValue.setTextColor(colorBase);
		productDescription.setTextColor(colorBase);
		priceTitle.setTextColor(colorBase);
		availTitle.setTextColor(colorBase);

		// colorBase is reused for the light text color of the add-to-cart button.
		colorBase = ThemeManager.getColor(getResources(), "color.base.light.text", R.color.color_base_light_text);

		addToCartButton.setTextColor(colorBase);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		L.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// Errors are ignored, leaving the texts empty and productModel null, so the next
		// onActivityCreated requests again.
		if (productModel == null) {

			FE.getApplicationQueue().add(
					new ProductContentRequest(dataModelId, EnumAtomType.COUPON, new Response.Listener<ProductContentModel>() {

						@Override
						public void onResponse(ProductContentModel response) {
							productModel = response;
							applyVideoContent();
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}));
		} else {
			applyVideoContent();
		}
	}

	protected void applyVideoContent() {

		priceValue.setText(Helper.formatDouble(productModel.Price));
		availValue.setText(productModel.AvailabilityText);
		productDescription.setText(productModel.Description);

		// The availability frame is shown only when there is availability text. The price title is
		// hidden when the formatted price comes out empty.
		if (!TextUtils.isEmpty(availValue.getText())) {
			availabilityFrame.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(priceValue.getText())) {
			priceTitle.setVisibility(View.GONE);
		}
		// Scrolls back to the top so refreshed content is shown from its start.
		scrollableArea.fullScroll(ScrollView.FOCUS_UP);
	}

	/**
	 * Attaches this fragment as click handler for both buttons; clearListeners undoes exactly
	 * this.
	 */
	protected void initListeners() {
		L.i(TAG, "initListeners");
		addToCartButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
	}

	protected void clearListeners() {
		L.i(TAG, "clearListeners");
		addToCartButton.setOnClickListener(null);
		downloadButton.setOnClickListener(null);
	}

	@Override
	public void onClick(View v) {
		L.i(TAG, "onClick");
		if (v.getId() == R.id.add_to_cart) {

			// The cart already holds post-flight products
			if (FE.shopManager.hasPostFlightProducts()) {
				String message = Helper.getLanguageResource(getActivity(), R.string.shop_in_flight_product_add_error,
						"shop.in.flight.product.add.error");
				((AbstractBase) getActivity()).showShopTextMessageDialogFragment(message);
				return;
			}

			// The coupon already in the shopping cart, do nothing
			if (FE.shopManager.isCouponInCart(getDataModel().getId())) {
				return;
			}

			// add coupon into the shopping cart
			FE.shopManager.addShoppingCartRowWithQuantity(getDataModel().getId(), null, 1);

			getActivity().invalidateOptionsMenu();
		} else if (v.getId() == R.id.download) {
			// Opens the AttachedFile href, resolved through UrlManager, with an ACTION_VIEW
			// intent; a missing or empty href does nothing.
			String url = getDataModel().getHrefByRelAndTitle("enclosure", "AttachedFile");
			if (url != null && url.length() > 0) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(UrlManager.I.getImageUrl(url)));
				startActivity(intent);
			}
		}
	}

	@Override
	public void onPause() {
		L.i(TAG, "onPause");
		// Listeners are removed before super.onPause so a paused fragment does not react to
		// clicks.
		clearListeners();
		super.onPause();
	}

	@Override
	public void onResume() {
		L.i(TAG, "onResume");
		super.onResume();

		// set download/add to cart buttons availability
		Bundle b = new Bundle();
		// The data model id is passed as the loader argument under "arg.key.url" and read back in
		// onCreateLoader.
		b.putString("arg.key.url", getDataModel().getId());
		getLoaderManager().initLoader(IS_ORDERED_LOADER_ID, b, new LoaderManager.LoaderCallbacks<Boolean>() {

			@Override
			public Loader<Boolean> onCreateLoader(int id, Bundle args) {
				return new IsOrderedLoader(getActivity(), args.getString("arg.key.url"));
			}

			@Override
			public void onLoadFinished(Loader<Boolean> loader, Boolean isOrdered) {
				// An ordered coupon hides add-to-cart; download appears only on a PED device with
				// an attached file URL, otherwise it is hidden as well. A coupon that is not
				// ordered shows add-to-cart and hides download.
				if (isOrdered) {
					addToCartButton.setVisibility(View.GONE);

					String attachedFileUrl = getDataModel().getHrefByRelAndTitle("enclosure", "AttachedFile");
					if (FE.isPED() && !TextUtils.isEmpty(attachedFileUrl)) {
						downloadButton.setText(Helper.getLanguageResource(getActivity(), R.string.coupon_download, "coupon.download"));
						ThemeManager.setBackground(getResources(), downloadButton, "button.9", R.drawable.theme_button);
						downloadButton.setTextColor(ThemeManager.getColor(getResources(), "color.base.light.text", R.color.color_base_light_text));
						downloadButton.setOnClickListener(DetailsCouponFragment.this);
						downloadButton.setVisibility(View.VISIBLE);
					} else {
						downloadButton.setVisibility(View.GONE);
					}
				} else {
					addToCartButton.setVisibility(View.VISIBLE);
					downloadButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoaderReset(Loader<Boolean> loader) {
			}
		});

		// Runs after initLoader, so SHOP_ON attaches again the add-to-cart listener removed in
		// onPause, while SHOP_OFF disables the button even if the loader result hides it.
		if (FE.Shop_ON)
			SHOP_ON();
		else
			SHOP_OFF();
	}

	@Override
	public void SHOP_ON() {
		addToCartButton.setEnabled(true);
		addToCartButton.setAlpha(1.f);
		addToCartButton.setOnClickListener(this);
	}

	@Override
	public void SHOP_OFF() {
		// Half alpha marks the button as unavailable, and dropping the listener makes sure clicks
		// do nothing while the shop is off.
		addToCartButton.setEnabled(false);
		addToCartButton.setAlpha(0.5f);
		addToCartButton.setOnClickListener(null);
	}
}
