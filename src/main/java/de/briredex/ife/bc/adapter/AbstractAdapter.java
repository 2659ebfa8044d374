/*
 * Backs a list or grid widget with a sparse set of URL strings keyed by item index, and sets up
 * the layout, image scale size and default-image settings for each catalog type that concrete
 * subclasses use when building rows. The constructor picks the item background and text colour
 * from the type; then, for a non-null type, it fills mInfo and calls configurateAdapter.
 * Subclasses supply getView and can call inflateConvertView to create a row and
 * populateCommonHolder to look up its child views and wire up the error image. The item mutators
 * synchronize on the adapter instance.
 */
package de.briredex.ife.bc.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.enums.EnumCatalogTypes;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.Holder;

public abstract class AbstractAdapter extends BaseAdapter {

	/**
	 * Set to true only when ImageManager already holds a default image for key;
	 * populateCommonHolder then uses getCacheKey() as the error image URL.
	 */
	protected boolean defaultBgCached;

	protected final EnumCatalogTypes type;
	protected SparseArray<String> mItems;
	/**
	 * Static, so every adapter instance shares this one lock object.
	 */
	protected static final Object mItemsLock = new Object();
	protected final Context mContext;

	protected final LayoutInflater li;
	protected int layout;
	protected int scaleWidth;
	protected int scaleHeight;
	/**
	 * -1 means nothing is selected; the value is only stored here.
	 */
	protected int selectedIndex = -1;

	protected String mInfo = "";
	protected String key = null;
	/**
	 * Stays 0, with key and imageSize null, for the TEXT type and when the type is null, because
	 * configurateAdapter does not assign them then.
	 */
	protected int defaultId = 0;
	protected String imageSize = null;

	protected ImageLoader mImageLoader;
	private final int colorItemText;
	protected static final int INVALID_ID = -1;

	protected Drawable itemBackground;
	protected Drawable textblock_bg = null;
	
	public AbstractAdapter(Context context, EnumCatalogTypes type)
	{
		L.i("AbstractAdapter.AGRUMENGT.CONSTRUCTOR");

		mItems = new SparseArray<>();
		// The application context is kept instead of the caller's context; the constructor still
		// reads resources through the original context.
		mContext = context.getApplicationContext();
		
		this.type = type;

		li = (LayoutInflater) mContext.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);

		// If the ClassCastException is caught, mImageLoader stays null and construction carries
		// on.
		try {
			mImageLoader = new ImageLoader(FE.getImageQueue(),
					ImageManager.getInstance());
		}
		catch (ClassCastException e) {
			L.e("ClassCastException while trying to get " +
					"RequestQueue from activity context(" + context.getClass().getName()
					+ "): " + e.getMessage());
		}
		
		// LIST, IMAGETEXT and TEXT get the list-style background; every other type, including a
		// null type, gets item_bg.
		if (this.type == EnumCatalogTypes.LIST || this.type == EnumCatalogTypes.IMAGETEXT || this.type == EnumCatalogTypes.TEXT) {
			itemBackground = context.getResources().getDrawable(R.drawable.list_catalog_item_bg);
		}
		else {
			itemBackground = context.getResources().getDrawable(R.drawable.item_bg);
		}
		
		// Drawn behind each item's text block by populateCommonHolder.
		textblock_bg = ThemeManager.getDrawable(context.getResources(), "item_textblock_overlay.9", R.drawable.theme_item_textblock_overlay);

		if(this.type == EnumCatalogTypes.LIST)
		{
			colorItemText = ThemeManager.getColor(context.getResources(), "color.search.item.text", R.color.color_search_item_text);
		}
		else
		{
			colorItemText = ThemeManager.getColor(context.getResources(), "color.item.text", R.color.color_item_text);
		}
		
