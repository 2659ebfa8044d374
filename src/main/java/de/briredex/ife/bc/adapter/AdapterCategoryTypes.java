package de.briredex.ife.bc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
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
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.Holder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AdapterCategoryTypes extends AbstractAdapter {

    private final Map<ImageView, String> pendingImageUrls = new WeakHashMap<ImageView, String>();

    public AdapterCategoryTypes(final Context context, final EnumCatalogTypes type) {
        super(context, type);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Holder holder;

        if (convertView == null) {
            convertView = this.inflateConvertView(parent);

            if (this.type != EnumCatalogTypes.LIST &&
                    this.type != EnumCatalogTypes.IMAGETEXT && this.type != EnumCatalogTypes.TEXT) {
                UIUtils.setBackground((LinearLayout) convertView.findViewById(R.id.categoryTextBg), this.textblock_bg);
            }

            holder = this.populateCommonHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final DataModel item = FE.getDataModelFromCache((String) this.getItem(position));
        if (item != null) {
            if (!TextUtils.isEmpty(item.getTitle())) holder.TextView.setText(Html.fromHtml(item.getTitle()));
            else holder.TextView.setText("");

            if (item.isLoaded() && item.getModelType() != null) {
                final String contentType = this.getContentType(item.getModelType(), "Navigationactive");

                if (holder.SubTextView != null) {
                    if ((this.type != EnumCatalogTypes.SUB_NAVIGATION && EnumAtomType.AUDIO_COLLECTION.getType().equalsIgnoreCase(item.getModelType())) ||
                            this.type == EnumCatalogTypes.BAND ||
                            this.type == EnumCatalogTypes.COVER_FLOW ||
                            this.type == EnumCatalogTypes.IMAGETEXT ||
                            this.type == EnumCatalogTypes.TEXT ||
                            this.type == EnumCatalogTypes.LIST) {

                        if (!TextUtils.isEmpty(item.getSubTitle())) {
                            L.i("Temorary log: subtitle is there");
                            holder.SubTextView.setText(Html.fromHtml(item.getSubTitle()));
                            holder.SubTextView.setVisibility(View.VISIBLE);
                            holder.SubTextView.setSingleLine(true);
                            holder.SubTextView.setEllipsize(TextUtils.TruncateAt.END);
                            holder.TextView.setLines(1);
                            holder.TextView.setMaxLines(1);
                            holder.TextView.setSingleLine(true);
                            holder.TextView.setEllipsize(TextUtils.TruncateAt.END);
                        } else {
                            holder.SubTextView.setText("");
                            holder.SubTextView.setVisibility(View.GONE);
                            holder.TextView.setSingleLine(false);
                            holder.TextView.setLines(1);
                            holder.TextView.setMaxLines(2);
                            holder.TextView.setEllipsize(TextUtils.TruncateAt.END);
                        }
                    } else {
                        holder.SubTextView.setText("");
                        holder.SubTextView.setVisibility(View.GONE);
                        holder.TextView.setSingleLine(false);
                        holder.TextView.setLines(1);
                        holder.TextView.setMaxLines(2);
                        holder.TextView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }

                if (this.type != EnumCatalogTypes.TEXT) {
                    final String img = item.getHrefByRelAndTitle("enclosure", contentType + imageSize);
                    if (holder.ImageView != null) {
                        String imageUrl;
                        if (TextUtils.isEmpty(img)) {
                            imageUrl = this.getCacheKey();
                        } else {
                            imageUrl = UrlManager.I.getImageUrl(img);
                        }

                        L.i("Loading image with: requestUrl = " + imageUrl);
                        holder.ImageView.setImageUrl(imageUrl, this.mImageLoader);
                        holder.ImageView.setTag(imageUrl);
                    } else if (holder.OldImageView != null) {
                        final String imageUrl = UrlManager.I.getImageUrl(img);
                        this.pendingImageUrls.put(holder.OldImageView, imageUrl);

                        if (TextUtils.isEmpty(img) || (holder.OldImageView.getTag() != null && holder.OldImageView.getTag().equals(UrlManager.I.getImageUrl(img)))) {
                            L.i("holder.OldImageView.getTag() = " + holder.OldImageView.getTag() + "; key = " + this.key + "; imageUrl = " + imageUrl);
                            if (holder.OldImageView.getTag() == null || !holder.OldImageView.getTag().equals(this.key)) {
                                final Bitmap bitmap = ThemeManager.getBitmap(this.key);
                                if (bitmap != null) {
                                    holder.OldImageView.setImageBitmap(bitmap);
                                } else {
                                    holder.OldImageView.setImageResource(this.defaultId);
                                }

                                holder.OldImageView.setTag(this.key);
                                holder.ImageLoading.setVisibility(View.GONE);

                            }
                        } else {
                            ImageManager.getInstance().getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {

                                @Override
                                public void onErrorResponse(final VolleyError e) {
                                    if (holder.OldImageView.getTag() == null || !holder.OldImageView.getTag().equals(AdapterCategoryTypes.this.key)) {
                                        final Bitmap bitmap = ThemeManager.getBitmap(AdapterCategoryTypes.this.key);
                                        if (bitmap != null) {
                                            holder.OldImageView.setImageBitmap(bitmap);
                                        } else {
                                            holder.OldImageView.setImageResource(AdapterCategoryTypes.this.defaultId);
                                        }
                                        holder.OldImageView.setTag(AdapterCategoryTypes.this.key);
                                        holder.ImageLoading.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                                    if (!imageUrl.equals(AdapterCategoryTypes.this.pendingImageUrls.get(holder.OldImageView))) {
                                        return;
                                    }
                                    if (response.getBitmap() != null && response.getRequestUrl().equals(UrlManager.I.getImageUrl(img))) {
                                        if (holder.OldImageView.getTag() == null || !holder.OldImageView.getTag().equals(UrlManager.I.getImageUrl(img))) {
                                            holder.OldImageView.setImageBitmap(response.getBitmap());
                                            holder.OldImageView.setTag(UrlManager.I.getImageUrl(img));
                                        }
                                    } else if (imageUrl.equals(AdapterCategoryTypes.this.key)) {
                                        if (holder.OldImageView.getTag() == null || !holder.OldImageView.getTag().equals(AdapterCategoryTypes.this.key)) {
                                            final Bitmap bitmap = ThemeManager.getBitmap(AdapterCategoryTypes.this.key);
                                            if (bitmap != null) {
                                                holder.OldImageView.setImageBitmap(bitmap);
                                            } else {
                                                holder.OldImageView.setImageResource(AdapterCategoryTypes.this.defaultId);
                                            }
                                            holder.OldImageView.setTag(AdapterCategoryTypes.this.key);
                                            holder.ImageLoading.setVisibility(View.GONE);


                                        }
                                    }
                                }
                            });

                        }

                    }

                    final List<String> items = item.getLinksByRelAndTitle("enclosure", "ItemOverlay" + imageSize);
                    holder.OverlayPlaceHolder.removeAllViews();

                    if (items != null && items.size() > 0) {


                        for (final String link : items) {
                            L.i("ItemOverlay has links: " + link);

                            if (holder.OldImageView != null) {
                                final ImageView overlay = new ImageView(holder.OverlayPlaceHolder.getContext());
                                UIUtils.setBackground(overlay, null);
                                overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

                                ImageManager.getInstance().getImageLoader().get(UrlManager.I.getImageUrl(link), new ImageLoader.ImageListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                    }

                                    @Override
                                    public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                                        if ((response.getBitmap() != null) && (response.getRequestUrl().equals(UrlManager.I.getImageUrl(link)))) {

                                            overlay.setImageBitmap(response.getBitmap());
                                            holder.OverlayPlaceHolder.addView(overlay);
                                            holder.OverlayPlaceHolder.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });

                            } else {

                                final NetworkImageView overlay = new NetworkImageView(holder.OverlayPlaceHolder.getContext());
                                overlay.setImageUrl(UrlManager.I.getImageUrl(link), this.mImageLoader);
                                overlay.setBackgroundColor(0x0);
                                overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                holder.OverlayPlaceHolder.addView(overlay);

                            }

                        }

                        if (holder.OverlayPlaceHolder.getChildCount() > 0) {
                            holder.OverlayPlaceHolder.setVisibility(View.VISIBLE);
                        } else {
                            holder.OverlayPlaceHolder.setVisibility(View.GONE);
                        }
                    } else {
                        holder.OverlayPlaceHolder.removeAllViews();
                        holder.OverlayPlaceHolder.setVisibility(View.GONE);
                    }
                }

                if (item.isMainNavigation() || item.isNavigation()) {
                    if (this.selectedIndex != -1) {
                        if (position == this.selectedIndex) {
                            holder.Loading.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (holder.Loading.getVisibility() == View.VISIBLE) {
                            holder.Loading.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (holder.ImageView != null) {
                holder.ImageView.setImageUrl(null, this.mImageLoader);
                holder.ImageView.setTag(null);
            }

        }

        return convertView;
    }
}
