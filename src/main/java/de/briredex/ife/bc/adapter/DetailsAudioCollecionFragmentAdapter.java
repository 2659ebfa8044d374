/*
 * Shows the tracks of one audio collection as list rows, each with title, artist, runtime, a
 * play/pause icon and a favorite toggle. Callers fill it by passing track ids with their list
 * positions to addItem. getView looks up each track's metadata once through the FE data-model
 * cache and keeps it in a local map. It then styles the row by comparing its position with the
 * current track index of the collection that is playing or of this collection's saved state.
 * Favorite taps are only passed on to the registered listener, and the adapter then redraws so the
 * icons follow the favorites store.
 */
package de.briredex.ife.bc.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.content.AudioContentModel;
import de.briredex.ife.bc.service.MusicService;

import java.util.HashMap;

public class DetailsAudioCollecionFragmentAdapter extends AbstractAdapter {

    /**
     * Row layout shared with the favorites list adapter, so both lists look the same.
     */
    private final static int layout = R.layout.audio_item;

    /**
     * Track ids keyed by list position; the SparseArray keeps keys sorted, and rows are read back
     * by index in that order.
     */
    private final SparseArray<String> trackList = new SparseArray<String>();

    /**
     * Metadata per track id, filled lazily in getView; clear() leaves it alone, so a track's data
     * model is read only once per adapter.
     */
    private final HashMap<String, AudioData> itemsCache = new HashMap<String, AudioData>();

    private final int color;

    private final int color_text;

    private final int color_current_text;

    /**
     * Id of the collection this adapter shows, compared with FE's current collection id to decide
     * whether this list is the one playing.
     */
    private final String ID;

    /**
     * Receives favorite add/remove requests from the row buttons; when it is null, taps only
     * trigger a redraw.
     */
    private OnFavoriteChangeListener listener;

    /**
     * Vertical two-color gradient set as the background of each row's current-track frame; the
     * frame is only shown for the highlighted row.
     */
    private GradientDrawable background_current;

    public void setOnFavoriteChangeListener(final OnFavoriteChangeListener listener) {
        this.listener = listener;
    }

    public static interface OnFavoriteChangeListener {
        public void OnFavoriteAdded(String ID);

        public void OnFavoriteRemoved(String ID);
    }

    /**
     * Passes null as the data to the base adapter, because items are kept in trackList instead.
     * Each color is read through ThemeManager under a theme key, with the app color resource as
     * its fallback.
     */
    public DetailsAudioCollecionFragmentAdapter(final Context context, final String collectionId) {
        super(context, null);

        color = ThemeManager.getColor(context.getResources(), "color.audio.track",
                R.color.color_audio_track);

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

        ID = collectionId;
    }

    /**
     * Only the first id given for a position is kept, so addItem("x", 2) followed by addItem("y",
     * 2) leaves "x" at position 2.
     */
    @Override
    public synchronized void addItem(String trackId, int position) {
        synchronized (mItemsLock) {
            if (trackList.get(position) == null) {
                trackList.append(position, trackId);
            }
        }
    }

    /**
     * Returns the live array, not a copy, so changes made by the caller show up in this adapter
     * directly.
     */
    public SparseArray<String> getItems() {
        return trackList;
    }

    @Override
    public int getCount() {
        return trackList.size();
    }

    /**
     * Reads by index, not by key: after adding positions 0, 5 and 9, getItem(1) returns the id
     * stored under key 5.
     */
    @Override
    public String getItem(int position) {
        return trackList.valueAt(position);
    }

    @Override
    public synchronized void clear() {
        synchronized (mItemsLock) {
            trackList.clear();
        }
    }

    /**
     * Holds only the fields the row shows, so a row can be drawn without reading the data model
     * again.
     */
    public static class AudioData {
        public String Artist;

        public String Title;

        public long RuntimeInMilliSeconds;
    }

    /**
     * View references cached on each inflated row so recycled rows skip findViewById. ID is the
     * track id last bound to the row.
     */
    public static class Holder {
        public ImageView frame;

        public ImageView button;

        public TextView track_name;

        public TextView artist_name;

        public TextView runtime;

        public ImageView favorite;

