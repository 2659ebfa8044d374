/*
 * Shows the user's favorites as list rows in the same audio_item layout, for either audio tracks
 * or videos depending on the owning fragment's favoriteType. Row data and the row count come from
 * the fragment's collection(), while mIdMap only provides the ids that getItemId reports. getView
 * fills in a missing duration from the FE data-model cache, writes it back into the FavoriteItem
 * and styles the row. Audio rows are highlighted when the shared "Favorites" collection is playing
 * at that position; video rows never are. Tapping a favorite icon asks the fragment to remove that
 * entry.
 */
package de.briredex.ife.bc.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumFavoriteItemType;
import de.briredex.ife.bc.fragment.BaseFavoriteFragment;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.FavoriteItem;
import de.briredex.ife.bc.model.content.AudioContentModel;
import de.briredex.ife.bc.model.content.VideoContentModel;
import de.briredex.ife.bc.service.MusicService;

import java.util.HashMap;

public class FavoritesCollecionFragmentAdapter extends BaseAdapter {

    /**
     * Application context, used for resources and the inflater, so the adapter does not hold the
     * Activity.
     */
    private final Context mContext;

    private final LayoutInflater inflater;

    private final int color, color_text, color_current_text;

    private final static int layout = R.layout.audio_item;

    /**
     * The owning fragment, which supplies the rows, the favorite type and the removal callback;
     * getCount reports 0 and getView returns null while it is null.
     */
    private BaseFavoriteFragment listener;

    private GradientDrawable background_current;

    /**
     * Callback contract for removing a favorite, keyed by the item's current id.
     */
    public interface OnFavoriteChangeListener {
        public void OnFavoriteRemovedAtPosition(String id);
    }

