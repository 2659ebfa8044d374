/*
 * Shows the detail page of a post-flight product and lets the user pick a quantity and add it to
 * the shopping cart. onCreateView inflates and themes the views, hides the availability and
 * mixture rows, and starts the quantity field at 1. onActivityCreated then fetches the product
 * content once through a Volley request, and applyVideoContent fills in price, description and
 * availability. onResume attaches or detaches the click and text listeners depending on
 * FE.Shop_ON, and onPause always detaches them. While attached, clicks step the quantity within 1
 * to 99 or add the product to the cart, and every text change refreshes which of plus and minus
 * are enabled.
 */
package de.briredex.ife.bc.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.content.ProductContentModel;
import de.briredex.ife.bc.network.content.ProductContentRequest;

/**
 * Acts as its own click listener for the cart, plus and minus buttons and as the text watcher of
 * the quantity field, so one instance is registered and unregistered in initListeners and
 * clearListeners.
 */
public class DetailsPostFlightProductFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    private final static String TAG = "DetailsPostFlightProductFragment";
    private static final int DEFAULT_LAYOUT = (R.layout.shop_product_page);
    private EditText quantityInput;
    private NetworkImageView productImage;
    private TextView productTitle;
    private TextView priceValue;
    private TextView priceTitle;
    private TextView productDescription;
    private TextView postflightShipping;
    private TextView quantityTitle;
    private Button addToCartButton;
    private Button minus;
    private Button plus;
    private TextView availTitle;
    private TextView availValue;
    private ImageView popupProductIcon;
    private ScrollView scrollableArea;
    /**
     * Product content from the server. It stays null until the request answers, and once set,
     * onActivityCreated reuses it instead of sending a new request.
     */
    private ProductContentModel pfpModel;
    private LinearLayout availabilityFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");
        // The layout is inflated with attachToRoot false because the fragment hands the view back
        // to its host, which attaches it.
        final View detailsBody = inflater.inflate(DEFAULT_LAYOUT, container, false);
        this.plus = (Button) detailsBody.findViewById(R.id.quantity_button_plus_detail);
        this.minus = (Button) detailsBody.findViewById(R.id.quantity_button_minus_detail);

        UIUtils.setBackground(plus,
                ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_plus, "plus", R.drawable.theme_plus_pressed,
                        "plus_pressed"));

        UIUtils.setBackground(minus,
                ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_minus, "minus", R.drawable.theme_minus_pressed,
                        "minus_pressed"));

        // Hide the availability and mixture views for post-flight products;
        // a layout without these views is left as it is.
        try {
            // The three calls run in sequence, so if the first view is missing, the
            // NullPointerException skips the remaining calls too and they keep their layout
            // visibility.
            View availTitle = detailsBody.findViewById(R.id.availability_title);
            View availValue = detailsBody.findViewById(R.id.availability_value);
            View mixtureRoot = detailsBody.findViewById(R.id.mixture_root);
            availTitle.setVisibility(View.GONE);
            availValue.setVisibility(View.GONE);
            mixtureRoot.setVisibility(View.GONE);
        } catch (Exception e) {
            // ignore
        }

        this.scrollableArea = (ScrollView) detailsBody.findViewById(R.id.product_scrollable_area);
        this.productImage = (NetworkImageView) detailsBody.findViewById(R.id.product_image);
        this.productTitle = (TextView) detailsBody.findViewById(R.id.product_title);
        this.addToCartButton = (Button) detailsBody.findViewById(R.id.add_to_cart);
        this.priceValue = (TextView) detailsBody.findViewById(R.id.price_value);
        this.priceTitle = (TextView) detailsBody.findViewById(R.id.price_title);
        this.productDescription = (TextView) detailsBody.findViewById(R.id.description);
        this.availValue = (TextView) detailsBody.findViewById(R.id.availability_value);
        this.availTitle = (TextView) detailsBody.findViewById(R.id.availability_title);
        this.postflightShipping = (TextView) detailsBody.findViewById(R.id.shipping_info_text);
        this.popupProductIcon = (ImageView) detailsBody.findViewById(R.id.shop_popup_product_icon);

        popupProductIcon = (ImageView) detailsBody.findViewById(R.id.shop_popup_product_icon);

        this.availabilityFrame = (LinearLayout) detailsBody.findViewById(R.id.availability_frame);

        ThemeManager.setBackground(getResources(), detailsBody.findViewById(R.id.detail_ribbon), "detail_ribbon", R.drawable.theme_detail_ribbon);

        // The title comes from the local data model and is shown at once, before the content
        // request has returned.
        this.productTitle.setText(this.getDataModel().getTitle());

        loadBackgroundImage(productImage);

        // set fonts
        ThemeManager.setThemeSizeToTextView(this.productTitle, "detail.title.text.size");

        this.priceTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_price_title, "shop.price.title"));

        // POSTFLIGHT PRODUCT -> SPECIAL
        this.postflightShipping.setText(Helper.getLanguageResource(getActivity(), R.string.shop_postflight_shipping, "shop.postflight.shipping"));

        detailsBody.findViewById(R.id.shipping_frame).setVisibility(View.VISIBLE);

        this.availTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_availability_title, "shop.availability.title"));

        this.quantityInput = (EditText) detailsBody.findViewById(R.id.quantity_value_detail);
        // The field starts at 1, and minus is disabled by hand below because the text watcher is
        // not attached yet, so updatePlusMinusButtons does not run for this text.
        this.quantityInput.setText("1");

        // The filter rejects the whole inserted chunk when any of its characters is not a digit.
        // Returning an empty string drops the insertion, and null keeps it unchanged. For example,
        // pasting "1a" inserts nothing, while deletions have an empty source range and always
        // pass.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        // LengthFilter(2) caps the text at two characters, so 99 is the largest number the user
        // can enter. Values such as "0" or "00" still fit and are rejected later in onClick.
        this.quantityInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2), filter });

        ThemeManager.setBackground(getResources(), quantityInput, "input.9", R.drawable.theme_input);

        this.minus.setEnabled(false);

        this.quantityTitle = (TextView) detailsBody.findViewById(R.id.quantitiy_title);
        this.quantityTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_quantity_title, "shop.quantity.title"));

        // One themed dark color is applied to all the labels and values; the input text gets its
        // own themed color.
        int fontColorDarkText = ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text);

        this.productTitle.setTextColor(fontColorDarkText);
        this.priceValue.setTextColor(fontColorDarkText);
        this.priceTitle.setTextColor(fontColorDarkText);
        this.productDescription.setTextColor(fontColorDarkText);
        this.availValue.setTextColor(fontColorDarkText);
        this.availTitle.setTextColor(fontColorDarkText);
        this.postflightShipping.setTextColor(fontColorDarkText);
        this.quantityTitle.setTextColor(fontColorDarkText);
        this.quantityInput.setTextColor(ThemeManager.getColor(getResources(), "color.input.text", R.color.color_input_text));
        // These padding values are raw pixels, not density-independent units.
        this.quantityInput.setPadding(10, 0, 10, 0);

        ThemeManager.setImageViewDrawable(getResources(), popupProductIcon, "postflight_default", R.drawable.theme_postflight_default);

        this.addToCartButton.setText(Helper.getLanguageResource(getActivity(), R.string.shop_add_to_cart, "shop.add.to.cart"));
        ThemeManager.setBackground(getResources(), addToCartButton, "button.9", R.drawable.theme_button);
        addToCartButton.setTextColor(ThemeManager.getColor(getResources(), "color.base.light.text", R.color.color_base_light_text));
        return detailsBody;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        L.i(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // get request from content server
        if (pfpModel == null) {
            // The request asks for the content of dataModelId as a post-flight product. On success
            // the model is stored and the views are filled. The error listener does nothing, so on
            // failure price, description and availability keep their layout defaults.
            FE.getApplicationQueue().add(
                    new ProductContentRequest(this.dataModelId, EnumAtomType.POSTFLIGHTPRODUCT, new Response.Listener<ProductContentModel>() {
                        @Override
                        public void onResponse(ProductContentModel response) {
                            pfpModel = response;
                            applyVideoContent();
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }));

        } else {
            // On a view recreation the stored model is applied to the new views without another
            // request.
            applyVideoContent();
        }
    }

    /**
     * Copies the loaded content into the views and needs the views from onCreateView. The
     * availability frame is shown only when availability text is present, and the price title is
     * hidden when the formatted price is empty. Finally it scrolls to the top so the new content
     * starts in view.
     */
    private void applyVideoContent() {
        this.availValue.setText(pfpModel.AvailabilityText);

        this.priceValue.setText(Helper.formatDouble(pfpModel.Price));

        this.productDescription.setText(pfpModel.Description);

        if (!TextUtils.isEmpty(availValue.getText())) {
            availabilityFrame.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(priceValue.getText())) {
            priceTitle.setVisibility(View.GONE);

        }
        scrollableArea.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Called from SHOP_ON. While these listeners are off, plus, minus and the cart button do not
     * react, and typing does not update the plus and minus state.
     */
    protected void initListeners() {
        L.i(TAG, "initListeners");
        this.addToCartButton.setOnClickListener(this);
        this.plus.setOnClickListener(this);
        this.minus.setOnClickListener(this);
        this.quantityInput.addTextChangedListener(this);
    }

    protected void clearListeners() {
        L.i(TAG, "clearListeners");
        this.addToCartButton.setOnClickListener(null);
        this.plus.setOnClickListener(null);
        this.minus.setOnClickListener(null);
        this.quantityInput.removeTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        L.i(TAG, "onClick");
        // Adding is refused with a dialog while the cart holds in-flight products, so post-flight
        // and in-flight products are never mixed in one cart by this page.
        if (v.getId() == R.id.add_to_cart) {
            if (FE.shopManager.hasInFlightProducts()) {
                String message = Helper.getLanguageResource(getActivity(), R.string.shop_post_flight_product_add_error, "shop.post.flight.product.add.error");

                ((AbstractBase) getActivity()).showShopTextMessageDialogFragment(message);
                return;
            }

            int amount;
            try {
                // An empty field throws NumberFormatException here and shows the invalid-amount
                // dialog.
                amount = Integer.parseInt(this.quantityInput.getText().toString());
            } catch (NumberFormatException e) {
                ((AbstractBase) getActivity()).showShopTextMessageDialogFragment(Helper.getLanguageResource(getActivity(), R.string.shop_productedit_amount_invalid,
                        "shop.productedit.amount.invalid"));
                return;
            }

            // The range matches the two-digit input: for example, "00" parses to 0 and is
            // rejected, while "12" adds 12 units.
            if (amount < 1 || amount > 99) {
                ((AbstractBase) getActivity()).showShopTextMessageDialogFragment(Helper.getLanguageResource(getActivity(), R.string.shop_productedit_amount_invalid,
                        "shop.productedit.amount.invalid"));
                return;
            }

            FE.shopManager.addShoppingCartRowWithQuantity(getDataModel().getId(), null, amount);

            // Rebuilds the activity's options menu after the cart has changed.
            getActivity().invalidateOptionsMenu();

        } else if (v.getId() == R.id.quantity_button_minus_detail) {

            // If the text cannot be parsed, such as an empty field, the quantity counts as 1. So
            // minus on "5" gives "4", and minus on an empty or "0" field gives "1".
            int currentQuantity = 1;

            try {
                currentQuantity = Integer.parseInt(this.quantityInput.getText().toString());
            } catch (NumberFormatException e) {
                // nothing to do here!
            }

            if (currentQuantity > 1) {
                // setText fires afterTextChanged, which updates the plus and minus enabled state.
                this.quantityInput.setText(Integer.toString(currentQuantity - 1));
            } else if (currentQuantity <= 1) {
                this.quantityInput.setText("1");
            }
        } else if (v.getId() == R.id.quantity_button_plus_detail) {

            // If the text cannot be parsed, the quantity counts as 1, so plus on an empty field
            // gives "2". At 99 or more the field is held at "99".
            int currentQuantity = 1;

            try {
                currentQuantity = Integer.parseInt(this.quantityInput.getText().toString());
            } catch (NumberFormatException e) {
                // nothing to do here!
            }

            if (currentQuantity < 99) {
                this.quantityInput.setText(Integer.toString(currentQuantity + 1));
            } else if (currentQuantity >= 99) {
                this.quantityInput.setText("99");
            }
        }
    }

    /**
     * Compares the exact text, so minus is disabled only on "1" and plus only on "99". Values such
     * as "01" leave both buttons enabled.
     */
    private void updatePlusMinusButtons() {
        if ("1".equals(this.quantityInput.getText().toString())) {
            this.minus.setEnabled(false);
        } else {
            this.minus.setEnabled(true);
        }

        if ("99".equals(this.quantityInput.getText().toString())) {
            this.plus.setEnabled(false);
        } else {
            this.plus.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        L.i(TAG, "onPause");
        // Listeners are removed before the fragment pauses, so no click or text change is handled
        // while it is in the background.
        clearListeners();
        super.onPause();
    }

    @Override
    public void onResume() {
        L.i(TAG, "onResume");
        super.onResume();

        // Applies the current shop state each time the fragment comes back, attaching listeners
        // only when the shop is on.
        if (FE.Shop_ON)
            SHOP_ON();
        else
            SHOP_OFF();
    }

    /**
     * Enables the cart button at full opacity and attaches all listeners.
     */
    @Override
    public void SHOP_ON() {
        this.addToCartButton.setEnabled(true);
        this.addToCartButton.setAlpha(1);
        initListeners();
    }

    @Override
    public void SHOP_OFF() {
        // The cart button is disabled and dimmed to half opacity. Plus and minus keep their
        // enabled look but lose their listeners, so they do nothing.
        this.addToCartButton.setEnabled(false);
        this.addToCartButton.setAlpha(0.5f);
        clearListeners();
    }

    /**
     * Each edit, typed or set by plus and minus, recomputes the plus and minus enabled state from
     * the new text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updatePlusMinusButtons();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ignore

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // ignore

    }
}
