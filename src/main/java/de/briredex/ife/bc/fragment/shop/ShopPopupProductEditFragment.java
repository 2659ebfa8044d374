/*
 * Edits one shopping cart row inside the shop popup. It shows the product's image, price,
 * availability, bundle contents or shipping note, lets the user set a quantity from 1 to 99 and
 * toggle mixtures in a grid. The row is looked up by the index stored under KEY_INDEX, and the
 * quantity travels through KEY_AMOUNT across pause and view recreation. Product content arrives
 * from a loader and is written by applyContent. tryToApplyChanges validates the quantity and
 * builds the cart totals the change would produce; most item types are checked by a
 * GetAmountRequest and committed only on an "OK" reply, while video, coupon and postflight items
 * are committed at once.
 */
package de.briredex.ife.bc.fragment.shop;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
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
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.adapter.AbstractAdapter;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.enums.EnumShopItemType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.loaders.content.ProductContentLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.BundleProductModel;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.ShoppingCartRow;
import de.briredex.ife.bc.model.content.ProductContentModel;
import de.briredex.ife.bc.network.GetAmountRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for the plus/minus buttons, the mixture grid and the quantity
 * text; the grid and text listeners are attached in onResume and detached in onPause, so edits
 * made while paused trigger no button updates.
 */
public class ShopPopupProductEditFragment extends ShopPopupBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

	/**
	 * Also used as the Volley request tag, which lets makeGetAmountRequest cancel a still pending
	 * amount check before sending a new one.
	 */
	protected static final String TAG = "ShopPopupProductEditFragment";

	private TextView quantityTitle;
	private TextView priceTitle;
	private TextView priceValue;
	private TextView contentsTitle;
	private TextView contentsValue;
	private TextView availabilityTitle;
	private TextView availabilityValue;
	private TextView productDescription;
	private TextView postflightShipping, mixtureTitle;
	private NetworkImageView productImage;
	private EditText quantityInput;

	private ScrollView scrollableArea;

	private LinearLayout mixtureRoot;
	private Button plus;
	private Button minus;

	/**
	 * Layout inflated once per mixture cell by the adapter and then recycled.
	 */
	private static final int LAYOUT = R.layout.shop_product_page_mixture_item;
	private GridView mixtureCollectionView;

	private ProductEditPageMixtureAdapter adapter;

	/**
	 * Stays null until the loader delivers; because the field outlives the view, a recreated view
	 * gets refilled from it in onActivityCreated without reloading.
	 */
	private ProductContentModel productModel;

	/**
	 * Ids of the chosen child data models, seeded in onCreate from the row and written back to the
	 * row only when a change is committed, so cancelling the popup leaves the row's mixtures
	 * unchanged.
	 */
	private List<String> selectedMixtures = new ArrayList<String>();

	/**
	 * Themed text colour read in onCreateView and applied to every label and to each mixture cell
	 * label.
	 */
	private int color;
	/**
	 * Stays null until onActivityCreated, which is why onDestroyView checks it before hiding the
	 * keyboard.
	 */
	private InputMethodManager imm;

	/**
	 * The fragment must already carry an arguments bundle, since the index is written straight
	 * into it.
	 */
	public void setIndex(int index) {
		getArguments().putInt(KEY_INDEX, index);
	}

	/**
	 * Loads product content only when none is held yet, then sets the popup title and icon on
	 * ShopActivity, scrolls to the top and obtains the input method manager.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (productModel == null) {
			Bundle b = new Bundle();
			b.putString("id", getDataModel().getId());
			if (getDataModel() != null) {
				final EnumAtomType product = EnumAtomType.getByType(getDataModel().getDataModelType().getType());
				if (product != null) {
					// Only product, postflight product and bundle atoms have content to load; for
					// other types productModel stays null and applyContent is never called.
					if (product == EnumAtomType.PRODUCT || product == EnumAtomType.POSTFLIGHTPRODUCT || product == EnumAtomType.BUNDLE) {
						// restartLoader discards any loader already running under id 13, so each
						// new view starts a fresh load for the current row.
						getLoaderManager().restartLoader(13, b, new LoaderManager.LoaderCallbacks<ProductContentModel>() {
							@Override
							public Loader<ProductContentModel> onCreateLoader(int id, Bundle args) {
								return new ProductContentLoader(getActivity(), args.getString("id"), product);
							}

							@Override
							public void onLoadFinished(Loader<ProductContentModel> loader, ProductContentModel data) {
								productModel = data;
								applyContent();
							}

							@Override
							public void onLoaderReset(Loader<ProductContentModel> loader) {
								// do nothing
							}
						});
					}
				}
			}

		} else {
			// The model survived from an earlier view, so the new views are filled directly.
			L.i("ProductModel != null - " + productModel.Price);
			applyContent();
		}

		// A missing cart row makes the lookup throw IndexOutOfBoundsException; it is swallowed so
		// the title and icon are simply left unset and the rest of the setup still runs.
		try {
			String title = getShoppingCartRow().getProductTitle();
			// On phones, a bundle row that has products gets their titles added to the popup
			// title.
			if (!FE.isTablet() && getShoppingCartRow().getProductType() == EnumShopItemType.BUNDLE.type() && getShoppingCartRow().getProductCount() > 0) {
				// For example, a bundle titled "Box" holding "Tea" and "Nuts" shows as "Box (Tea,
				// Nuts)".
				title += " (" + StringHelper.joinStrings(getShoppingCartRow().getProductsTitles(), ", ") + ")";
			}

			// The popup icon reflects whether the item is delivered after the flight or on board.
			if (EnumShopItemType.POSTFLIGHTPRODUCT.isSameType(getShoppingCartRow().getProductType())) {
				ThemeManager.setImageViewDrawable(getResources(), ((ShopActivity) getActivity()).popupProductIcon, "postflight",
						R.drawable.theme_postflight);
			} else {
				ThemeManager.setImageViewDrawable(getResources(), ((ShopActivity) getActivity()).popupProductIcon, "onboard",
						R.drawable.theme_onboard);
			}

			((ShopActivity) getActivity()).popupTitle.setText(title);
		} catch (IndexOutOfBoundsException e) {
			// empty
		}

		// Opens the popup at the top even when a reused view had been scrolled.
		scrollableArea.fullScroll(ScrollView.FOCUS_UP);

		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		((ShopActivity) getActivity()).showStep(-1);
	}

	/**
	 * Requires productModel and the view to exist. Only plain products reveal the availability
	 * frame; if the formatted price comes out empty, the price title is hidden too so no bare
	 * label remains.
	 */
	private void applyContent() {
		if (EnumShopItemType.PRODUCT.isSameType(getShoppingCartRow().getProductType())) {
			L.i(TAG, "It's a product and availability rule says: " + productModel.AvailabilityText);
			availabilityTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_availability_title, "shop.availability.title"));
			availabilityValue.setText(productModel.AvailabilityText);
			getView().findViewById(R.id.availability_frame).setVisibility(View.VISIBLE);
		}
		priceValue.setText(Helper.formatDouble(productModel.Price));
		if (TextUtils.isEmpty(priceValue.getText())) {
			priceTitle.setVisibility(View.GONE);
		}
		productDescription.setText(productModel.Description);
	}

	/**
	 * Gives the grid an explicit height of rows times row height. Rows are the child count divided
	 * by the column count, rounded up in float: with 5 mixtures and 2 columns that is ceil(2.5) =
	 * 3 rows, times 45 dp on a phone (75 dp on a tablet), so 135 dp converted to pixels.
	 */
	protected void recalculateMixtureHeight() {
		if (getDataModel() != null && getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0 && mixtureCollectionView != null) {
			ViewGroup.LayoutParams params = mixtureCollectionView.getLayoutParams();
			params.height = (int) Math.ceil(((float) getDataModel().getChildrenList().size() / getResources().getInteger(R.integer.product_mixture_col_count))) * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FE.isTablet() ? 75 : 45,
					getResources().getDisplayMetrics());
			mixtureCollectionView.setLayoutParams(params);
		}
	}

	/**
	 * Looked up afresh on every call rather than cached, so it always reflects the current cart
	 * list at that index; onActivityCreated and onPause catch the IndexOutOfBoundsException this
	 * lookup can throw.
	 */
	protected ShoppingCartRow getShoppingCartRow() {
		return FE.shopManager.getShoppingCartRow(getArguments().getInt(KEY_INDEX));
	}

	/**
	 * Forces the window's soft input mode back to always hidden and hides any open keyboard using
	 * this view's window token.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// reset soft keyboard appearing behavior
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// hide keyboard manually
		if (imm != null) {
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}

	/**
	 * Builds on the base popup view: binds the widgets, applies theme drawables and colours, sets
	 * up the mixture grid and product image, reveals the frame for the item type and prepares the
	 * filtered quantity field.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		plus = (Button) v.findViewById(R.id.quantity_button_plus);
		minus = (Button) v.findViewById(R.id.quantity_button_minus);
		plus.setOnClickListener(this);
		minus.setOnClickListener(this);

		color = ThemeManager.getColor(getResources(), "shop.payment.text.color", R.color.color_shop_payment_text);
		// Each button gets a state drawable so it switches between the normal and pressed theme
		// images.
		UIUtils.setBackground(plus, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_plus, "plus", R.drawable.theme_plus_pressed, "plus_pressed"));
		UIUtils.setBackground(minus, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_minus, "minus", R.drawable.theme_minus_pressed, "minus_pressed"));

		scrollableArea = (ScrollView) v.findViewById(R.id.product_scrollable_area);
		productImage = (NetworkImageView) v.findViewById(R.id.product_image);
		priceValue = (TextView) v.findViewById(R.id.price_value);
		mixtureRoot = (LinearLayout) v.findViewById(R.id.mixture_root);
		mixtureTitle = (TextView) v.findViewById(R.id.mixture_title);
		mixtureCollectionView = (GridView) v.findViewById(R.id.mixture_collection_list);
		priceTitle = (TextView) v.findViewById(R.id.price_title);
		contentsTitle = (TextView) v.findViewById(R.id.contents_title);
		contentsValue = (TextView) v.findViewById(R.id.contents_value);
		availabilityTitle = (TextView) v.findViewById(R.id.availability_title);
		availabilityValue = (TextView) v.findViewById(R.id.availability_value);
		productDescription = (TextView) v.findViewById(R.id.description_value);
		postflightShipping = (TextView) v.findViewById(R.id.shipping_info_text);

		// Sizes the grid from the child count; the call inside the branch below repeats this after
		// the adapter is attached.
		recalculateMixtureHeight();

		if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0) {
			L.i(TAG, "Product has " + getDataModel().getChildrenList().size() + " mixtures");
			// The adapter is a field, so a recreated view reuses it instead of building a new one.
			if (adapter == null) {
				adapter = new ProductEditPageMixtureAdapter(getActivity());
			}
			mixtureCollectionView.setAdapter(adapter);
			mixtureRoot.setVisibility(View.VISIBLE);
			recalculateMixtureHeight();
			adapter.notifyDataSetChanged();
		} else {
			mixtureRoot.setVisibility(View.GONE);
		}
		// Registers the theme's default bitmap under a key; the same key appears in the
		// placeholder URL used when the product has no cover link.
		ImageManager
				.getInstance()
				.putDefaultImageForKey(FE.isTablet() ? "default_tablet_subnavigation_matrix" : "default_phone_details",
						ThemeManager.getBitmap(FE.isTablet() ? "default_tablet_subnavigation_matrix" : "default_phone_details"));
		// The enclosure title is built from the atom type plus a cover size, so bundles look for
		// bundle covers and everything else looks for product covers.
		String prefix = EnumAtomType.PRODUCT.getType();
		if (EnumAtomType.BUNDLE.equalToIgnoreCase(getDataModel().getModelType())) {
			prefix = EnumAtomType.BUNDLE.getType();
		}

		String productHref = null;
		// Any failure in the link lookup leaves productHref null, which falls through to the
		// placeholder URL below.
		try {
			productHref = getDataModel().getHrefByRelAndTitle("enclosure", prefix + (FE.isTablet() ? "Cover175x175" : "Cover266x266"));
		} catch (Exception e) {
			// empty
		}

		// Set before the URL so a failed download shows the theme default instead of an empty
		// view.
		productImage.setErrorImageResId(FE.isTablet() ? R.drawable.theme_default_tablet_subnavigation_matrix : R.drawable.theme_default_phone_details);

		if (!TextUtils.isEmpty(productHref)) {
			productImage.setImageUrl(UrlManager.I.getImageUrl(productHref), ImageManager.getInstance().getImageLoader());
		} else {
			productImage.setImageUrl("http://" + (FE.isTablet() ? "default_tablet_subnavigation_matrix" : "default_phone_details"), ImageManager.getInstance().getImageLoader());
		}
		L.i("Get image url: " + "http://" + (FE.isTablet() ? "default_tablet_subnavigation_matrix" : "default_phone_details"));

		mixtureTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_mixture_title, "shop.mixture.title"));
		priceTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_price_title, "shop.price.title"));

		if (EnumShopItemType.BUNDLE.isSameType(getShoppingCartRow().getProductType())) {
			contentsTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_contents_title, "shop.contents.title"));
			contentsValue.setText(StringHelper.joinStrings(getShoppingCartRow().getProductsTitles(), ", "));
			v.findViewById(R.id.contents_frame).setVisibility(View.VISIBLE);

		} else if (EnumShopItemType.POSTFLIGHTPRODUCT.isSameType(getShoppingCartRow().getProductType())) {
			postflightShipping.setText(Helper.getLanguageResource(getActivity(), R.string.shop_postflight_shipping, "shop.postflight.shipping"));
			v.findViewById(R.id.shipping_frame).setVisibility(View.VISIBLE);
		}

		// KEY_AMOUNT is set from the row in onCreate and refreshed in onPause, so a recreated view
		// shows the last typed amount; minus is enabled only above 1 and plus only below 99.
		int amount = getArguments().getInt(KEY_AMOUNT);
		minus.setEnabled(amount > 1);
		plus.setEnabled(amount < 99);
		quantityInput = (EditText) v.findViewById(R.id.quantity_value);
		quantityInput.setText(Integer.toString(amount));
		// set custom filter for entered text, allows to set only digits and has max length
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Rejects the whole inserted chunk if any character is not a digit, so pasting
				// "1a" inserts nothing; returning null accepts the text as typed.
				for (int i = start; i < end; i++) {
					if (!Character.isDigit(source.charAt(i))) {
						return "";
					}
				}
				return null;
			}
		};
		// The length filter caps input at two digits, which together with the digit filter limits
		// typed values to 0–99.
		quantityInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2), filter });
		setupInputField(quantityInput);

		quantityTitle = (TextView) v.findViewById(R.id.quantitiy_title);
		quantityTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_quantity_title, "shop.quantity.title"));

		priceValue.setTextColor(color);
		mixtureTitle.setTextColor(color);
		priceTitle.setTextColor(color);
		quantityTitle.setTextColor(color);
		contentsTitle.setTextColor(color);
		contentsValue.setTextColor(color);
		availabilityTitle.setTextColor(color);
		availabilityValue.setTextColor(color);
		productDescription.setTextColor(color);
		postflightShipping.setTextColor(color);

		return v;
	}

	/**
	 * Resolves the row's id through the data model cache on every call; the result follows the row
	 * at the current index.
	 */
	private DataModel getDataModel() {
		return FE.getDataModelFromCache(getShoppingCartRow().getId());
	}

	/**
	 * Reads the typed amount, falling back to the row's stored count when the field is empty or
	 * unparsable, then steps it within 1–99. For example, an empty field with a row count of 3
	 * becomes "2" on minus; any value of 1 or less becomes "1", and any value of 99 or more
	 * becomes "99" on plus.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.quantity_button_minus) {
			int readVal = getShoppingCartRow().getCount();
			try {
				readVal = Integer.parseInt(quantityInput.getText().toString());
			} catch (NumberFormatException e) {

			}
			if (readVal > 1) {
				quantityInput.setText(Integer.toString(readVal - 1));
			} else if (readVal <= 1) {
				quantityInput.setText("1");
			}
		} else if (v.getId() == R.id.quantity_button_plus) {
			int readVal = getShoppingCartRow().getCount();
			try {
				readVal = Integer.parseInt(quantityInput.getText().toString());
			} catch (NumberFormatException e) {

			}
			if (readVal < 99) {
				quantityInput.setText(Integer.toString(readVal + 1));
			} else if (readVal >= 99) {
				quantityInput.setText("99");
			}
		}
	}

	/**
	 * While the text listener is attached, every change, including those made by onClick,
	 * refreshes the button states.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		updatePlusMinusButtons();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// empty
	}

	/**
	 * Compares the field text literally with "1" and "99" to disable minus at the lower bound and
	 * plus at the upper bound.
	 */
	private void updatePlusMinusButtons() {
		if ("1".equals(quantityInput.getText().toString())) {
			minus.setEnabled(false);
		} else {
			minus.setEnabled(true);
		}

		if ("99".equals(quantityInput.getText().toString())) {
			plus.setEnabled(false);
		} else {
			plus.setEnabled(true);
		}
	}

	/**
	 * Detaches listeners and saves the typed amount into KEY_AMOUNT. If the row no longer exists
	 * it returns without saving; unparsable text saves the row's stored count instead.
	 */
	@Override
	public void onPause() {
		super.onPause();
		clearListeners();
		int quantityNumb;
		try {
			quantityNumb = getShoppingCartRow().getCount();
		} catch (IndexOutOfBoundsException e) {
			return;
		}
		try {
			quantityNumb = Integer.parseInt(quantityInput.getText().toString());
		} catch (NumberFormatException e) {

		}

		getArguments().putInt(KEY_AMOUNT, quantityNumb);
	}

	/**
	 * Reattaches the listeners removed in onPause and rebinds the mixture grid exactly as
	 * onCreateView does, since the cached children may have changed meanwhile.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initListeners();

		recalculateMixtureHeight();
		if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0) {
			L.i(TAG, "Product has " + getDataModel().getChildrenList().size() + " mixtures");
			if (adapter == null) {
				adapter = new ProductEditPageMixtureAdapter(getActivity());
			}
			mixtureCollectionView.setAdapter(adapter);
			mixtureRoot.setVisibility(View.VISIBLE);
			recalculateMixtureHeight();
			adapter.notifyDataSetChanged();
		} else {
			mixtureRoot.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id comes from the Holder that the adapter stored as the cell's tag, so it names the
		// mixture drawn in that cell.
		String child = ((Holder) view.getTag()).id;
		L.i(TAG, "onItemClick. Child id is: " + child);
		if (isMixtureSelected(child)) {
			unselectMixture(child);
		} else {
			selectMixture(child);
		}

		// Redraws the cells so the checkbox images match the new selection.
		adapter.notifyDataSetChanged();
	}

	protected boolean isMixtureSelected(String childId) {
		boolean returnVal = selectedMixtures.contains(childId);
		L.i(TAG, "Mixture wth id " + childId + " is selected: " + returnVal);
		return returnVal;
	}

	/**
	 * Skips ids already present, so the list never holds duplicates.
	 */
	protected void selectMixture(String childId) {
		if (!isMixtureSelected(childId)) {
			L.i(TAG, "Selecting mixture with id: " + childId);
			selectedMixtures.add(childId);
		}

	}

	/**
	 * Removes the single occurrence that selectMixture can have added.
	 */
	protected void unselectMixture(String childId) {
		if (isMixtureSelected(childId)) {
			L.i(TAG, "Unelecting mixture with id: " + childId);
			selectedMixtures.remove(childId);
		}
	}

	/**
	 * Must pair with clearListeners; adding the text watcher twice would call afterTextChanged
	 * twice per edit.
	 */
	protected void initListeners() {
		L.i(TAG, "initListeners");

		mixtureCollectionView.setOnItemClickListener(this);
		quantityInput.addTextChangedListener(this);
	}

	protected void clearListeners() {
		L.i(TAG, "clearListeners");

		mixtureCollectionView.setOnItemClickListener(null);
		quantityInput.removeTextChangedListener(this);
	}

	/**
	 * Rejects unparsable amounts and those outside 1–99 with a dialog. Otherwise it builds, per
	 * affected id, the cart total after the change: current total minus this row's count plus the
	 * new value. For example, product P with 5 in the cart, 2 of them in this row, and a new value
	 * of 4 gives 5 − 2 + 4 = 7.
	 */
	public void tryToApplyChanges() {
		int readVal = getShoppingCartRow().getCount();
		try {
			readVal = Integer.parseInt(quantityInput.getText().toString());
		} catch (NumberFormatException e) {
			((AbstractBase) getActivity()).showShopTextMessageDialogFragment(Helper.getLanguageResource(getActivity(), R.string.shop_productedit_amount_invalid, "shop.productedit.amount.invalid"));
			return;
		}
		if (readVal < 1 || readVal > 99) {
			((AbstractBase) getActivity()).showShopTextMessageDialogFragment(Helper.getLanguageResource(getActivity(), R.string.shop_productedit_amount_invalid, "shop.productedit.amount.invalid"));
			return;
		}

		Map<String, Integer> checkedAmounts = new HashMap<String, Integer>();
        // if it's a bundle, then process all products
        if (getShoppingCartRow().getProductType() == EnumShopItemType.BUNDLE.type() && FE.getProductListByBundleId(getShoppingCartRow().getId()).size() > 0) {
            for (BundleProductModel product : FE.getProductListByBundleId(getDataModel().getId())) {
                checkedAmounts.put(
                        product.id,
                        FE.shopManager.getTotalProductCountInCart(product.id) - getShoppingCartRow().getCount() + readVal);
                L.i(TAG, "Product ID : " + product.id + "Gets amount" + FE.shopManager.getTotalProductCountInCart(product.id));
            }
        } else {
            checkedAmounts.put(
                    getShoppingCartRow().getId(),
                    FE.shopManager.getTotalProductCountInCart(getShoppingCartRow().getId()) - getShoppingCartRow().getCount() + readVal);
        }
        L.i(TAG, "Total amount in cart: " + FE.shopManager.getTotalProductCountInCart(getShoppingCartRow().getId()));
        L.i(TAG, "Amount in current row: " + getShoppingCartRow().getCount());
        L.i(TAG, "User entered val: " + readVal);
        L.i(TAG, "Putting " + Integer.toString(FE.shopManager.getTotalProductCountInCart(getShoppingCartRow().getId()) - getShoppingCartRow().getCount() + readVal)
                + " for id: " + getShoppingCartRow().getId());

		// Each selected mixture gets its cart total plus the new amount, less the row's old count
		// only if the row already had it. With 3 in the cart, row count 2 and new value 4: 3 + 4 −
		// 2 = 5 if the row held it, 3 + 4 = 7 if it is newly picked.
		if (selectedMixtures != null && selectedMixtures.size() > 0) {
			for (String mixId : selectedMixtures) {
				int val = FE.shopManager.getTotalProductCountInCart(mixId);
				val += readVal;
				if (getShoppingCartRow().isMixtureSelected(mixId)) {
					val -= getShoppingCartRow().getCount();
				}
				checkedAmounts.put(mixId, val);
			}

		}
		// Video, coupon and postflight items skip the server check and are committed at once;
		// everything else waits for the amount reply.
		if (getShoppingCartRow().getProductType() != EnumShopItemType.VIDEO.type() && getShoppingCartRow().getProductType() != EnumShopItemType.COUPON.type()
				&& getShoppingCartRow().getProductType() != EnumShopItemType.POSTFLIGHTPRODUCT.type()) {
			makeGetAmountRequest(checkedAmounts, readVal);
		} else {
            // if it's a bundle, then process all products
            if (getShoppingCartRow().getId().contains("/Bundle/") && FE.getProductListByBundleId(getShoppingCartRow().getId()).size() > 0) {
                for (BundleProductModel pb : FE.getProductListByBundleId(getShoppingCartRow().getId())) {
                    FE.shopManager.decreaseProductCountInCart(pb.id, getShoppingCartRow().getCount());
                    FE.shopManager.increaseProductCountInCart(pb.id, readVal);
                }
            }
			// The count and mixtures are written only here or after an "OK" reply, so rejected
			// changes leave the row as it was.
			getShoppingCartRow().setCount(readVal);
			getShoppingCartRow().updateMixturesList(selectedMixtures);
			L.i(TAG, "Product: " + Integer.toString(readVal));
			((ShopActivity) getActivity()).removePopupFragmentAndUpdateShopCartFragment();
		}
	}

	/**
	 * Cancels any earlier request with the same tag before queueing a new one. Errors are ignored,
	 * so a failed request leaves the popup open and the row unchanged.
	 */
	private void makeGetAmountRequest(Map<String, Integer> checkedAmounts, final int readVal) {
		FE.getApplicationQueue().cancelAll(TAG);
		GetAmountRequest orderRequest = new GetAmountRequest(checkedAmounts, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				onGetAmountResponse(response, readVal);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// empty
			}
		});
		FE.getApplicationQueue().add(orderRequest);
		orderRequest.setTag(TAG);
	}

	/**
	 * The reply can arrive after the fragment has left its activity, so it returns early when
	 * detached. Only the exact text "OK" commits; any other reply is appended to the localized
	 * error text and shown through the shared handler.
	 */
	private void onGetAmountResponse(final String response, int readVal) {
		if (getActivity() == null) {
			return;
		}
		if ("OK".equals(response)) {

            // Same per-product bundle adjustment as the direct commit path.
            if (getShoppingCartRow().getId().contains("/Bundle/") && FE.getProductListByBundleId(getShoppingCartRow().getId()).size() > 0) {
                for (BundleProductModel pb : FE.getProductListByBundleId(getShoppingCartRow().getId())) {
                    FE.shopManager.decreaseProductCountInCart(pb.id, getShoppingCartRow().getCount());
                    FE.shopManager.increaseProductCountInCart(pb.id, readVal);
                }
            }
			getShoppingCartRow().setCount(readVal);
			getShoppingCartRow().updateMixturesList(selectedMixtures);

			L.i(TAG, "Product: " + Integer.toString(readVal));
			((ShopActivity) getActivity()).removePopupFragmentAndUpdateShopCartFragment();
		} else {
			AbstractBase.handler.post(new Runnable() {
				@Override
				public void run() {
					String textMessage = Helper.getLanguageResource(getActivity(), R.string.shop_order_error, "shop.order.error") + response;
					((AbstractBase) getActivity()).showShopTextMessageDialogFragment(textMessage);
				}
			});
		}
	}

	public void removeShoppingCartRow() {
		// Passes the row's current count along with its index, then closes the popup and refreshes
		// the cart view.
		FE.shopManager.removeShoppingCartRowByIndex(getArguments().getInt(KEY_INDEX), getShoppingCartRow().getCount());
		((ShopActivity) getActivity()).removePopupFragmentAndUpdateShopCartFragment();
	}

	/**
	 * Runs before onCreateView, so KEY_AMOUNT already holds the row's count when the quantity
	 * field is filled; the row at KEY_INDEX must exist here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedMixtures.addAll(getShoppingCartRow().getMixtures());
		getArguments().putInt(KEY_AMOUNT, getShoppingCartRow().getCount());
	}

	/**
	 * Supplies one cell per child id of the row's cached data model; items are those id strings,
	 * re-read from the cache on every call.
	 */
	private class ProductEditPageMixtureAdapter extends AbstractAdapter {

		private final Drawable checkbox_check;
		private final Drawable checkbox_uncheck;

		public ProductEditPageMixtureAdapter(Context ctx) {
			super(ctx, null);
			checkbox_check = ThemeManager.getDrawable(ShopPopupProductEditFragment.this.getResources(), "checkbox", R.drawable.theme_checkbox);
			checkbox_uncheck = ThemeManager.getDrawable(ShopPopupProductEditFragment.this.getResources(), "checkbox_check", R.drawable.theme_checkbox_check);
		}

		@TargetApi(16)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;

			// A holder is built once per inflated cell and kept as its tag, so recycled cells skip
			// the lookups and onItemClick can read the cell's id.
			if (convertView == null) {
				convertView = li.inflate(LAYOUT, null, false);
				holder = new Holder();
				holder.label = (TextView) convertView.findViewById(R.id.cb_mixture_include_label);
				holder.label.setTextColor(color);
				holder.check_checkbox = (ImageView) convertView.findViewById(R.id.shop_mixture_check_checkbox);
				UIUtils.setBackground(holder.check_checkbox, checkbox_check);
				holder.uncheck_checkbox = (ImageView) convertView.findViewById(R.id.shop_mixture_uncheck_checkbox);
				UIUtils.setBackground(holder.uncheck_checkbox, checkbox_uncheck);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			DataModel obj = FE.getDataModelFromCache((String) getItem(position));
			// A child missing from the cache leaves a recycled cell with its previous label and
			// id; an empty title likewise keeps the old label.
			if (obj != null) {
				if (obj.getTitle() != null && obj.getTitle().length() > 0) {
					holder.label.setText(obj.getTitle());
				}

				holder.id = obj.getId();

				// Exactly one of the two checkbox images is visible, chosen by whether the id is
				// in selectedMixtures.
				if (isMixtureSelected(obj.getId())) {
					holder.check_checkbox.setVisibility(View.GONE);
					holder.uncheck_checkbox.setVisibility(View.VISIBLE);
				} else {
					holder.check_checkbox.setVisibility(View.VISIBLE);
					holder.uncheck_checkbox.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		/**
		 * Returns 0 when the data model has no children list, leaving the grid empty.
		 */
		@Override
		public int getCount() {
			if (ShopPopupProductEditFragment.this.getDataModel().getChildrenList() != null) {
				return ShopPopupProductEditFragment.this.getDataModel().getChildrenList().size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (ShopPopupProductEditFragment.this.getDataModel().getChildrenList() != null) {
				return ShopPopupProductEditFragment.this.getDataModel().getChildrenList().get(position);
			}
			return null;
		}

	}

	/**
	 * Per-cell view references plus the id of the mixture the cell shows, which onItemClick
	 * toggles.
	 */
	private static class Holder {
		protected ImageView check_checkbox;
		protected ImageView uncheck_checkbox;
		protected TextView label;
		protected String id;

	}

	/**
	 * Argument keys: the row's index in the shopping cart and the quantity being edited.
	 */
	public static final String KEY_INDEX = "key_index";
	public static final String KEY_AMOUNT = "key_amount";

}
