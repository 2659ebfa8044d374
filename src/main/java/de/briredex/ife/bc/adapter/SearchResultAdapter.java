/*
 * Binds search results, where each list item is a String key used to look up a DataModel in FE's
 * cache. The row layout and its styling depend on the catalog type given to the constructor. Each
 * bind sets the title and, for some type pairs, a single-line title and subtitle. Once the model
 * is loaded, it also picks an image and any overlay images using a size suffix chosen by catalog
 * type. Rows whose model is not cached are returned without rebinding, so a recycled view keeps
 * its previous content.
 */
package de.briredex.ife.bc.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.enums.EnumCatalogTypes;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.Holder;

import java.util.List;

public class SearchResultAdapter extends AbstractAdapter
{
	/**
	 * Text color used for LIST rows; itemColor is used for every other catalog type.
	 */
	private final int color;
	private final int itemColor;
	
	public SearchResultAdapter(Context c, EnumCatalogTypes type) {
		super(c, type);
		color = ThemeManager.getColor(c.getResources(), "color.base.dark.text", R.color.color_base_dark_text);
		itemColor = ThemeManager.getColor(c.getResources(), "color.item.text", R.color.color_item_text);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Holder holder;
		if (convertView == null) 
		{
			convertView = inflateConvertView(parent);
			
			// The text-block background is applied only to layouts other than LIST, IMAGETEXT and
			// TEXT.
			if(type != EnumCatalogTypes.LIST && type != EnumCatalogTypes.IMAGETEXT && type != EnumCatalogTypes.TEXT)
			{
				LinearLayout catTextBg = (LinearLayout) convertView.findViewById(R.id.categoryTextBg);
				UIUtils.setBackground(catTextBg, textblock_bg);
			}
			
			holder = populateCommonHolder(convertView);
			
			if (type == EnumCatalogTypes.LIST) {
                holder.TextView.setTextColor(color);
                if(holder.SubTextView != null)
                	holder.SubTextView.setTextColor(color);
			} else {
                holder.TextView.setTextColor(itemColor);
                if(holder.SubTextView != null)
                	holder.SubTextView.setTextColor(itemColor);
            }


			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		DataModel model = FE.getDataModelFromCache((String)getItem(position));
		
		if(model != null)
		{
			if(model.getTitle() != null)
			{
				holder.TextView.setText(Html.fromHtml(model.getTitle()));
				if(type == EnumCatalogTypes.MAIN_NAVIGATION){
					final Holder viewHolder = holder;
					// Line counts are known only after layout, so the check runs in a one-shot
					// global layout listener that removes itself first. If the title wraps past
					// two lines, it is cut at the end of the second line minus two characters and
					// "..." is added. For example, if the second line ends at index 40, characters
					// 0 to 37 are kept.
					holder.TextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						
						@Override
						public void onGlobalLayout() {
							viewHolder.TextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							if(viewHolder.TextView.getLineCount() > 2)
							{
								int lineEndIndex = viewHolder.TextView.getLayout().getLineEnd(1);
								String text = viewHolder.TextView.getText().subSequence(0, lineEndIndex - 2) + "...";
								viewHolder.TextView.setText(text);
							}
						}
					});
				}
			}

			if(model.isLoaded())
			{
				// contentType is the prefix of the enclosure title; the size suffix chosen below
				// is appended to it.
				String contentType = getContentType(model.getModelType(), "Navigationactive");
				// Because && binds tighter than ||, the subtitle branch runs in two cases. One is
				// when the type is not SUB_NAVIGATION and the model is an audio collection. The
				// other is when the type is BAND, COVER_FLOW, IMAGETEXT, TEXT or LIST and the
				// model type is one of the listed kinds.
				if(type != EnumCatalogTypes.SUB_NAVIGATION &&
						(model.getModelType().equalsIgnoreCase(EnumAtomType.AUDIO_COLLECTION.getType())) ||
						((type == EnumCatalogTypes.BAND || type == EnumCatalogTypes.COVER_FLOW
						|| type == EnumCatalogTypes.IMAGETEXT || type == EnumCatalogTypes.TEXT
						|| type == EnumCatalogTypes.LIST)
						&&
						(model.getModelType().equalsIgnoreCase(EnumAtomType.AUDIO_COLLECTION.getType())	||
						model.getModelType().equalsIgnoreCase(EnumAtomType.VIDEO.getType()) ||
						model.getModelType().equalsIgnoreCase(EnumAtomType.INFOPAGE.getType())	||
						model.getModelType().equalsIgnoreCase(EnumAtomType.DOCUMENT_READER.getType())	||
						model.getModelType().equalsIgnoreCase(EnumAtomType.SURVEY.getType())	||
						model.getModelType().equalsIgnoreCase(EnumAtomType.EBOOK.getType())	||
						model.getModelType().equalsIgnoreCase(EnumAtomType.HTMLAPP.getType()) ||
						model.getModelType().equalsIgnoreCase(EnumAtomType.PRODUCT.getType()) ||
						model.getModelType().equalsIgnoreCase(EnumAtomType.COUPON.getType()) ||
						model.getModelType().equalsIgnoreCase(EnumAtomType.ORDER_HISTORY.getType()) ||
						model.getModelType().equalsIgnoreCase(EnumAtomType.NEWS_FEED.getType()) ||
						model.getModelType().equalsIgnoreCase(EnumAtomType.BUNDLE.getType()) ||
						model.getModelType().equalsIgnoreCase(EnumAtomType.CHAT_ROOM.getType()) ||
						model.getModelType().equalsIgnoreCase(EnumAtomType.POSTFLIGHTPRODUCT.getType())
						))) {
					// A subtitle is shown only when the model has both title and subtitle and the
					// layout has a subtitle view. In that case the title is forced onto one line
					// and set again.
					if (model.getTitle() != null
							&& model.getSubTitle() != null && holder.SubTextView != null) 
					{
						holder.SubTextView.setText(Html.fromHtml(model.getSubTitle()));
						holder.SubTextView.setVisibility(View.VISIBLE);
						holder.SubTextView.setSingleLine(true);
		                holder.TextView.setLines(1);
		                holder.TextView.setMaxLines(1);
		                holder.TextView.setSingleLine(true);
						holder.TextView.setText(Html.fromHtml(model.getTitle()));
					} else if(holder.SubTextView != null){
						holder.SubTextView.setVisibility(View.GONE);
					}
				} else if(holder.SubTextView != null){
					holder.SubTextView.setVisibility(View.GONE);
				}

				// TEXT layouts have no images, so all image and overlay binding is skipped for
				// them.
				if(type != EnumCatalogTypes.TEXT) {
					// The size suffix defaults to "175x175" and is changed by catalog type;
					// MAIN_NAVIGATION and SUB_NAVIGATION differ between tablets and phones. For
					// BAND the enclosure looked up is contentType followed by "400x300".
					String hyperLinkTitle = "175x175";
					switch (type) {
						case MAIN_NAVIGATION:
							if (FE.isTablet())
								hyperLinkTitle = "195x195";
							else
								hyperLinkTitle = "300x300";
							break;
						case SUB_NAVIGATION:
							if (FE.isTablet())
								hyperLinkTitle = "175x175";
							else
								hyperLinkTitle = "200x200";
							break;
						case BAND:
							hyperLinkTitle = "400x300";
							break;
						case MATRIX:
							hyperLinkTitle = "175x175";
							break;
						case LIST:
							hyperLinkTitle = "75x75";
							break;
						case IMAGETEXT:
							hyperLinkTitle = "140x140";
							break;
						case IMAGE:
							hyperLinkTitle = "656x200";
							break;
						case IMAGEIMAGE:
							hyperLinkTitle = "312x200";
							break;
						default:
							break;
					}

					if (holder.ImageView != null) {
						// The image is cleared first so a recycled row does not keep showing the
						// previous result's picture while the new one loads.
						holder.ImageView.setImageUrl(null, mImageLoader);
						String imgUrl = model.getHrefByRelAndTitle("enclosure", contentType + hyperLinkTitle);
						// use the enclosure image when the model has one
						if (!TextUtils.isEmpty(imgUrl)) {
							holder.ImageView.setImageUrl(UrlManager.I.getImageUrl(imgUrl), mImageLoader);
						} else
                        /* otherwise fall back to the adapter's cache key */
							holder.ImageView.setImageUrl(getCacheKey(), mImageLoader);
					}


					// Overlays use the same size suffix with the "ItemOverlay" prefix; each link
					// becomes a full-size image view stacked in the placeholder.
					List<String> overlayUrls = model.getLinksByRelAndTitle("enclosure", "ItemOverlay" + hyperLinkTitle);
					// Overlays from the row's previous use are removed before new ones are added,
					// so they do not pile up on recycled views.
					holder.OverlayPlaceHolder.removeAllViews();
					if (overlayUrls != null && overlayUrls.size() > 0) {
						for (String url : overlayUrls) {
							NetworkImageView img = new NetworkImageView(holder.OverlayPlaceHolder.getContext());
							img.setImageUrl(UrlManager.I.getImageUrl(url), mImageLoader);
							UIUtils.setBackground(img, null);
							img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							holder.OverlayPlaceHolder.addView(img);
						}
						holder.OverlayPlaceHolder.setVisibility(View.VISIBLE);
					} else {
						holder.OverlayPlaceHolder.removeAllViews();
						holder.OverlayPlaceHolder.setVisibility(View.GONE);
					}
				}
			}
		}
		return convertView;
	}
}