		// A null type skips configuration, which matters because a switch on a null enum throws
		// NullPointerException; layout then stays 0.
		if(this.type != null)
		{
			// updateInfo runs before configurateAdapter here, so it reads the scale fields as they
			// stand at this point.
			updateInfo();
			configurateAdapter();
		}
	}
	
	protected String getCacheKey() {
		return (key != null) ? "http://" + key : null;
	}

	public void setSelectedIndex(int pIndex){
		selectedIndex = pIndex;
	}

	/**
	 * The first URL stored for an index wins, and later calls for that index are ignored.
	 * SparseArray.append also accepts keys smaller than existing ones and keeps the keys sorted.
	 */
	public synchronized void addItem(String url, int index) {
		if(mItems.get(index) == null)
		{
			mItems.append(index,  url);
		}
	}

	/**
	 * Only the index is used; url is ignored, and removing an absent index does nothing.
	 */
	public synchronized void removeItem(String url, int index) {
		mItems.delete(index);
	}
	
	public synchronized void clear()
	{
		mItems.clear();
	}

	/**
	 * Each case sets the layout, a scale size read from dimension resources, the default-image key
	 * and resource id, and the size string. SUB_NAVIGATION, MAIN_NAVIGATION and the default branch
	 * also depend on FE.isTablet(); MAIN_NAVIGATION on a phone, for example, gives key
	 * "default_phone_main_navigation" and size "300x300".
	 */
	protected void configurateAdapter() {
		switch (type) {
			case LIST:
				this.layout = R.layout.grid_item_list;
				scaleWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_list_image_width_height);
				scaleHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_list_image_width_height);
				key = "default_tablet_list";
				defaultId = R.drawable.theme_default_tablet_list;
				imageSize = "75x75";
				break;
			case MATRIX:
				this.layout = R.layout.grid_item_matrix;
				scaleWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_matrix_width_height);
				scaleHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_matrix_width_height);
				key = "default_tablet_subnavigation_matrix";
				defaultId = R.drawable.theme_default_tablet_subnavigation_matrix;
				imageSize = "175x175";
				break;
			case COVER_FLOW:
				this.layout = R.layout.grid_item_coverflow;
				scaleWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_coverflow_image_width);
				scaleHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_coverflow_image_height);
				key = "default_tablet_coverflow";
				defaultId = R.drawable.theme_default_tablet_coverflow;
				imageSize = "300x300";
				break;
			case BAND:
				this.layout = R.layout.grid_item_band;
				scaleWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_band_image_width);
				scaleHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_band_image_height);
				key = "default_tablet_band";
				defaultId = R.drawable.theme_default_tablet_band;
				imageSize = "400x300";
				break;
			case SUB_NAVIGATION:
				this.layout = R.layout.navigation_item_template;
				scaleWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.sub_navi_grid_item_width_height);
				scaleHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.sub_navi_grid_item_width_height);
				key = ((FE.isTablet()) ? "default_tablet_subnavigation_matrix" : "default_phone_subnavigation");
				defaultId = (FE.isTablet()) ? R.drawable.theme_default_tablet_subnavigation_matrix : R.drawable.theme_default_phone_subnavigation;
				imageSize = ((FE.isTablet()) ? "175x175" : "200x200");
				break;
			case MAIN_NAVIGATION:
				this.layout = R.layout.main_navigation_item_template;
				scaleWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.home_grid_item_width_height);
				scaleHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.home_grid_item_width_height);
				key = ((FE.isTablet()) ? "default_tablet_main_navigation" : "default_phone_main_navigation");
				defaultId = (FE.isTablet()) ? R.drawable.theme_default_tablet_main_navigation : R.drawable.theme_default_phone_main_navigation;
				imageSize = ((FE.isTablet()) ? "195x195" : "300x300");
				break;
			case IMAGE:
				this.layout = R.layout.grid_item_image;
				scaleWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_image_image_width);
				scaleHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_image_image_height);
				key = "default_phone_image";
				defaultId = R.drawable.theme_default_phone_image;
				imageSize = "656x200";
				break;
			case IMAGEIMAGE:
				this.layout = R.layout.grid_item_imageimage;
				scaleWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_imageimage_image_width);
				// The height is taken from the single-image dimension, not an imageimage one.
				scaleHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_image_image_height);
				key = "default_phone_image_image";
				defaultId = R.drawable.theme_default_phone_image_image;
				imageSize = "312x200";
				break;
			case IMAGETEXT:
				this.layout = R.layout.grid_item_list;
				scaleWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_list_image_width_height);
				scaleHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_list_image_width_height);
				key = "default_phone_image_text";
				defaultId = R.drawable.theme_default_phone_image_text;
				imageSize = "140x140";
				break;
			case TEXT:
				this.layout = R.layout.grid_item_text;
				scaleWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_matrix_width_height);
				scaleHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_matrix_width_height);
				// text items have no default image
				return;
			default:
				this.layout = R.layout.grid_item_matrix;
				scaleWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_matrix_width_height);
				scaleHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.grid_item_matrix_width_height);
				key = ((FE.isTablet()) ? "default_tablet_subnavigation_matrix" : "default_phone_subnavigation");
				defaultId = (FE.isTablet()) ? R.drawable.theme_default_tablet_subnavigation_matrix : R.drawable.theme_default_phone_subnavigation;
				imageSize = ((FE.isTablet()) ? "175x175" : "200x200");
				break;
		}

		// This runs once per configuration, so a default image cached later is not picked up by
		// this adapter.
		if (ImageManager.getInstance().getDefaultImageForKey(key) != null) {
			defaultBgCached = true;
		}
	}

	/**
	 * Joins the current scale fields, for example 175 and 175 give "175x175".
	 */
	protected void updateInfo() {
		StringBuilder builder = new StringBuilder();
		builder.append(scaleWidth).append("x").append(scaleHeight);
		mInfo = builder.toString();
	}

	@Override
	public int getCount() { return mItems.size(); }

	/**
	 * The argument is a position in sorted key order, not a key; with items at indexes 2 and 7,
	 * getCount() is 2 and getItem(1) returns the URL at index 7.
	 */
	@Override
	public Object getItem(int i) {
		return mItems.valueAt(i);
	}

	/**
	 * The id is just the position, so it does not follow an item whose position shifts after a
	 * removal.
	 */
	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	/**
	 * Helper method that perform the generic {@link View#findViewById(int)} on
	 * the most common elements for the {@link AbstractAdapter} subclasses.
	 * @param rootView
	 * @return a populated {@link de.briredex.ife.bc.model.Holder} object
	 */
	protected Holder populateCommonHolder(View rootView) {
		Holder holder = new Holder();
		holder.FrameView = rootView.findViewById(R.id.gridElement);			
		holder.TextView = (TextView) rootView.findViewById(R.id.categoryText);
		holder.SubTextView = (TextView) rootView.findViewById(R.id.categorySubtitleText);
		
		// Both branches apply colorItemText; the choice by type was already made in the
		// constructor.
		if(type == EnumCatalogTypes.LIST)
		{
			holder.TextView.setTextColor(colorItemText);
			if(holder.SubTextView != null)
			{
				holder.SubTextView.setTextColor(colorItemText);
			}
		}
		else
		{
			holder.TextView.setTextColor(colorItemText);
			if(holder.SubTextView != null)
			{
				holder.SubTextView.setTextColor(colorItemText);
			}
		}
		
		View networkView  = rootView.findViewById(R.id.categoryImage);
		
		// A view that is neither a NetworkImageView nor an ImageView makes the cast in the else
		// branch throw ClassCastException; a missing view leaves OldImageView null.
		if (networkView instanceof NetworkImageView) {
			holder.ImageView = (NetworkImageView) networkView;

			// set default background
			if (defaultBgCached) {
				// The error URL is set only when a default image is cached, so NetworkImageView
				// falls back to the resource id set below otherwise.
				holder.ImageView.setErrorImageUrl(getCacheKey());
			} else {
				holder.ImageView.setErrorImageUrl(null);
			}

			holder.ImageView.setErrorImageResId(defaultId);
		}
		// Fallback to scheme that supports Drawables:
		else{			
			holder.OldImageView = (ImageView) networkView;
		}

		// The layout must contain categoryTextBg as a LinearLayout, or this cast throws.
		LinearLayout textBg = (LinearLayout) rootView.findViewById(R.id.categoryTextBg);
		UIUtils.setBackground(textBg, textblock_bg);

		holder.ImageLoading = (ProgressBar) rootView.findViewById(R.id.image_loading);

		holder.OverlayPlaceHolder = (FrameLayout) rootView.findViewById(R.id.overlayImagesPlaceHolder);

		holder.Loading = (ProgressBar) rootView.findViewById(R.id.loading);

		return holder;
	}

	/**
	 * Helper method that performs the default
	 * {@link LayoutInflater#inflate(int, ViewGroup)} on the generic
	 * {@link #layout} attribute and sets a default background
	 * 
	 * @param container
	 *            unused
	 * @return inflated <code>View</code>
	 */
	protected View inflateConvertView(ViewGroup container) {
		// Inflating with a null parent means the root's layout parameters are not resolved against
		// a parent, and container is ignored. The layout must contain item_bg, or the next call
		// throws NullPointerException.
		View convertView = li.inflate(layout, null);		
		ImageView bg = (ImageView) convertView.findViewById(R.id.item_bg);
		bg.setImageDrawable(itemBackground);
		return convertView;
	}

	/**
	 * Helper method to map a category type to its cover content type.
	 * 
	 * @param categoryType
	 * @param defaultSuffix
	 *            returned in case categoryType is null, unknown or a navigation
	 * @return "ApplicationCover", categoryType + "Cover" or defaultSuffix
	 */
	protected String getContentType(String categoryType, String defaultSuffix) {
		// A known type in the application group returns "ApplicationCover"; any other known type
		// except NAVIGATION returns its own name plus "Cover". A null type, an unknown type or
		// NAVIGATION falls through to defaultSuffix.
		String result = defaultSuffix;
		if(categoryType != null && EnumAtomType.getByType(categoryType) != null) {
			if(EnumAtomType.DOCUMENT_READER.equalTo(categoryType)
					|| EnumAtomType.SURVEY.equalTo(categoryType)
					|| EnumAtomType.HTMLAPP.equalTo(categoryType)
					|| EnumAtomType.NEWS_FEED.equalTo(categoryType)
					|| EnumAtomType.ORDER_HISTORY.equalTo(categoryType)
					|| EnumAtomType.CHAT_ROOM.equalTo(categoryType)
					|| EnumAtomType.MYCHAT_ROOM.equalTo(categoryType)) {
				result = "ApplicationCover";
			} else if(!EnumAtomType.NAVIGATION.equalTo(categoryType)) {
				result = categoryType + "Cover";
			}
		}
		return result;
	}
}
