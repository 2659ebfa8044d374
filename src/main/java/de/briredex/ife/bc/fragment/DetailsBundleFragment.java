/*
 * Shows one shop bundle: its title, image, price, the products it contains, optional mixture
 * choices and a quantity stepper with an add-to-cart button. onCreateView binds and themes the
 * views and fills the contents line from the cached bundle product list. onActivityCreated loads a
 * ProductContentModel when none is held yet, and applyContent then fills price and description and
 * sends follow-up requests for the product list and mixture list. SHOP_ON and SHOP_OFF, chosen in
 * onResume, enable or disable the cart button and attach or remove listeners; onPause also removes
 * them. Adding to cart checks the quantity is 1 to 99, sends a GetAmountRequest for every included
 * id, and adds a cart row only on an "OK" reply.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.adapter.AbstractAdapter;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.BundleProductModel;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.content.ProductContentModel;
import de.briredex.ife.bc.network.BundleLinkedRequest;
import de.briredex.ife.bc.network.GetAmountRequest;
import de.briredex.ife.bc.network.LinkedRequest;
import de.briredex.ife.bc.network.content.ProductContentRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailsBundleFragment
		extends BaseFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher
{
	private static final String			TAG					= "DetailsBundleFragment";
	private static final int			DEFAULT_LAYOUT		= R.layout.shop_bundle_page;
	/**
	 * Ids of the mixture children the user has ticked; selectMixture keeps each id at most once,
	 * and the list is sent with the order and stored in the cart row.
	 */
	private List<String>				selectedMixtures	= new ArrayList<String>();
	private ProductPageMixtureAdapter	adapter;
	/**
	 * Stays null until the content request answers; if it is still set when the activity is
	 * created again, the request is skipped and the held model is reused.
	 */
	private ProductContentModel			productModel;
	private TextView					productTitle;
	private TextView					priceValue;
	private TextView					contentsValue;
	private TextView					productDescription;
	private TextView					mixtureTitle;
	private TextView					priceTitle;
	private TextView					contentsTitle;
	private NetworkImageView			productImage;
	private ScrollView					scrollableArea;
	private LinearLayout				mixtureRoot;
	private GridView					mixtureCollectionView;
	private TextView					quantityTitle;
	private EditText					quantityInput;
	private Button						plus;
	private Button						minus;
	private Button						addToCartButton;
	/**
	 * Theme text colour, read once in onCreateView and reused for every label, including the
	 * mixture item labels built by the adapter.
	 */
	private int							color;
	private ImageView					popupProductIcon;

	/**
	 * View holder for a mixture grid cell; id is written by getView and read back by onItemClick
	 * to know which child was tapped.
	 */
	private static class Holder
	{
		protected TextView	label;
		protected ImageView	check_checkbox;
		protected ImageView	uncheck_checkbox;
		protected String	id;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		L.i(TAG, "onCreateView");

		View view = null;
		view = inflater.inflate(DEFAULT_LAYOUT, container, false);

		plus = (Button) view.findViewById(R.id.quantity_button_plus_detail);
		minus = (Button) view.findViewById(R.id.quantity_button_minus_detail);

		color = ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text);
		UIUtils.setBackground(plus, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_plus,
				"plus", R.drawable.theme_plus_pressed, "plus_pressed"));
		UIUtils.setBackground(minus, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_minus,
				"minus", R.drawable.theme_minus_pressed,
				"minus_pressed"));

		productTitle = (TextView) view.findViewById(R.id.product_title);
		addToCartButton = (Button) view.findViewById(R.id.add_to_cart);
		priceValue = (TextView) view.findViewById(R.id.price_value);
		contentsValue = (TextView) view.findViewById(R.id.contents_value);
		productDescription = (TextView) view.findViewById(R.id.description);
		mixtureRoot = (LinearLayout) view.findViewById(R.id.mixture_root);
		mixtureTitle = (TextView) view.findViewById(R.id.mixture_title);
		mixtureCollectionView = (GridView) view.findViewById(R.id.mixture_collection_list);

		priceTitle = (TextView) view.findViewById(R.id.price_title);
		contentsTitle = (TextView) view.findViewById(R.id.contents_title);
		productImage = (NetworkImageView) view.findViewById(R.id.product_image);
		scrollableArea = (ScrollView) view.findViewById(R.id.product_scrollable_area);
		popupProductIcon = (ImageView) view.findViewById(R.id.shop_popup_product_icon);
		ThemeManager.setBackground(getResources(), view.findViewById(R.id.detail_ribbon),
				"detail_ribbon", R.drawable.theme_detail_ribbon);

		// Sizes the grid now in case the data model already has children; it runs again when the
		// mixture list arrives.
		recalculateMixtureHeight();

		// Built from the bundle product list held by FE; the BundleLinkedRequest in applyContent
		// rewrites this text the same way once it answers.
		contentsValue.setText(StringHelper.joinStrings(Helper.gerenateCollection(FE
				.getProductListByBundleId(dataModelId)), ", "));

		productTitle.setText(getDataModel().getTitle());
		loadBackgroundImage(productImage);
		ThemeManager.setThemeSizeToTextView(productTitle, "detail.title.text.size");

		mixtureTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_mixture_title,
				"shop.mixture.title"));
		priceTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_price_title,
				"shop.price.title"));
		contentsTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_contents_title,
				"shop.contents.title"));

		quantityInput = (EditText) view.findViewById(R.id.quantity_value_detail);
		quantityInput.setText("1");

		// Rejects a whole insertion if any of its characters is not a digit: returning "" drops
		// it, returning null keeps the source unchanged. Pasting "1a" inserts nothing, while "12"
		// is accepted.
		InputFilter digitFilter = new InputFilter()
		{

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				for (int i = start; i < end; i++)
				{
					if (!Character.isDigit(source.charAt(i)))
					{
						return "";
					}
				}
				return null;
			}
		};

		// The two-character limit caps typed values at 99, but "0", "00" or an empty field can
		// still occur and are handled when the buttons are tapped.
		quantityInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2), digitFilter });

		ThemeManager.setBackground(getResources(), quantityInput, "input.9", R.drawable.theme_input);

		// The field starts at "1", so minus begins disabled; the text watcher is not attached yet,
		// so the state is set by hand here.
		minus.setEnabled(false);
		quantityTitle = (TextView) view.findViewById(R.id.quantitiy_title);
		quantityTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_quantity_title,
				"shop.quantity.title"));

		productTitle.setTextColor(color);
		priceValue.setTextColor(color);
		contentsValue.setTextColor(color);
		productDescription.setTextColor(color);
		mixtureTitle.setTextColor(color);
		priceTitle.setTextColor(color);
		contentsTitle.setTextColor(color);
		quantityTitle.setTextColor(color);
		quantityInput.setTextColor(ThemeManager.getColor(getResources(), "color.input.text",
				R.color.color_input_text));

		// Padding values are raw pixels, not dp.
		quantityInput.setPadding(10, 0, 10, 0);

		ThemeManager.setImageViewDrawable(getResources(), popupProductIcon, "onboard_default",
				R.drawable.theme_onboard_default);

		addToCartButton.setText(Helper.getLanguageResource(getActivity(), R.string.shop_add_to_cart,
				"shop.add.to.cart"));
		ThemeManager.setBackground(getResources(), addToCartButton, "button.9", R.drawable.theme_button);
		addToCartButton.setTextColor(ThemeManager.getColor(getResources(), "color.base.light.text",
				R.color.color_base_light_text));

		return view;
	}

	/**
	 * Sets the grid height to rows times a fixed row height, so the grid shows every cell inside
	 * the outer ScrollView. With no children, nothing changes and the layout height stays.
	 */
	protected void recalculateMixtureHeight()
	{
		if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0)
		{
			// grid height = number of rows * row height in dp
			ViewGroup.LayoutParams params = mixtureCollectionView.getLayoutParams();
			// Rows are rounded up: for example, 5 children with a column count of 2 gives
			// ceil(2.5) = 3 rows, and on a phone 3 times 45dp converted to pixels.
			int num = (int) Math.ceil((float) getDataModel().getChildrenList().size()
					/ (float) getResources().getInteger(R.integer.product_mixture_col_count));
			int px = (int) TypedValue
					.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,
							FE.isTablet() ? 75 : 45,
							getResources().getDisplayMetrics());
			params.height = num * px;
			mixtureCollectionView.setLayoutParams(params);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		L.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		if (productModel == null)
		{
			// Request errors are ignored, so on failure price and description stay empty and
			// applyContent never runs.
			ProductContentRequest request = new ProductContentRequest(dataModelId, EnumAtomType.BUNDLE, new Response.Listener<ProductContentModel>()
			{

				@Override
				public void onResponse(ProductContentModel response)
				{
					productModel = response;
					applyContent();
				}
			}, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error)
				{
				}
			});
			FE.addRequestToQueueWithTag(FE.getApplicationQueue(), request, true);
		}
		else
		{
			// Reuses the model already loaded so the views of a recreated layout get filled
			// without a new request.
			applyContent();
		}
	}

	/**
	 * Fills the views from productModel and must only run once productModel is set. The follow-up
	 * URLs are read from the data model's own content object, not from the response, and that
	 * object is cast to ProductContentModel.
	 */
	private void applyContent()
	{
		priceValue.setText(Helper.formatDouble(productModel.Price));
		ProductContentModel dataModelContentObject = (ProductContentModel) getDataModel().contentObject();
		if (!TextUtils.isEmpty(dataModelContentObject.ProductListUrl))
		{
			// The response string is not used; the listener re-reads the product list from FE by
			// bundle id and redraws the contents line.
			BundleLinkedRequest request = new BundleLinkedRequest(dataModelContentObject.ProductListUrl, dataModelId,
					new Response.Listener<String>()
					{

						@Override
						public void onResponse(String response)
						{
							contentsValue.setText(StringHelper.joinStrings(Helper.gerenateCollection(FE
									.getProductListByBundleId(dataModelId)), ", "));
						}
					}, new Response.ErrorListener()
					{

						@Override
						public void onErrorResponse(VolleyError error)
						{
						}
					});
			FE.getApplicationQueue().add(request);
		}
		if (!TextUtils.isEmpty(dataModelContentObject.MixtureListUrl))
		{
			LinkedRequest request = new LinkedRequest(dataModelContentObject.MixtureListUrl, dataModelId,
					new Response.Listener<String>()
					{

						@Override
						public void onResponse(String response)
						{
							// The reply can arrive after the fragment has left its activity, when
							// getResources and getActivity below can no longer be used.
							if (!isAdded())
							{
								return;
							}
							if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0)
							{
								L.i(
										TAG,
										"Product has " + getDataModel().getChildrenList().size()
												+ " mixtures");
								recalculateMixtureHeight();
								// The adapter is created once and reused on later replies;
								// notifyDataSetChanged redraws it from the current children list.
								if (adapter == null)
								{
									adapter = new ProductPageMixtureAdapter(getActivity());
								}
								mixtureCollectionView.setAdapter(adapter);
								mixtureRoot.setVisibility(View.VISIBLE);
								adapter.notifyDataSetChanged();
							}
							else
							{
								// Hides the whole mixture section when the bundle has no children.
								mixtureRoot.setVisibility(View.GONE);
							}
						}
					}, new Response.ErrorListener()
					{

						@Override
						public void onErrorResponse(VolleyError error)
						{
						}
					});
			FE.getApplicationQueue().add(request);
		}
		productDescription.setText(productModel.Description);
		// When the formatted price is empty, only the price title is hidden; the empty value view
		// stays.
		if (TextUtils.isEmpty(priceValue.getText()))
		{
			priceTitle.setVisibility(View.GONE);
		}
		// Brings a reused scroll position back to the top for the new content.
		scrollableArea.fullScroll(View.FOCUS_UP);
	}

	/**
	 * Called from SHOP_ON; until then taps, grid clicks and typing in the quantity field have no
	 * effect.
	 */
	protected void initListeners()
	{
		L.i(TAG, "initListeners");
		mixtureCollectionView.setOnItemClickListener(this);
		addToCartButton.setOnClickListener(this);
		plus.setOnClickListener(this);
		minus.setOnClickListener(this);
		quantityInput.addTextChangedListener(this);
	}

	protected void clearListeners()
	{
		L.i(TAG, "clearListeners");
		mixtureCollectionView.setOnItemClickListener(null);
		addToCartButton.setOnClickListener(null);
		plus.setOnClickListener(null);
		minus.setOnClickListener(null);
		// Removing the watcher here also stops updatePlusMinusButtons from running on text changes
		// while the shop is off.
		quantityInput.removeTextChangedListener(this);
	}

	@Override
	public void onClick(View view)
	{
		L.i(TAG, "onClick");
		if (view.getId() == R.id.add_to_cart)
		{
			// While the cart holds post-flight products, this bundle cannot be added and only a
			// message is shown.
			if (FE.shopManager.hasPostFlightProducts())
			{
				String text = Helper.getLanguageResource(getActivity(), R.string.shop_in_flight_product_add_error,
						"shop.in.flight.product.add.error");
				((AbstractBase) getActivity()).showShopTextMessageDialogFragment(text);
			}
			else
			{
				int amount = 0;
				try
				{
					// An empty field throws NumberFormatException and shows the same
					// invalid-amount message as an out-of-range value.
					amount = Integer.parseInt(quantityInput.getText().toString());
				}
				catch (NumberFormatException e)
				{
					((AbstractBase) getActivity()).showShopTextMessageDialogFragment(Helper
							.getLanguageResource(getActivity(), R.string.shop_productedit_amount_invalid,
									"shop.productedit.amount.invalid"));
					return;
				}
				// Catches "0" and "00", which the input filters let through.
				if (amount < 1 || amount > 99)
				{
					((AbstractBase) getActivity()).showShopTextMessageDialogFragment(Helper
							.getLanguageResource(getActivity(), R.string.shop_productedit_amount_invalid,
									"shop.productedit.amount.invalid"));
				}
				else
				{
					// Every included product and every ticked mixture gets the same amount.
					// Quantity 3 with products A and B and mixture M gives {A=3, B=3, M=3}; an id
					// that appears twice is stored once.
					Map<String, Integer> amounts = new HashMap<String, Integer>();
					List<BundleProductModel> includedAtoms = FE.getProductListByBundleId(getDataModel().getId());
					for (BundleProductModel model : includedAtoms)
					{
						amounts.put(model.id, amount);
					}
					if (selectedMixtures != null && selectedMixtures.size() > 0)
					{
						for (String id : selectedMixtures)
						{
							amounts.put(id, amount);
						}
					}
					makeGetAmountRequest(amounts, amount);
				}
			}
		}
		else if (view.getId() == R.id.quantity_button_minus_detail)
		{
			// Text that cannot be parsed counts as 1, so an empty field becomes "1". "5" becomes
			// "4", and "0" or "1" are set to "1".
			int quantity = 1;
			try
			{
				quantity = Integer.parseInt(quantityInput.getText().toString());
			}
			catch (NumberFormatException e)
			{
			}

			if (quantity > 1)
			{
				quantityInput.setText(Integer.toString(quantity - 1));
			}
			else if (quantity <= 1)
			{
				quantityInput.setText("1");
			}
			// Text changes also run afterTextChanged, but calling it here keeps the buttons right
			// while the watcher is detached.
			updatePlusMinusButtons();
		}
		else if (view.getId() == R.id.quantity_button_plus_detail)
		{
			// Text that cannot be parsed counts as 1, so an empty field becomes "2"; "98" becomes
			// "99" and "99" stays "99".
			int quantity = 1;
			try
			{
				quantity = Integer.parseInt(quantityInput.getText().toString());
			}
			catch (NumberFormatException e)
			{
			}

			if (quantity < 99)
			{
				quantityInput.setText(Integer.toString(quantity + 1));
			}
			else if (quantity >= 99)
			{
				quantityInput.setText("99");
			}
			updatePlusMinusButtons();
		}
	}

	/**
	 * quantity is final so the response callback can pass it on to onGetAmountResponse.
	 */
	private void makeGetAmountRequest(Map<String, Integer> amounts, final int quantity)
	{
		GetAmountRequest request = new GetAmountRequest(amounts, new Response.Listener<String>()
		{

			@Override
			public void onResponse(String response)
			{
				onGetAmountResponse(response, quantity);
			}

		}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
			}
		});
		FE.addRequestToQueueWithTag(FE.getApplicationQueue(), request, true);
	}

	/**
	 * Only the literal reply "OK" counts as success; any other text is shown to the user after the
	 * localized order-error prefix.
	 */
	private void onGetAmountResponse(String response, int quantity)
	{
		if ("OK".equals(response))
		{
			if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0)
			{
				// Mixture ids are passed only when the bundle has children; otherwise the row is
				// added with null.
				FE.shopManager.addShoppingCartRowWithQuantity(getDataModel().getId(), selectedMixtures, quantity);
			}
			else
			{
				FE.shopManager.addShoppingCartRowWithQuantity(getDataModel().getId(), null, quantity);
			}
			if (getActivity() != null)
			{
				// Rebuilds the options menu after the cart changes; skipped when the fragment has
				// no activity.
				getActivity().invalidateOptionsMenu();
			}
		}
		else
		{
			final String theResponse = response;
			// Shows the dialog through the shared handler, which posts the message as a Runnable.
			AbstractBase.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The fragment may have left its activity by the time the Runnable runs.
					if (getActivity() == null)
					{
						return;
					}
					String text = Helper.getLanguageResource(getActivity(), R.string.shop_order_error,
							"shop.order.error")
							+ theResponse;
					((AbstractBase) getActivity()).showShopTextMessageDialogFragment(text);
				}
			});
		}
	}

	/**
	 * Minus is disabled only for the exact text "1" and plus only for "99". Any other text, such
	 * as "" or "0", enables both.
	 */
	private void updatePlusMinusButtons()
	{
		if ("1".equals(quantityInput.getText().toString()))
		{
			minus.setEnabled(false);
		}
		else
		{
			minus.setEnabled(true);
		}
		if ("99".equals(quantityInput.getText().toString()))
		{
			plus.setEnabled(false);
		}
		else
		{
			plus.setEnabled(true);
		}
	}

	@Override
	public void onPause()
	{
		L.i(TAG, "onPause");
		// Listeners are removed before the fragment pauses; onResume attaches them again through
		// SHOP_ON.
		clearListeners();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		L.i(TAG, "onResume");
		super.onResume();
		// The global shop flag decides which state is applied each time the fragment resumes.
		if (FE.Shop_ON)
		{
			SHOP_ON();
		}
		else
		{
			SHOP_OFF();
		}
	}

	private class ProductPageMixtureAdapter
			extends AbstractAdapter
	{
		private final int	layout	= R.layout.shop_product_page_mixture_item;

		private final Drawable checkbox_check ;
		private final Drawable checkbox_uncheck ;

		/**
		 * Both drawables are loaded once per adapter and shared by every cell it builds.
		 */
		public ProductPageMixtureAdapter(Context context)
		{
			super(context, null);
			checkbox_check = ThemeManager.getDrawable(context.getResources(), "checkbox", R.drawable.theme_checkbox);
			checkbox_uncheck = ThemeManager.getDrawable(context.getResources(), "checkbox_check", R.drawable.theme_checkbox_check);
		}

		@Override
		public View getView(int pos, View v, ViewGroup root)
		{
			Holder holder;

			// A new cell is inflated only when there is no recycled one; the colour and checkbox
			// backgrounds are set at that point and kept after that.
			if (v == null)
			{
				v = li.inflate(layout, null, false);
				holder = new Holder();
				holder.label = (TextView) v.findViewById(R.id.cb_mixture_include_label);
				holder.label.setTextColor(color);
				holder.check_checkbox = (ImageView) v.findViewById(R.id.shop_mixture_check_checkbox);
				UIUtils.setBackground(holder.check_checkbox, checkbox_check);
				holder.uncheck_checkbox = (ImageView) v.findViewById(R.id.shop_mixture_uncheck_checkbox);
				UIUtils.setBackground(holder.uncheck_checkbox, checkbox_uncheck);
				v.setTag(holder);
			}
			else
			{
				holder = (Holder) v.getTag();
			}

			// Each item is a child id string, which is resolved through the FE cache. If the
			// lookup fails, the recycled cell keeps its earlier label, id and checkbox state.
			DataModel model = FE.getDataModelFromCache((String) getItem(pos));
			if (model != null)
			{
				if (model.getTitle() != null && model.getTitle().length() > 0)
				{
					holder.label.setText(model.getTitle());
				}
				holder.id = model.getId();
				// Exactly one of the two checkbox images is visible: uncheck_checkbox for a
				// selected id, check_checkbox otherwise.
				if (isMixtureSelected(model.getId()))
				{
					holder.check_checkbox.setVisibility(View.GONE);
					holder.uncheck_checkbox.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.check_checkbox.setVisibility(View.VISIBLE);
					holder.uncheck_checkbox.setVisibility(View.GONE);
				}
			}

			return v;
		}

		@Override
		public int getCount()
		{
			// With a null children list, getCount returns 0 and the grid stays empty.
			return getDataModel().getChildrenList() != null ? getDataModel().getChildrenList().size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return getDataModel().getChildrenList() != null ? getDataModel().getChildrenList().get(position) : null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Uses the id getView stored in the cell's holder, not the position, to find the child.
		String atomId = ((Holder) view.getTag()).id;
		L.i(TAG, "onItemClick. Child id is: " + atomId);
		if (isMixtureSelected(atomId))
		{
			unselectMixture(atomId);
		}
		else
		{
			selectMixture(atomId);
		}
		// Redraws every cell so the checkbox images match the new selection.
		adapter.notifyDataSetChanged();
	}

	protected boolean isMixtureSelected(String id)
	{
		// A linear search of the list; the log line runs on every check, including each getView
		// call.
		boolean isSelected = selectedMixtures.contains(id);
		L.i(TAG, "Mixture wth id " + id + " is selected: " + isSelected);
		return isSelected;
	}

	protected void selectMixture(String id)
	{
		if (!isMixtureSelected(id))
		{
			L.i(TAG, "Selecting mixture with id: " + id);
			selectedMixtures.add(id);
		}
	}

	protected void unselectMixture(String id)
	{
		if (isMixtureSelected(id))
		{
			L.i(TAG, "Unelecting mixture with id: " + id);
			// Removes by String value, using the remove(Object) overload, not by index.
			selectedMixtures.remove(id);
		}
	}

	/**
	 * Makes the cart button usable at full opacity and attaches all input listeners.
	 */
	@Override
	public void SHOP_ON()
	{
		addToCartButton.setEnabled(true);
		addToCartButton.setAlpha(1.0f);
		initListeners();
	}

	@Override
	public void SHOP_OFF()
	{
		// Greys out and disables the cart button; with listeners removed, the quantity, the
		// stepper and the mixture grid also stop reacting.
		addToCartButton.setEnabled(false);
		addToCartButton.setAlpha(0.5f);
		clearListeners();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Keeps the stepper buttons in line with the text the user types or the buttons set.
		updatePlusMinusButtons();
	}
}