        public String ID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Holder holder;
        // Inflated rows get their fixed colors, background and click listener once; a recycled row
        // keeps them, and only its content is rebound below.
        if (convertView == null) {
            convertView = li.inflate(layout, null);

            holder = new Holder();

            convertView.findViewById(R.id.box).setBackgroundColor(color);

            holder.frame = (ImageView) convertView.findViewById(R.id.current_audio_track);
            UIUtils.setBackground(holder.frame, background_current);

            holder.button = (ImageView) convertView.findViewById(R.id.audio_item_play_pause);
            holder.track_name = (TextView) convertView.findViewById(R.id.audio_song_title);
            holder.artist_name = (TextView) convertView.findViewById(R.id.audio_name);
            holder.runtime = (TextView) convertView.findViewById(R.id.audio_time);
            holder.favorite = (ImageView) convertView.findViewById(R.id.audio_item_favorite);

            // The listener is attached once per inflated row, so it reads the track id from the
            // view tag at click time rather than capturing a position.
            holder.favorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The current favorites state picks the request: a track already in favorites
                    // asks for removal, any other track asks to be added.
                    if (FE.favorites.isAudioTrackInFavorites(v.getTag().toString())) {
                        if (listener != null) {
                            listener.OnFavoriteRemoved(v.getTag().toString());
                        }
                    } else {
                        if (listener != null) {
                            listener.OnFavoriteAdded(v.getTag().toString());
                        }
                    }

                    // Redraws all rows so the favorite icon reflects whatever change the listener
                    // made.
                    notifyDataSetChanged();
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.ID = getItem(position);

        // put into cache
        if (!itemsCache.containsKey(getItem(position))) {
            // Metadata is cached only once the data model is loaded and holds audio content;
            // otherwise the row stays blank and the lookup is tried again on the next getView.
            DataModel dm = FE.getDataModelFromCache(getItem(position));
            if (dm.isLoaded() && dm.contentObject() instanceof AudioContentModel) {
                final AudioContentModel audioContent = (AudioContentModel) dm.contentObject();
                final AudioData data = new AudioData();
                data.Artist = audioContent.Artist;
                data.Title = audioContent.Title;
                data.RuntimeInMilliSeconds = audioContent.Runtime;
                itemsCache.put(getItem(position), data);
            }
        }

        // Both branches overwrite all three texts, because a recycled row would otherwise still
        // show the previous track.
        final AudioData data = itemsCache.get(getItem(position));
        if (data != null) {
            // Null fields clear the old text of the recycled row.
            holder.artist_name.setText(data.Artist != null ? data.Artist : "");
            holder.track_name.setText(data.Title != null ? data.Title : "");
            holder.runtime.setText(Helper.getTimeString(data.RuntimeInMilliSeconds));
        } else {
            holder.artist_name.setText("");
            holder.track_name.setText("");
            holder.runtime.setText("");
        }

        // Stores the track id that the favorite click handler reads.
        holder.favorite.setTag(getItem(position));

        // Highlighted with a live play state only when this collection is the one currently
        // playing and this row is its current track; the button then shows pause while the player
        // is Playing and the current-track play icon otherwise.
        if (FE.currentAudioCollectionId() != null
                && FE.currentAudioCollectionId().equals(ID)
                && position == FE.getCurrentAudioCollectionState().currentTrackIndex) {
            ThemeManager.setImageViewDrawable(holder.frame.getContext().getResources(),
                    holder.favorite, FE.favorites.isAudioTrackInFavorites(getItem(position))
                            ? "favorite_remove_current_track" : "favorite_add_current_track",
                    FE.favorites.isAudioTrackInFavorites(getItem(position))
                            ? R.drawable.theme_favorite_remove_current_track
                            : R.drawable.theme_favorite_add_current_track);

            holder.frame.setVisibility(View.VISIBLE);
            holder.track_name.setTextColor(color_current_text);
            // On phones the title of the highlighted row scrolls as an endless marquee; a TextView
            // needs to be selected for its marquee to run.
            if (!FE.isTablet()) {
                holder.track_name.setSelected(true);
                holder.track_name.setFocusable(true);
                holder.track_name.setFocusableInTouchMode(true);
                holder.track_name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.track_name.setMarqueeRepeatLimit(-1);
            }
            holder.artist_name.setTextColor(color_current_text);
            holder.runtime.setTextColor(color_current_text);
            // set pause button on running audio collection
            ThemeManager.setImageViewDrawable(holder.frame.getContext().getResources(),
                    holder.button,
                    FE.audioPlayerState() == MusicService.State.Playing ? "audio_item_pause_button"
                            : "audio_item_play_button_current_track",
                    FE.audioPlayerState() == MusicService.State.Playing
                            ? R.drawable.theme_audio_item_pause_button
                            : R.drawable.theme_audio_item_play_button_current_track);
        } else if (position == FE.getAudioCollectionStateModelForId(ID).currentTrackIndex) {
            // This collection is not the one playing, but its saved state points at this row, so
            // the row is highlighted the same way and always shows the current-track play icon.
            ThemeManager.setImageViewDrawable(holder.frame.getContext().getResources(),
                    holder.favorite, FE.favorites.isAudioTrackInFavorites(getItem(position))
                            ? "favorite_remove_current_track" : "favorite_add_current_track",
                    FE.favorites.isAudioTrackInFavorites(getItem(position))
                            ? R.drawable.theme_favorite_remove_current_track
                            : R.drawable.theme_favorite_add_current_track);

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
            ThemeManager.setImageViewDrawable(holder.frame.getContext().getResources(),
                    holder.button, "audio_item_play_button_current_track",
                    R.drawable.theme_audio_item_play_button_current_track);
        } else {
            // Plain row: the highlight frame is hidden and colors reset, and on phones the marquee
            // settings are undone, which a recycled highlighted row needs.
            ThemeManager.setImageViewDrawable(holder.frame.getContext().getResources(),
                    holder.favorite, FE.favorites.isAudioTrackInFavorites(getItem(position))
                            ? "favorite_remove" : "favorite_add",
                    FE.favorites.isAudioTrackInFavorites(getItem(position))
                            ? R.drawable.theme_favorite_remove : R.drawable.theme_favorite_add);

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
            ThemeManager.setImageViewDrawable(holder.frame.getContext().getResources(),
                    holder.button, "audio_item_play_button",
                    R.drawable.theme_audio_item_play_button);
        }

        // in case of AVoD check if track is contained in the collection
        boolean trackPresent = FE.getAudioCollectionStateModelForId(ID).isTrackPresent(
                holder.ID);
        // Rows are dimmed to half opacity unless AVoD_ON is set and the collection's state reports
        // the track as present; either condition failing is enough.
        holder.frame.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);
        holder.button.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);
        holder.track_name.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);
        holder.artist_name.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);
        holder.runtime.setAlpha((FE.AVoD_ON && trackPresent) ? 1.0f : 0.5f);

        return convertView;
    }
}
