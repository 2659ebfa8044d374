/*
 * Shows the shopping cart held in the shared FE.shopManager and starts checkout from it.
 * onCreateView binds, localizes and themes the static views. onActivityCreated attaches
 * CartItemsAdapter and starts one ContentItemLoader per cart row; the loader callback drops rows
 * whose content fails to load. onResume refreshes the screen and gates the pay button. A pay click
 * goes through checkShoppingCart, makeGetAmountRequest and onGetAmountResponse before
 * ShopActivity.startPayment is called. The cart is read live from FE.shopManager rather than
 * copied, so every view refresh reflects its current rows.
 */
package de.briredex.ife.bc.fragment.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.enums.EnumShopItemType;
import de.briredex.ife.bc.enums.EnumShopOrderStatus;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.loaders.BaseLoader;
import de.briredex.ife.bc.loaders.ContentItemLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.Scm;
import de.briredex.ife.bc.model.ShoppingCartRow;
import de.briredex.ife.bc.network.GetAmountRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles its own clicks: the pay button and each row's edit/delete icon route here, and onClick
 * tells them apart by view id.
 */
public class ShoppingCartFragment extends Fragment implements View.OnClickListener {
    /**
     * Also used as the Volley request tag, so makeGetAmountRequest can cancel a still pending
     * amount request before adding a new one.
     */
    private static final String TAG = "ShoppingCartFragment";
    private TextView shopEmpty;

    /**
     * Tag stored on a row's edit icon carrying what onClick needs: the row position, the row id
     * and whether the icon deletes or edits. The same object is reused when the row view is
     * recycled.
     */
    private static class ShopHolder {
        public int position;
        public String id;
        public boolean isDelete;
    }

    /**
     * View holder kept in the row view's tag so recycled rows skip the findViewById lookups.
     */
    private static class Holder {
        public TextView amount, price, title, subtotal, mixtures;
        public ImageView edit;
        public View separator;
    }

    private GridView cartItems;
    private Button payButton;
    private TextView totalLabel, totalValue, cartTitle, shopTaxes, priceTitle, quantityTitle, summaryTitle;
    private ImageView cartIcon;
    private CartItemsAdapter cartItemsAdapter;
    private JSONObject reviewInfo;
    /**
     * Row ids captured in onActivityCreated, indexed by loader id, which is the row index at that
     * moment. Lets onLoadFinished find its row after earlier removals shift indexes: with rows A,
     * B, C on loaders 0, 1, 2, removing A moves C to index 1, but loader 2 still maps to C.
     */
    private final List<String> loaderRowIds = new ArrayList<String>();

