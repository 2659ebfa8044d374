package de.briredex.ife.bc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumCatalogTypes;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.Holder;

import java.util.List;

public class AdapterCoverflow extends AbstractAdapter {

    private static final int MINIMUM_TOTAL = 5;

    public AdapterCoverflow(final Context context) {
        super(context, EnumCatalogTypes.COVER_FLOW);
    }

    @Override
    public int getCount() {
        return this.mItems.size() > MINIMUM_TOTAL ? Integer.MAX_VALUE : this.mItems.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.mItems.get(position % this.mItems.size());
    }

    public int getRealCount() {
        return this.mItems.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Holder holder;

        if (convertView == null) {
            convertView = this.inflateConvertView(parent);
            holder = this.populateCommonHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        if (this.mItems.size() == 0) {
            // No items: return the empty inflated view
            return convertView;
        }

        try {
            L.d("item: " + (String) this.getItem(position) + " for position: " + (position % this.mItems.size()));
            final String itemKey = (String) this.getItem(position);
            holder.OverlayPlaceHolder.setTag(itemKey);
            final DataModel item = FE.getDataModelFromCache(itemKey);
            if (item != null) {
                if (item.getTitle() != null) {
                    holder.TextView.setText(Html.fromHtml(item.getTitle()));

                }

                if (item.isLoaded()) {
                    final String contentType = this.getContentType(item.getModelType(), item.getModelType());

                    if (holder.SubTextView != null) {
                        if (!TextUtils.isEmpty(item.getSubTitle())) {
                            holder.SubTextView.setText(Html.fromHtml(item.getSubTitle()));
                            holder.SubTextView.setVisibility(View.VISIBLE);
                            holder.SubTextView.setSingleLine(true);
                            holder.SubTextView.setEllipsize(TextUtils.TruncateAt.END);
                            holder.TextView.setText(Html.fromHtml(item.getTitle()));
                            holder.TextView.setLines(1);
                            holder.TextView.setMaxLines(1);
                            holder.TextView.setSingleLine(true);
                            holder.TextView.setEllipsize(TextUtils.TruncateAt.END);
                        } else if (holder.SubTextView != null) {
                            holder.SubTextView.setText("");
                            holder.SubTextView.setVisibility(View.GONE);
                            holder.TextView.setSingleLine(false);
                            holder.TextView.setLines(1);
                            holder.TextView.setMaxLines(2);
                            holder.TextView.setEllipsize(TextUtils.TruncateAt.END);
                        }
                    }

                    if (holder.OldImageView != null) {
                        final String img = item.getHrefByRelAndTitle("enclosure", contentType + imageSize);
                        final String imageUrl = UrlManager.I.getImageUrl(img);
                        if (TextUtils.isEmpty(img)) {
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
                        } else if (holder.OldImageView.getTag() == null || !holder.OldImageView.getTag().equals(imageUrl)) {
                            ImageManager.getInstance().getImageLoader().get(UrlManager.I.getImageUrl(img), new ImageLoader.ImageListener() {

                                @Override
                                public void onErrorResponse(final VolleyError error) {
                                    if (holder.OldImageView.getTag() == null || !holder.OldImageView.getTag().equals(AdapterCoverflow.this.key)) {
                                        final Bitmap bitmap = ThemeManager.getBitmap(AdapterCoverflow.this.key);
                                        if (bitmap != null) {
                                            holder.OldImageView.setImageBitmap(bitmap);
                                        } else {
                                            holder.OldImageView.setImageResource(AdapterCoverflow.this.defaultId);
                                        }
                                        holder.OldImageView.setTag(AdapterCoverflow.this.key);
                                        holder.ImageLoading.setVisibility(View.GONE);
                                    }

                                }

                                @Override
                                public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                                    if (response.getBitmap() != null && response.getRequestUrl().equals(UrlManager.I.getImageUrl(img)) && itemKey == holder.OverlayPlaceHolder.getTag()) {
                                        if (holder.OldImageView.getTag() == null || !holder.OldImageView.getTag().equals(UrlManager.I.getImageUrl(img))) {
                                            holder.OldImageView.setImageBitmap(response.getBitmap());
                                            holder.OldImageView.setTag(UrlManager.I.getImageUrl(img));
                                        }
                                    } else if (imageUrl.equals(AdapterCoverflow.this.key)) {
                                        if (holder.OldImageView.getTag() == null || !holder.OldImageView.getTag().equals(AdapterCoverflow.this.key)) {
                                            final Bitmap bitmap = ThemeManager.getBitmap(AdapterCoverflow.this.key);
                                            if (bitmap != null) {
                                                holder.OldImageView.setImageBitmap(bitmap);
                                            } else {
                                                holder.OldImageView.setImageResource(AdapterCoverflow.this.defaultId);
                                            }
                                            holder.OldImageView.setTag(AdapterCoverflow.this.key);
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
                            final ImageView overlay = new ImageView(holder.OverlayPlaceHolder.getContext());
                            UIUtils.setBackground(overlay, null);
                            overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

                            ImageManager.getInstance().getImageLoader().get(UrlManager.I.getImageUrl(link), new ImageLoader.ImageListener() {

                                @Override
                                public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                                    if ((response.getBitmap() != null) && (response.getRequestUrl().equals(UrlManager.I.getImageUrl(link))) && itemKey == holder.OverlayPlaceHolder.getTag()) {
                                        overlay.setImageBitmap(response.getBitmap());
                                        holder.OverlayPlaceHolder.addView(overlay);
                                    }
                                }

                                @Override
                                public void onErrorResponse(final VolleyError error) {
                                }
                            });

                        }

                        holder.OverlayPlaceHolder.setVisibility(View.VISIBLE);
                    } else {
                        holder.OverlayPlaceHolder.removeAllViews();
                        holder.OverlayPlaceHolder.setVisibility(View.GONE);
                    }
                }

            }

        } catch (final OutOfMemoryError e) {
            L.e("Out of memory decoding image. Using empty view. exception: " + e.getMessage());
        }

        return convertView;
    }
}