    /**
     * Each color is read through ThemeManager under a theme key, with the app color resource as
     * its fallback.
     */
    public FavoritesCollecionFragmentAdapter(final Context context, final BaseFavoriteFragment fragment) {

        listener = fragment;

        color = ThemeManager.getColor(context.getResources(), "color.audio.track",
                R.color.color_audio_track);

        mContext = context.getApplicationContext();
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        inflater = (LayoutInflater) mContext.getSystemService("layout_inflater");

        int color_starting = ThemeManager.getColor(context.getResources(),
                "color.audio.track.current.gradient.starting",
                R.color.color_audio_track_current_gradient_starting);

        int color_ending = ThemeManager.getColor(context.getResources(),
                "color.audio.track.current.gradient.ending",
                R.color.color_audio_track_current_gradient_ending);

        GradientDrawable _background_current = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                        color_starting, color_ending
                });

        _background_current.setCornerRadius(0);

        background_current = _background_current;

        // text
        color_text = ThemeManager.getColor(context.getResources(), "color.audio.track.text",
                R.color.color_audio_track_text);
        color_current_text = ThemeManager.getColor(context.getResources(),
                "color.audio.track.current.text", R.color.color_audio_track_current_text);
    }

    /**
     * Maps a favorite's current id to the id that getItemId returns; it does not decide which rows
     * exist.
     */
    private HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

    /**
     * A repeated id overwrites its earlier position. The adapter redraws on each call.
     */
    public synchronized void addItem(String id, int position) {
        mIdMap.put(id, position);
        L.d("Drag", "item[" + id + "] added to adapter with position[" + position + "]");
        notifyDataSetChanged();
    }

    /**
     * Unlike addItem, this does not trigger a redraw.
     */
    public synchronized void removeItem(String id) {
        if (mIdMap.containsKey(id)) {
            mIdMap.remove(id);
        }
    }

    @Override
    public int getCount() {

        // The row count comes only from the fragment's collection: a missing fragment, a null
        // collection or an empty collection all give 0.
        if (listener == null || listener.collection() == null || listener.collection().isEmpty()) {
            return 0;
        }

        return listener.collection().size();
    }

    @Override
    public FavoriteItem getItem(int position) {

        // Positions outside 0 to size minus 1 return null instead of throwing.
        if (listener != null && listener.collection() != null && !listener.collection().isEmpty()
                && position >= 0 && position < listener.collection().size()) {
            return listener.collection().get(position);
        }

        return null;
    }

    /**
     * View references cached per inflated row; overlay_cover and not_available are used only by
     * this adapter.
     */
    public static class Holder {
        public ImageView frame;

        public ImageView button;

        public TextView track_name;

        public TextView artist_name;

        public TextView runtime;

        public ImageView favorite;

        public String ID;

        public View overlay_cover;

        public TextView not_available;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (listener == null) {
            return null;
        }

        final Holder holder;
        if (convertView == null) {
            // The row is inflated without a parent, and its colors, gradient and click listener
            // are set only once, here.
            convertView = inflater.inflate(layout, null);

            holder = new Holder();

            convertView.findViewById(R.id.box).setBackgroundColor(color);

            holder.frame = (ImageView) convertView.findViewById(R.id.current_audio_track);
            UIUtils.setBackground(holder.frame, background_current);

            holder.button = (ImageView) convertView.findViewById(R.id.audio_item_play_pause);
            holder.track_name = (TextView) convertView.findViewById(R.id.audio_song_title);
            holder.artist_name = (TextView) convertView.findViewById(R.id.audio_name);
            holder.runtime = (TextView) convertView.findViewById(R.id.audio_time);
            holder.overlay_cover = convertView.findViewById(R.id.audio_item_dragged_background);

            holder.favorite = (ImageView) convertView.findViewById(R.id.audio_item_favorite);
            holder.not_available = (TextView) convertView.findViewById(R.id.audio_not_available);

            // The id comes from the view tag, so the tap removes whichever favorite was last bound
            // to this recycled row.
            holder.favorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnFavoriteRemovedAtPosition((String) v.getTag());
                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Text is rebound only when the position resolves to an item.
        FavoriteItem item = getItem(position);

        if (item != null) {
            holder.ID = item.id;

            DataModel dm = FE.getDataModelFromCache(item.getCurrentId());
            if (dm != null && dm.isLoaded()) {
                // A duration of 0 means it has not been filled in yet. The runtime is taken from
                // the loaded content model for the fragment's type and stored on the item, so
                // later renders skip the lookup.
                if (item.duration == 0) {
                    if (listener.favoriteType == EnumFavoriteItemType.VIDEO) {
                        item.duration = ((VideoContentModel) dm.contentObject()).RuntimeInMilliSeconds;
                    } else if (listener.favoriteType == EnumFavoriteItemType.AUDIO) {
                        item.duration = ((AudioContentModel) dm.contentObject()).Runtime;
                    }
                }
            }

            // Null fields clear the old text of the recycled row.
            holder.artist_name.setText(item.artist != null ? item.artist : "");
            holder.track_name.setText(item.title != null ? item.title : "");
            // Localized label looked up by key, with the app string resource as its fallback.
            holder.not_available.setText(Helper.getLanguageResource("favorites.not.available",
                    mContext.getResources().getString(R.string.favorites_not_available)));
            holder.runtime.setText(Helper.getTimeString(item.duration));
            // The tag holds the current id rather than holder.ID, and it is what removal requests
            // and getItemId key on.
            holder.favorite.setTag(item.getCurrentId());
        }

        // Video favorites are never shown as the current track, so every style is reset for the
        // recycled row.
        if (listener.favoriteType == EnumFavoriteItemType.VIDEO) {
            ThemeManager.setImageViewDrawable(mContext.getResources(), holder.favorite,
                    "favorite_remove", R.drawable.theme_favorite_remove);

            holder.frame.setVisibility(View.GONE);
            holder.track_name.setTextColor(color_text);
            if (!FE.isTablet()) {
                holder.track_name.setSelected(false);
                holder.track_name.setFocusable(false);
                holder.track_name.setFocusableInTouchMode(false);
                holder.track_name.setEllipsize(TextUtils.TruncateAt.END);
            }
            holder.artist_name.setTextColor(color_text);
            holder.runtime.setTextColor(color_text);
            holder.not_available.setTextColor(color_text);
            ThemeManager.setImageViewDrawable(mContext.getResources(), holder.button,
                    "audio_item_play_button", R.drawable.theme_audio_item_play_button);

            // Entitlement needs both presence in the favorites store and AVoD_ON. Here the "not
            // available" label also appears when AVoD is off.
            boolean isEntitled = FE.favorites.getVideoById(holder.ID).present
                    && FE.AVoD_ON;

            holder.frame.setAlpha(isEntitled ? 1.0f : 0.5f);
            holder.button.setAlpha(isEntitled ? 1.0f : 0.5f);
            holder.track_name.setAlpha(isEntitled ? 1.0f : 0.5f);
            holder.artist_name.setAlpha(isEntitled ? 1.0f : 0.5f);
            holder.runtime.setAlpha(isEntitled ? 1.0f : 0.5f);
            holder.overlay_cover.setAlpha(isEntitled ? 1.0f : 0.5f);

            holder.not_available.setAlpha(isEntitled ? 1.0f : 0.5f);
            holder.not_available.setVisibility(isEntitled ? View.GONE : View.VISIBLE);

            holder.favorite.setAlpha(1.0f);

        } else if (listener.favoriteType == EnumFavoriteItemType.AUDIO) {

            // Highlighted only when the "Favorites" collection is the current one, the player is
            // not stopped and this position is its current track index.
            if (position == FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex
                    && FE.audioPlayerState() != MusicService.State.Stopped
                    && FE.currentAudioCollectionId().equals("Favorites")) {
                ThemeManager.setImageViewDrawable(mContext.getResources(), holder.favorite,
                        "favorite_remove_current_track",
                        R.drawable.theme_favorite_remove_current_track);

                holder.frame.setVisibility(View.VISIBLE);
                holder.track_name.setTextColor(color_current_text);
                if (!FE.isTablet()) {
                    holder.track_name.setSelected(true);
                    holder.track_name.setFocusable(true);
                    holder.track_name.setFocusableInTouchMode(true);
                    holder.track_name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    holder.track_name.setMarqueeRepeatLimit(-1);
                }
                holder.artist_name.setTextColor(color_current_text);
                holder.runtime.setTextColor(color_current_text);
                holder.not_available.setTextColor(color_current_text);

                // set pause button on running audio collection
                ThemeManager.setImageViewDrawable(mContext.getResources(), holder.button,
                        FE.audioPlayerState() == MusicService.State.Playing
                                && FE.currentAudioCollectionId()
                                        .equalsIgnoreCase("Favorites") ? "audio_item_pause_button"
                                : "audio_item_play_button_current_track",
                        FE.audioPlayerState() == MusicService.State.Playing
                                && FE.currentAudioCollectionId()
                                        .equalsIgnoreCase("Favorites") ? R.drawable.theme_audio_item_pause_button
                                : R.drawable.theme_audio_item_play_button_current_track);

            } else {
                // Resets highlight styling that a recycled row may still carry from an earlier
                // current track.
                ThemeManager.setImageViewDrawable(mContext.getResources(), holder.favorite,
                        "favorite_remove", R.drawable.theme_favorite_remove);

                holder.frame.setVisibility(View.GONE);
                holder.track_name.setTextColor(color_text);
                if (!FE.isTablet()) {
                    holder.track_name.setSelected(false);
                    holder.track_name.setFocusable(false);
                    holder.track_name.setFocusableInTouchMode(false);
                    holder.track_name.setEllipsize(TextUtils.TruncateAt.END);
                }
                holder.artist_name.setTextColor(color_text);
                holder.runtime.setTextColor(color_text);
                holder.not_available.setTextColor(color_text);
                ThemeManager.setImageViewDrawable(mContext.getResources(), holder.button,
                        "audio_item_play_button", R.drawable.theme_audio_item_play_button);
            }

            // Audio rows dim unless AVoD_ON is set and the track is present. Unlike video rows,
            // the "not available" label below depends only on presence, so with AVoD off a present
            // track is dimmed without the label.
            boolean trackPresent = FE.favorites.getAudioTrackById(holder.ID).present;

            holder.frame.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);
            holder.button.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);
            holder.track_name.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);
            holder.artist_name.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);
            holder.runtime.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);
            holder.overlay_cover.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);

            holder.not_available.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);
            holder.not_available.setVisibility(!trackPresent ? View.VISIBLE : View.GONE);

            holder.favorite.setAlpha(1.0f);
        }

        return convertView;
    }

    /**
     * Returned by getItemId when no mapped id is found.
     */
    private static final int INVALID_ID = -1;

    /**
     * Returns the position stored in mIdMap for the row's current id, otherwise -1. Example: after
     * addItem("a", 3), a row whose item has current id "a" reports 3.
     */
    @Override
    public long getItemId(int position) {

        if (position >= 0 || position < mIdMap.size()) {
            FavoriteItem item = getItem(position);
            if (item != null && mIdMap.containsKey(item.getCurrentId())) {
                return mIdMap.get(item.getCurrentId());
            }
        }

        return INVALID_ID;
    }

    /**
     * Stable ids are reported only on API levels below KitKat.
     */
    @Override
    public boolean hasStableIds() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }
}