    /**
     * Retained instance, so the fragment and its fields survive configuration changes; the
     * arguments bundle is empty.
     */
    public static ShoppingCartFragment newInstance() {
        ShoppingCartFragment frag = new ShoppingCartFragment();
        Bundle args = new Bundle();
        frag.setRetainInstance(true);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Adapter of the cart items GridView.
     */
    @SuppressLint("NewApi")
    public class CartItemsAdapter extends BaseAdapter {
        private LayoutInflater li;
        private int itemLayout;
        /**
         * Localized "with" label plus ": ", prefixed to the mixtures line of each row.
         */
        private String withText;
        private int baseTextColor;

        /**
         * Needs the fragment attached, since getActivity and getResources are read here; the text
         * color is resolved once and reused for every row.
         */
        public CartItemsAdapter(Context context) {
            li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            withText = Helper.getLanguageResource(getActivity(), R.string.shop_with, "shop.with").concat(": ");

            baseTextColor = ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text);
        }

        @Override
        public int getCount() {
            // Count and items are read from FE.shopManager on each call, so notifyDataSetChanged
            // is enough to show cart changes.
            return FE.shopManager.rowSize();
        }

        @Override
        public ShoppingCartRow getItem(int position) {
            return FE.shopManager.getShoppingCartRow(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids are not stable across row removals.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder viewHolder;
            View view = convertView;
            ImageView edit;

            // The layout is picked on every call but only used when a new row view has to be
            // inflated.
            if (FE.isTablet()) {
                itemLayout = R.layout.shop_cart_grid_item_tablet;
            } else {
                itemLayout = R.layout.shop_cart_grid_item;
            }

            if (view == null) {
                view = li.inflate(itemLayout, null, false);
                viewHolder = new Holder();
                viewHolder.edit = edit = (ImageView) view.findViewById(R.id.shop_cart_item_edit);
                viewHolder.amount = (TextView) view.findViewById(R.id.shop_cart_item_amount);
                viewHolder.price = (TextView) view.findViewById(R.id.shop_cart_item_price);
                viewHolder.title = (TextView) view.findViewById(R.id.shop_cart_item_title);
                viewHolder.mixtures = (TextView) view.findViewById(R.id.shop_cart_item_mixtures_list);
                viewHolder.subtotal = (TextView) view.findViewById(R.id.shop_cart_item_subtotal);
                viewHolder.separator = view.findViewById(R.id.shop_cart_item_separator);

                // Font colors
                viewHolder.amount.setTextColor(baseTextColor);
                viewHolder.price.setTextColor(baseTextColor);
                viewHolder.title.setTextColor(baseTextColor);
                viewHolder.mixtures.setTextColor(baseTextColor);
                viewHolder.subtotal.setTextColor(baseTextColor);

                view.setTag(viewHolder);
            } else {
                viewHolder = (Holder) view.getTag();
                edit = viewHolder.edit;
            }

            final ShoppingCartRow scr = getItem(position);
            if (scr != null) {
                final DataModel dm = FE.getDataModelFromCache(scr.getId());
                // Reuses the ShopHolder already on a recycled icon, otherwise creates one; its
                // fields are overwritten below for the current row.
                ShopHolder sh = (ShopHolder) (edit.getTag() == null ? null : edit.getTag());
                if (sh == null) {
                    sh = new ShopHolder();
                }
                sh.id = scr.getId();
                sh.position = position;

                edit.setOnClickListener(ShoppingCartFragment.this);

                // A row whose cached model is loaded and is a video or a coupon has nothing to
                // edit, so its icon becomes delete and onClick asks for confirmation. Any other
                // row, including one whose model is not yet loaded, gets the edit icon.
                if ((dm != null) && (dm.isLoaded()) &&
                        (dm.getModelType().equalsIgnoreCase(EnumAtomType.VIDEO.getType()) ||
                                (dm.getModelType().equalsIgnoreCase(EnumAtomType.COUPON.getType())))) {

                    sh.isDelete = true;
                    ThemeManager.setBackground(getResources(), edit, "shop_cart_item_delete", R.drawable.theme_shop_cart_item_delete);
                } else {
                    sh.isDelete = false;
                    ThemeManager.setBackground(getResources(), edit, "shop_cart_item_edit", R.drawable.theme_shop_cart_item_edit);
                }

                edit.setTag(sh);

                viewHolder.amount.setText(scr.getCountAsText());
                // A formatting exception is swallowed, leaving the field with whatever text it
                // already had.
                try {
                    viewHolder.price.setText(Helper.formatDouble(scr.getPrice()));
                } catch (Exception e) {
                }
                String productTitle = scr.getProductTitle();

                // Bundles list the titles of their contained products
                if (scr.getProductType() == EnumShopItemType.BUNDLE.type() && scr.getProductCount() > 0) {
                    productTitle += " (";
                    productTitle += StringHelper.joinStrings(scr.getProductsTitles(), ", ");
                    productTitle += ")";
                }

                viewHolder.title.setText(productTitle);
                L.i("Mixture count in adapter is: " + scr.getMixturesCount());

                // With mixtures "Ice" and "Lemon" the line reads the localized label, ": ", then
                // "Ice, Lemon". Without mixtures the line is cleared and collapsed so a recycled
                // view shows no stale text.
                if (scr.getMixturesCount() > 0) {
                    viewHolder.mixtures.setText(withText.concat(StringHelper.joinStrings(scr.getMixturesTitles(), ", ")));
                    viewHolder.mixtures.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mixtures.setText("");
                    viewHolder.mixtures.setVisibility(View.GONE);
                }
                try {
                    viewHolder.subtotal.setText(Helper.formatDouble(scr.getSubtotal()));
                } catch (Exception e) {
                }

                if (position == (getCount() - 1)) {
                    viewHolder.separator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.separator.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * Holds a JSON object set by callers; this class only stores and returns it.
     */
    public JSONObject getReviewInfo() {
        return reviewInfo;
    }

    public void setReviewInfo(JSONObject reviewInfo) {
        this.reviewInfo = reviewInfo;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        L.i(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        if (FE.shopManager.rowSize() == 0) {
            shopEmpty.setVisibility(View.VISIBLE);
            cartItems.setVisibility(View.GONE);
        } else {
            cartItemsAdapter = new CartItemsAdapter(getActivity());
            cartItems.setAdapter(cartItemsAdapter);

            shopEmpty.setVisibility(View.GONE);
            // Cleared before refilling so that entry i lines up with loader id i.
            loaderRowIds.clear();
            for (int i = 0; i < FE.shopManager.rowSize(); i++) {
                loaderRowIds.add(FE.shopManager.getShoppingCartRow(i).getId());
                Bundle args = new Bundle();
                // The row id is passed under this key and read back in onCreateLoader.
                args.putString("de.briredex.ife.keys.extra.navigation.id", FE.shopManager.getShoppingCartRow(i).getId());
                // LoaderManager.initLoader reuses an existing loader with the same id instead of
                // creating a new one, for example when the activity is recreated.
                getLoaderManager().initLoader(i, args, callback);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.shop_cart_fragment, container, false);

        payButton = (Button) view.findViewById(R.id.shop_button_pay);
        totalLabel = (TextView) view.findViewById(R.id.shop_label_total);
        totalValue = (TextView) view.findViewById(R.id.shop_label_total_value);
        cartItems = (GridView) view.findViewById(R.id.shop_grid_cart_items);
        shopEmpty = (TextView) view.findViewById(R.id.shop_cart_empty);
        shopTaxes = (TextView) view.findViewById(R.id.shop_taxes);
        cartIcon = (ImageView) view.findViewById(R.id.shop_cart_icon);
        cartTitle = (TextView) view.findViewById(R.id.shop_cart_title);

        // Only the tablet layout has column header titles; on phones these fields stay null, and
        // every later use is guarded by the same FE.isTablet check.
        if (FE.isTablet()) {
            quantityTitle = (TextView) view.findViewById(R.id.shop_cart_item_amount_title);
            priceTitle = (TextView) view.findViewById(R.id.shop_cart_item_price_title);
            summaryTitle = (TextView) view.findViewById(R.id.shop_cart_item_subtotal_title);
            quantityTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_cart_quantity_title, "shop.cart.quantity.title"));
            priceTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_cart_price_title, "shop.cart.price.title"));
            summaryTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_cart_subtotal_title, "shop.cart.subtotal.title"));
        }

        // Removes the fading edges
        cartItems.setVerticalFadingEdgeEnabled(false);

        totalLabel.setText(Helper.getLanguageResource(getActivity(), R.string.shop_total_lable, "shop.total.lable"));

        // Icon, title and taxes text depend on whether the cart holds post-flight products
        if (FE.shopManager.hasPostFlightProducts()) {
            ThemeManager.setImageViewDrawable(getResources(), cartIcon, "postflight_default", R.drawable.theme_postflight_default);
            cartTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shopping_cart_title_postflight, "shopping.cart.title.postflight"));
            shopTaxes.setText(Helper.getLanguageResource(getActivity(), R.string.shopping_cart_taxes, "shopping.cart.taxes"));
        } else {
            ThemeManager.setImageViewDrawable(getResources(), cartIcon, "onboard_default", R.drawable.theme_onboard_default);
            cartTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shopping_cart_title_onboard, "shopping.cart.title.onboard"));
            shopTaxes.setText(Helper.getLanguageResource(getActivity(), R.string.shopping_cart_taxes_inflight, "shopping.cart.taxes.inflight"));
        }

        shopEmpty.setText(Helper.getLanguageResource(getActivity(), R.string.shop_empty, "shop.empty"));

        // A formatting failure is swallowed, leaving the total text from the layout.
        try {
            totalValue.setText(Helper.formatDouble(FE.shopManager.getCartTotal()));
        } catch (Exception e) {
        }

        ThemeManager.setBackground(getResources(), payButton, "button.9", R.drawable.theme_button);
        payButton.setTextColor(ThemeManager.getColor(getResources(), "color.base.light.text", R.color.color_base_light_text));

        int baseTextColor = ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text);

        cartTitle.setTextColor(baseTextColor);
        shopTaxes.setTextColor(baseTextColor);
        totalLabel.setTextColor(baseTextColor);
        totalValue.setTextColor(baseTextColor);
        shopEmpty.setTextColor(baseTextColor);

        if (FE.isTablet()) {
            quantityTitle.setTextColor(baseTextColor);
            priceTitle.setTextColor(baseTextColor);
            summaryTitle.setTextColor(baseTextColor);
        }

        return view;
    }

    @Override
    public void onPause() {
        // The pay listener is removed while paused; onResume sets it again.
        L.i(TAG, "onPause");

        super.onPause();
        clearListeners();
    }

    @Override
    public void onResume() {
        // Order matters: initListeners sets the pay listener, and update refreshes texts and may
        // leave the screen. handleShopState then overrides the pay button's listener and enabled
        // state using FE.Shop_ON. The order status is reset to INIT only when no popup fragment is
        // shown.
        L.i(TAG, "onResume");
        super.onResume();
        initListeners();
        update();
        handleShopState(FE.Shop_ON);
        if (((ShopActivity) getActivity()).getPopupFragment() == null) {
            FE.shopManager.setOrderStatus(EnumShopOrderStatus.INIT);
        }
    }

    // ##########-------##########
    //            Listeners
    // ##########-------##########
    private void initListeners() {
        payButton.setOnClickListener(this);
    }

    private void clearListeners() {
        payButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        // Pay uses an existing open tab if there is one. The open/close tab button asks for
        // confirmation before closing an open tab, and otherwise checks out as a new open tab. A
        // row icon either asks before deleting or opens the editor at that row's position.
        if (view.getId() == R.id.shop_button_pay) {
            if (FE.openTabManager.hasOpenTab()) {
                checkShoppingCart(true);
            } else {
                checkShoppingCart(false);
            }
        } else if (view.getId() == R.id.shop_button_open_close_tab) {
            if (FE.openTabManager.hasOpenTab()) {
                ((AbstractBase) getActivity()).showConfirmCancelDialog(Helper.getLanguageResource(getActivity(),
                        R.string.shop_confirm_close_tab,
                        "shop.confirm.close.tab"));
            } else {
                checkShoppingCart(true);
            }
        } else if (view.getId() == R.id.shop_cart_item_edit) {
            ShopHolder holder = (ShopHolder) view.getTag();
            if (holder != null) {
                if (holder.isDelete) {
                    ((AbstractBase) getActivity()).showAreYouSureDialog(holder.position);
                } else {
                    ((ShopActivity) getActivity()).startEditProduct(holder.position);
                }

            }
        }
    }

    /**
     * Proceeds only when the cart is non-empty and its total is at most the payment limit. With a
     * limit of 100, a total of 100 proceeds and 100.01 shows the limit dialog. An empty cart also
     * shows that dialog.
     */
    private void checkShoppingCart(boolean isOpenTab) {
        if (FE.shopManager.size() > 0 && FE.shopManager.getCartTotal() <= Scm.getPaymentLimit()) {
            makeGetAmountRequest(isOpenTab);
        } else {
            ((AbstractBase) getActivity()).showShopLimitReachedDialog();
        }
    }

    /**
     * Returns the first id, in array order, that passes isValidProduct, or null for an empty array
     * or when none pass. The ids are copied into an ArrayList because the list from Arrays.asList
     * is fixed-size and remove(0) on it would throw.
     */
    private static String findFirstValidProduct(String[] ids) {
        List<String> idList = new ArrayList<String>(Arrays.asList(ids));

        while (idList.size() != 0) {
            String id = idList.remove(0);

            if (isValidProduct(id)) {
                return id;
            }
        }

        return null;
    }

    /**
     * Plain substring test on path segments: an id containing "/Coupon/", "/Video/" or
     * "/PostFlightProduct/" counts as not needing the amount check.
     */
    private static boolean isValidProduct(String id) {
        L.i(id + " this is the product id");

        if (id.contains("/Coupon/") ||
                id.contains("/Video/") ||
                id.contains("/PostFlightProduct/")) {
            L.w(TAG, "id[" + id + "] skipped");
            return false;
        }
        return true;
    }

    /**
     * Cancels earlier requests tagged with TAG, then sends all ids, including skipped kinds, in
     * one GetAmountRequest when at least one id needs checking. When all ids are skipped kinds,
     * payment starts directly; when there are no ids, nothing happens.
     */
    private void makeGetAmountRequest(final boolean isOpenTab) {
        FE.getApplicationQueue().cancelAll(TAG);
        String productId = findFirstValidProduct(FE.shopManager.getAllProductIdsWithBundleIds());

        if (productId != null) {
            GetAmountRequest request =
                    (GetAmountRequest) FE.getApplicationQueue().add(
                            new GetAmountRequest(
                                    FE.shopManager.getAllProductIdsWithBundleIds(),
                                    false,
                                    new Response.Listener<String>() {

                                        @Override
                                        public void onResponse(String response) {
                                            onGetAmountResponse(response, isOpenTab);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    }
                            ));

            // The tag lets the next call's cancelAll(TAG) drop this request if it is still
            // pending.
            request.setTag(TAG);
        } else if (FE.shopManager.getAllProductIdsWithBundleIds().length != 0) {
            ((ShopActivity) getActivity()).startPayment(isOpenTab);
        }
    }

    /**
     * The fragment may be detached by the time the response arrives, so getActivity is checked
     * first. A body of exactly "OK" starts payment. Any other body is appended to the localized
     * error prefix and shown in a dialog posted to the handler, which checks attachment again when
     * it runs.
     */
    private void onGetAmountResponse(final String response, final boolean isOpenTab) {
        if (getActivity() == null) {
            return;
        }
        if ("OK".equals(response)) {
            ((ShopActivity) getActivity()).startPayment(isOpenTab);
        } else {
            AbstractBase.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    String message = Helper.getLanguageResource(getActivity(), R.string.shop_order_error, "shop.order.error") + response;

                    ((AbstractBase) getActivity()).showShopTextMessageDialogFragment(message);
                }
            });
        }
    }

    public void handleShopState(boolean isShopOn) {
        // Paying needs both the shop switched on and a non-empty cart; otherwise the button loses
        // its listener, is disabled and drawn at half opacity.
        boolean canPay = isShopOn && FE.shopManager.size() > 0;

        payButton.setOnClickListener(canPay ? this : null);
        payButton.setEnabled(canPay);
        payButton.setAlpha(canPay ? 1f : 0.5f);
    }

    /**
     * One ContentItemLoader per cart row; its result string is used as the key into the data model
     * cache.
     */
    private LoaderManager.LoaderCallbacks<String> callback = new LoaderManager.LoaderCallbacks<String>() {

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // Uses the application context so the loader does not hold on to the activity.
            return new ContentItemLoader(getActivity().getApplicationContext(), args.getString("de.briredex.ife.keys.extra.navigation.id"));
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String s) {
            // The cast holds because onCreateLoader is the only source of loaders passed here.
            int code = ((BaseLoader) loader).code;

            // Drops the row when the load did not return 200 or the cached model is not loaded.
            // The loader id is the row index from onActivityCreated; it maps to the row's id,
            // whose current index is looked up before removal.
            if ((code != 200) || !FE.getDataModelFromCache(s).isLoaded()) {
                String rowId = loaderRowIds.get(loader.getId());
                for (int i = 0; i < FE.shopManager.rowSize(); i++) {
                    if (rowId.equals(FE.shopManager.getShoppingCartRow(i).getId())) {
                        FE.shopManager.removeShoppingCartRowByIndexWithoutQuantity(i);
                        break;
                    }
                }
            }

            // if shoppingmanager has no carts reset the shopping cart
            if (FE.shopManager.size() == 0) {
                L.i("Shoppingmanager cart size: " + FE.shopManager.size());
                FE.shopManager.reset();
            } else {
                // The adapter is always created in onActivityCreated before any loader starts, so
                // it is set here.
                cartItemsAdapter.notifyDataSetChanged();

            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }
    };

    /**
     * Leaves the screen when there are no rows and no open tab. With an open tab and an empty
     * cart, the screen stays and shows the empty message with a disabled pay button. Otherwise it
     * shows the list, refreshes the options menu and updates the total.
     */
    public void update() {
        L.i("updates ShoppingCart");

        if (((FE.shopManager.rowSize() == 0) && !FE.openTabManager.hasOpenTab())) {
            // Returns right away so none of the views below are touched once the screen is being
            // left.
            getActivity().onBackPressed();
            return;
        }

        payButton.setText(Helper.getLanguageResource(getActivity(), R.string.shop_buy, "shop.buy"));

        if (FE.shopManager.size() == 0) {
            shopEmpty.setVisibility(View.VISIBLE);
            shopEmpty.setText(Helper.getLanguageResource(getActivity(), R.string.shop_empty, "shop.empty"));
            cartItems.setVisibility(View.GONE);
            payButton.setAlpha(0.5f);
            payButton.setEnabled(false);

        } else {
            payButton.setAlpha(1f);
            payButton.setEnabled(true);

            shopEmpty.setVisibility(View.GONE);
            cartItems.setVisibility(View.VISIBLE);
            cartItemsAdapter.notifyDataSetChanged();
        }

        getActivity().invalidateOptionsMenu();

        // A formatting failure is swallowed, leaving the previous total on screen.
        try {
            totalValue.setText(Helper.formatDouble(FE.shopManager.getCartTotal()));
        } catch (Exception e) {
        }
    }

}
