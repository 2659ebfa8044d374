/*
 * Shows one product's detail page. onCreateView inflates and themes the layout. onActivityCreated
 * fetches the product content through the shared Volley queue, or reuses it, and then applyContent
 * fills in price, availability, description and the mixture grid. The user ticks mixtures in the
 * grid and picks a quantity from 1 to 99; add to cart first asks the server whether those amounts
 * are available and adds a cart row only on an "OK" answer. onResume turns the cart button and all
 * listeners on or off by shop state, and onPause removes the listeners. selectedMixtures is shared
 * by the grid adapter, item clicks and the add-to-cart path.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.adapter.AbstractAdapter;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.content.ProductContentModel;
import de.briredex.ife.bc.network.GetAmountRequest;
import de.briredex.ife.bc.network.LinkedRequest;
import de.briredex.ife.bc.network.content.ProductContentRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief Product page logic.
 */
public class DetailsProductFragment extends BaseFragment
	implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher{
	
	private static final String TAG = "DetailsProductFragment";
	private static final int DEFAULT_LAYOUT = R.layout.shop_product_page;
	public static final String KEY_AMOUNT = "key_amount";
	
	
	/**
	 * Themed dark text color, read once in onCreateView and applied to the page labels and to each
	 * mixture row label in the adapter.
	 */
	private int color;
	private TextView productTitle;
	private TextView priceValue;
	private TextView availValue;
	private TextView productDescription;
	private LinearLayout mixtureRoot;
	private TextView mixtureTitle;
	private GridView mixtureCollectionView;
	private TextView priceTitle;
	private TextView availTitle;
	private TextView quantityTitle;
	private NetworkImageView productImage;
	private Button addToCartButton;
	/**
	 * Created on the first non-empty mixture list and reused afterwards, both by applyContent and
	 * by the mixture list callback.
	 */
	private ProductPageMixtureAdapter adapter;
	/**
	 * Product content returned by ProductContentRequest. If it is already set when
	 * onActivityCreated runs again, the request is skipped and applyContent reuses it.
	 */
	private ProductContentModel productModel;
	/**
	 * Ids of the ticked mixtures. onClick checks each one at the same amount as the product, and
	 * onGetAmountResponse hands the list to the cart.
	 */
	private List<String> selectedMixtures = new ArrayList<String>();
	private ImageView popupProductIcon;
	private ScrollView scrollableArea;
	private EditText quantityInput;
	private Button minus;
	private Button plus;
	private LinearLayout availabilityFrame;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		L.i(TAG, "onCreateView");
		
		View ret = inflater.inflate(DEFAULT_LAYOUT, container, false);
		
		plus = (Button) ret.findViewById(R.id.quantity_button_plus_detail);
		minus = (Button) ret.findViewById(R.id.quantity_button_minus_detail);
		
		// Each button gets a state drawable built from a theme key plus a local drawable for the
		// normal state and another pair for the pressed state.
		UIUtils.setBackground(plus, ThemeManager.getStateDrawableFromKeys(
				getResources(), 
				R.drawable.theme_plus, "plus", 
				R.drawable.theme_plus_pressed, "plus_pressed"));
		UIUtils.setBackground(minus, ThemeManager.getStateDrawableFromKeys(
				getResources(), 
				R.drawable.theme_minus, "minus", 
				R.drawable.theme_minus_pressed, "minus_pressed"));
		
		color = ThemeManager.getColor(getResources(), "color.base.dark.text", 
				R.color.color_base_dark_text);
		scrollableArea = (ScrollView) ret.findViewById(R.id.product_scrollable_area);
		productImage = (NetworkImageView) ret.findViewById(R.id.product_image);
		productTitle = (TextView) ret.findViewById(R.id.product_title);
		addToCartButton = (Button) ret.findViewById(R.id.add_to_cart);		
		priceValue = (TextView) ret.findViewById(R.id.price_value);
		availValue = (TextView) ret.findViewById(R.id.availability_value);
		productDescription = (TextView) ret.findViewById(R.id.description);
		
		mixtureRoot = (LinearLayout) ret.findViewById(R.id.mixture_root);
		mixtureTitle = (TextView) ret.findViewById(R.id.mixture_title);
		mixtureCollectionView = (GridView) ret.findViewById(R.id.mixture_collection_list);
		priceTitle = (TextView) ret.findViewById(R.id.price_title);
		availTitle = (TextView) ret.findViewById(R.id.availability_title);
		quantityTitle = (TextView) ret.findViewById(R.id.quantitiy_title);
		popupProductIcon = (ImageView) ret.findViewById(R.id.shop_popup_product_icon);
		availabilityFrame = (LinearLayout) ret.findViewById(R.id.availability_frame);
		
		View detailRibbon = ret.findViewById(R.id.detail_ribbon);
		
		ThemeManager.setBackground(getResources(), detailRibbon, "detail_ribbon", R.drawable.theme_detail_ribbon);
		
		//init mixture grid size
		recalculateMixtureHeight();
		
		productTitle.setText(getDataModel().getTitle());
		
		ThemeManager.setImageViewDrawable(getResources(), popupProductIcon, "onboard_default",
				R.drawable.theme_onboard_default);
		
		loadBackgroundImage(productImage);
		
		ThemeManager.setThemeSizeToTextView(productTitle, "detail.title.text.size");
		
		mixtureTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_mixture_title, "shop.mixture.title"));
		priceTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_price_title, "shop.price.title"));
		availTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_availability_title, "shop.availability.title"));
		
		
		 quantityInput = (EditText) ret.findViewById(R.id.quantity_value_detail);
		 
		 // Starts at the lowest allowed amount, which is why minus is disabled below. The
		 // TextWatcher is not attached yet, so this setText does not run updatePlusMinusButtons.
		 quantityInput.setText("1");
		 
		// accepts digits only
		InputFilter inputfilter = new InputFilter() {
			
			// By the InputFilter contract, null keeps the inserted text and "" drops all of it. A
			// paste of "1a" is therefore rejected whole rather than cut down to "1". Deletions
			// have start == end, so the loop does not run and they always pass.
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				
				for(int i = start; i < end; i++){
					
					if(!Character.isDigit(source.charAt(i))){
						return "";
					}
					
				}
				
				return null;
			}
		};
		
		// Two digits keep typed values within 0..99. Empty text, "0" and "00" can still be
		// entered, so onClick validates again.
		quantityInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2), inputfilter});
		
		ThemeManager.setBackground(getResources(), quantityInput, "input.9", R.drawable.theme_input);
		// Only minus is disabled, matching the initial "1"; plus stays enabled.
		minus.setEnabled(false);
		
		quantityTitle = (TextView)ret.findViewById(R.id.quantitiy_title);
		
		quantityTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_quantity_title, "shop.quantity.title"));
		
		 
		productTitle.setTextColor(color);
		priceValue.setTextColor(color);
		availValue.setTextColor(color);
		productDescription.setTextColor(color);
		mixtureTitle.setTextColor(color);
		priceTitle.setTextColor(color);
		availTitle.setTextColor(color);
		quantityTitle.setTextColor(color);
		quantityInput.setTextColor(ThemeManager.getColor(getResources(), "color.input.text", 
				R.color.color_input_text));
		quantityInput.setPadding(10, 0, 10, 0);
		
		addToCartButton.setText(Helper.getLanguageResource(getActivity(), R.string.shop_add_to_cart, "shop.add.to.cart"));
		ThemeManager.setBackground(getResources(), addToCartButton, "button.9", R.drawable.theme_button);
		addToCartButton.setTextColor(ThemeManager.getColor(getResources(), "color.base.light.text",
				R.color.color_base_light_text));

		return ret;
	}

	
	/**
	 * Resizes the GridView associated with product mixture, so the
	 * GridView displays all its rows without scrolling.
	 */
	protected void recalculateMixtureHeight() {
		// Does nothing when the data model has no children, so the grid keeps its inflated height.
		if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0) {
			final ViewGroup.LayoutParams collectionViewParams = mixtureCollectionView.getLayoutParams();
			final int itemCount = getDataModel().getChildrenList().size();
			final int columnsCount = getResources().getInteger(R.integer.product_mixture_col_count);
			// Float division, then ceil, so a partly filled last row still counts. For example, 5
			// mixtures in 2 columns gives 2.5, rounded up to 3 rows. Integer division would give 2
			// and cut off the last row.
			float rows = (float) itemCount / columnsCount;
			rows = (float) Math.ceil(rows);
			final int rowHeight = FE.isTablet() ?
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics())
					: (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
			// With 3 rows this is 3 × 45dp on a phone or 3 × 75dp on a tablet, converted to
			// pixels. Fixing the height lets the grid show every row inside the outer ScrollView.
			final int listHeight = (int) rows * rowHeight;
			
			collectionViewParams.height = listHeight;
			mixtureCollectionView.setLayoutParams(collectionViewParams);
		}
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		L.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		
		// Null on first creation, so the content is fetched; otherwise the earlier response is
		// applied directly.
		if (productModel == null) {
			// Get product info from service
			FE.getApplicationQueue().add(new ProductContentRequest(
					dataModelId,
					new Response.Listener<ProductContentModel>() {

						@Override
						public void onResponse(ProductContentModel response) {
							productModel = response;
							applyContent();
						
						}
					}, new Response.ErrorListener() {

						// Errors are ignored, so price, availability and description stay as
						// inflated.
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}));
			
		} 
		else {
			applyContent();
		}
	}
	
	
	/**
	 * This function applies all necessary model information to components
	 */
	private void applyContent() {
		priceValue.setText(Helper.formatDouble(productModel.Price));
		availValue.setText(productModel.AvailabilityText);
		
		// Unlike productModel, this is the data model's own content object; the mixture list URL
		// is taken from it.
		ProductContentModel containerModel = (ProductContentModel) getDataModel().contentObject();
		
		
		// The mixture list is requested only when a URL is present. The callback does not read the
		// response string; it re-reads the data model's children list and sizes and fills the grid
		// from that.
		if (!TextUtils.isEmpty(containerModel.MixtureListUrl)) {
			//Get mixture list from service
			FE.getApplicationQueue().add(new LinkedRequest(
					containerModel.MixtureListUrl, dataModelId,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							// The response can arrive after the fragment is detached, when
							// getResources and getActivity no longer work.
							if (!isAdded()) {
								return;
							}
							if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0) {
								L.i(TAG, "Product has " + getDataModel().getChildrenList().size() + " mixtures");
								
								recalculateMixtureHeight();
								// Reusing an existing adapter keeps its rows; notifyDataSetChanged
								// then makes it re-read the children list.
								if(adapter == null)
									adapter = new ProductPageMixtureAdapter(getActivity());
								mixtureCollectionView.setAdapter(adapter);
								mixtureRoot.setVisibility(View.VISIBLE);
								adapter.notifyDataSetChanged();
								
							} 
							else {
								mixtureRoot.setVisibility(View.GONE);
							}
						
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}));
		}
		
		productDescription.setText(productModel.Description);
		
		// The availability frame is only ever shown here, when the text is non-empty; otherwise it
		// keeps its layout visibility.
		if(!TextUtils.isEmpty(availValue.getText())){
			availabilityFrame.setVisibility(View.VISIBLE);
		}
		
		// Hides the price title when the formatted price comes out empty.
		if(TextUtils.isEmpty(priceValue.getText())){
			priceTitle.setVisibility(View.GONE);
		}
		
		// Runs at once with whatever children are already known, so mixtures appear without
		// waiting. The list callback repeats this later and also resizes the grid.
		if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0) {
			L.i(TAG, "Product has " + getDataModel().getChildrenList().size() + " mixtures");
			
			if(adapter == null)
				adapter = new ProductPageMixtureAdapter(getActivity());
			mixtureCollectionView.setAdapter(adapter);
			mixtureRoot.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			
		} 
		else {
			mixtureRoot.setVisibility(View.GONE);
		}
		
		// Scrolls back to the top once the content has filled in.
		scrollableArea.fullScroll(ScrollView.FOCUS_UP);
	}
	
	
	/**
	 * Called from SHOP_ON; clearListeners is called from onPause and SHOP_OFF.
	 */
	protected void initListeners() {
		L.i(TAG, "initListeners");
		mixtureCollectionView.setOnItemClickListener(this);
		addToCartButton.setOnClickListener(this);
		plus.setOnClickListener(this);
		minus.setOnClickListener(this);
		quantityInput.addTextChangedListener(this);
	}
	
	protected void clearListeners() {
		L.i(TAG, "clearListeners");
		mixtureCollectionView.setOnItemClickListener(null);
		addToCartButton.setOnClickListener(null);
		plus.setOnClickListener(null);
		minus.setOnClickListener(null);
		quantityInput.removeTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		L.i(TAG, "onClick");
		if (v.getId() == R.id.add_to_cart) {
			
			// Adding is refused while the cart holds post-flight products; the user gets a message
			// instead.
			if (FE.shopManager.hasPostFlightProducts()) {
				String message = Helper.getLanguageResource(getActivity(),
						R.string.shop_in_flight_product_add_error,
						"shop.in.flight.product.add.error");
				((AbstractBase)getActivity())
					.showShopTextMessageDialogFragment(message);
				
				return;
			}
		
			final int amount;
			
			try {
				// Empty text throws here, because the input filter allows deleting every digit.
				amount = Integer.parseInt(quantityInput.getText().toString());
			} catch (NumberFormatException ex) {
				((AbstractBase)getActivity())
				.showShopTextMessageDialogFragment(
						Helper.getLanguageResource(
								getActivity(), 
								R.string.shop_productedit_amount_invalid,
								"shop.productedit.amount.invalid"));				
				return;
			}
			
			// Catches "0" and "00", which pass the digit and length filters.
			if (amount <1 || amount > 99) {
				((AbstractBase)getActivity())
				.showShopTextMessageDialogFragment(
						Helper.getLanguageResource(
								getActivity(), 
								R.string.shop_productedit_amount_invalid,
								"shop.productedit.amount.invalid"));
				return;
			}
			
			// The product id and every selected mixture id all map to the same amount. For
			// example, amount 3 with mixtures a and b gives {product: 3, a: 3, b: 3}.
			Map<String, Integer> amountMap = new HashMap<String, Integer>();
			amountMap.put(getDataModel().getId(), amount);
			
			if(selectedMixtures != null && selectedMixtures.size() > 0){
				L.i("mixture size is: " + selectedMixtures.size());
				
				for(String id : selectedMixtures){
					amountMap.put(id, amount);
				}
			}
			makeGetAmountRequest(amountMap, amount);
		
			
		} else if (v.getId() == R.id.quantity_button_minus_detail) {
			// Unparseable text, such as an empty field, counts as 1. So "5" becomes "4", and both
			// "1" and "" become "1".
			int amount = 1;
			try {
				amount = Integer.parseInt(quantityInput.getText().toString());
			} catch (NumberFormatException e) {
				
			}
			
			if(amount > 1){
				quantityInput.setText(Integer.toString(amount-1));
			}
			else if(amount <= 1){
				quantityInput.setText("1");
			}	
			updatePlusMinusButtons();
		}
		else if (v.getId() == R.id.quantity_button_plus_detail) {
			// Same fallback as minus: "98" becomes "99", "99" stays "99", and "" becomes "2".
			int amount = 1;
			try {
				amount = Integer.parseInt(quantityInput.getText().toString());
			} catch (NumberFormatException e) {
				
			}
		
			if(amount < 99){
				quantityInput.setText(Integer.toString(amount+1));
			}
			else if(amount >= 99){
				quantityInput.setText("99");
			}
			updatePlusMinusButtons();
		}
			
	}
	
	/**
	 * Initiates call for products amount.
	 * 
	 * @param productMap	Product ids mapped to the amount to check for.
	 * @param quantity	Quantity to add to the shopping cart on success.
	 */
	final private void makeGetAmountRequest(
			Map<String, Integer> productMap, final int quantity) {
		
		// Cancels pending availability requests tagged by earlier taps, so only the latest request
		// can add to the cart. The tag is set after add, so the new request is not affected by
		// this cancel.
		FE.getApplicationQueue().cancelAll(TAG);
		Request<?> request = FE.getApplicationQueue().add(
			new GetAmountRequest(productMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						onGetAmountResponse(response, quantity);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}));
		request.setTag(TAG);
	}
	
	
	private void onGetAmountResponse(final String response, int quantity) {
		
		// Only an exact "OK" counts as success. Any other text is appended to a localized error
		// message and shown.
		if ("OK".equals(response)) {
			// The mixture list is passed only when the product has children; otherwise the row is
			// added with null mixtures.
			if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0) {
				//add SC item with mixture
				FE.shopManager.addShoppingCartRowWithQuantity(getDataModel().getId(), //item id
						selectedMixtures, //mixtures
						quantity); //quantity
				
			} else {
				//add SC item without mixture
				FE.shopManager.addShoppingCartRowWithQuantity(getDataModel().getId(), //item id
						null, //no mixtures
						quantity); //quantity
			}
			// Makes the activity rebuild its options menu after the cart changes. Skipped if the
			// fragment has been detached.
			if (getActivity() != null)
				getActivity().invalidateOptionsMenu();
		}
		else{
			// The dialog is posted through the activity's handler. The null check sits inside run
			// because the fragment can be detached before the post runs.
			AbstractBase.handler.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) return;
					String dialogMessage = Helper.getLanguageResource(
							getActivity(), R.string.shop_order_error,
							"shop.order.error") + response;
					((AbstractBase)getActivity()).showShopTextMessageDialogFragment(dialogMessage);
				
				}
			});
			
		}

	}
	
	
	/**
	 * Items are the data model's child ids. Each row looks up its cached DataModel to get the
	 * title and the id.
	 */
	private class ProductPageMixtureAdapter extends AbstractAdapter{

		private final int layout;		
		private final Drawable checkbox_check;
		private final Drawable checkbox_uncheck;
		
		
		public ProductPageMixtureAdapter(Context context) {
			// No list is passed to the base adapter. getCount and getItem read the children list
			// live, so notifyDataSetChanged picks up a changed list.
			super(context, null);
			
			layout = R.layout.shop_product_page_mixture_item;
			// Field names and theme keys are crossed here, and getView also shows uncheck_checkbox
			// for selected rows. Together, a selected mixture shows the "checkbox_check" image and
			// an unselected one shows the "checkbox" image.
			checkbox_check = ThemeManager.getDrawable(context.getResources(),
					"checkbox", R.drawable.theme_checkbox);
			checkbox_uncheck = ThemeManager.getDrawable(context.getResources(),
					"checkbox_check", R.drawable.theme_checkbox_check);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			
			// Rows are inflated only when there is no recycled view. The Holder is stored in the
			// view tag, and onItemClick reads it back to find the mixture id.
			if (convertView == null) {
				convertView = li.inflate(layout, null, false);
				holder = new Holder();
				holder.label = (TextView) convertView
						.findViewById(R.id.cb_mixture_include_label);
				
				// Any exception while setting the color is ignored, leaving the layout's own
				// color.
				try {
					holder.label.setTextColor(color);
				} 
				catch (Exception e) {
					
				}
				
				holder.check_checkbox = (ImageView) convertView
						.findViewById(R.id.shop_mixture_check_checkbox);
				UIUtils.setBackground(holder.check_checkbox, checkbox_check);
				holder.uncheck_checkbox = (ImageView) convertView
						.findViewById(R.id.shop_mixture_uncheck_checkbox);
				UIUtils.setBackground(holder.uncheck_checkbox, checkbox_uncheck);
				convertView.setTag(holder);
			} 
			else {
				holder = (Holder)convertView.getTag();
			}

			// If the cache has no entry, a recycled row keeps its previous label, id and check
			// state.
			DataModel dm = FE.getDataModelFromCache((String)getItem(position));
			if (dm != null) {
				// An empty title leaves whatever label text the view already had.
				if (dm.getTitle() != null && dm.getTitle().length() > 0) {
					holder.label.setText(dm.getTitle());
				} 

				// This id is what onItemClick toggles in selectedMixtures.
				holder.id = dm.getId();
				
				if (isMixtureSelected(dm.getId())) {
					holder.check_checkbox.setVisibility(View.GONE);
					holder.uncheck_checkbox.setVisibility(View.VISIBLE);
				} 
				else {
					holder.check_checkbox.setVisibility(View.VISIBLE);
					holder.uncheck_checkbox.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		public int getCount() {
			// A null children list counts as empty.
			if (getDataModel().getChildrenList() != null) {
				return getDataModel().getChildrenList().size();
			} 
			else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			if (getDataModel().getChildrenList() != null) {
				return getDataModel().getChildrenList().get(position);
			} 
			else {
				return null;
			}
		}
		
	}
	

	private static class Holder {
		protected String id;
		protected TextView label;
		protected ImageView check_checkbox;
		protected ImageView uncheck_checkbox;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// The id comes from the holder set in getView, not from position or rowId.
		Holder h = (Holder) view.getTag();
		String id = h.id;
		L.i(TAG, "onItemClick. Child id is: " + id);
		if (isMixtureSelected(id)) {
			unselectMixture(id);
		} 
		else {
			selectMixture(id);
		}
		// Redraws the rows so the two checkbox images swap for the toggled mixture.
		adapter.notifyDataSetChanged();
		
	}


	protected boolean isMixtureSelected(String id) {
		boolean result =  selectedMixtures.contains(id);
		L.i(TAG, "Mixture wth id " + id + " is selected: " + result);
		return result;
	}


	/**
	 * The check keeps the list free of duplicates. That matters because List.remove drops only the
	 * first match, so a single remove is enough to unselect.
	 */
	protected void selectMixture(String id) {
		if(!isMixtureSelected(id)) {
			L.i(TAG, "Selecting mixture with id: " + id);
			selectedMixtures.add(id);
		}
	}

	protected void unselectMixture(String id) {
		if(isMixtureSelected(id)) {
			L.i(TAG, "Unelecting mixture with id: " + id);
			selectedMixtures.remove(id);
		}		
	}	

	/**
	 * Listeners come back in onResume only if the shop is on.
	 */
	@Override
	public void onPause() {
		L.i(TAG, "onPause");
		clearListeners();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		L.i(TAG, "onResume");
		super.onResume();
		
		// The shop flag is read on every resume, so its state at that moment decides whether the
		// page is interactive.
		if (FE.Shop_ON)
			SHOP_ON();
		else 
			SHOP_OFF();
	}
	
	
	
	@Override
	public void SHOP_ON() {
		// Enables the cart button and attaches every listener: grid, cart, plus, minus and the
		// quantity watcher.
		addToCartButton.setEnabled(true);
		addToCartButton.setAlpha(1.0f);
		initListeners();
	}
	
	@Override
	public void SHOP_OFF() {
		// Clearing the listeners also makes the quantity buttons and the mixture grid stop
		// reacting, not only the cart button.
		addToCartButton.setEnabled(false);
		addToCartButton.setAlpha(0.5f);
		clearListeners();
	}
	
	protected void setupInputField(EditText field) {
		
		ThemeManager.setBackground(getResources(), field, "input_payment.9", 
				R.drawable.theme_input_payment);
		
		field.setPadding(10, 0, 10, 0);
		field.setTextColor(ThemeManager.getColor(getResources(), 
				"shop.payment.text.color", R.color.color_shop_payment_text));		
	}
	
	/**
	 * Compares the exact text, not the parsed number. "1" disables minus and "99" disables plus;
	 * empty text or "01" leaves both enabled.
	 */
	private void updatePlusMinusButtons() {
		
		if("1".equals(quantityInput.getText().toString())){
			minus.setEnabled(false);
		}
		else{
			minus.setEnabled(true);
		}
		
		if("99".equals(quantityInput.getText().toString())){
			plus.setEnabled(false);
		}
		else{
			plus.setEnabled(true);
		}
		
	}
	/**
	 * Keeps the buttons in step with typed input and with the setText calls from plus and minus
	 * while the watcher is attached.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		updatePlusMinusButtons();
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
	
}
