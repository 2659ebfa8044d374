/*
 * Keeps the user's audio and video favorites as two in-memory lists that mirror what the Json
 * helper stores. init must run first: it stores the Context used by every read and save, registers
 * a Favorites data model in the FE cache and loads both lists. Each add, remove or swap edits the
 * live list, sets or renumbers the items' index fields to match list positions, writes the whole
 * list back through Json and reports the change to EventManager analytics. Audio changes are also
 * mirrored into the shuffled list of the Favorites audio collection state model. Most methods
 * synchronize on the instance.
 */
package de.briredex.ife.bc.manager;

import android.content.Context;
import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.FavoritesActivity;
import de.briredex.ife.bc.enums.EnumAnalyticsEventType;
import de.briredex.ife.bc.enums.EnumFavoriteItemType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.Json;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.DataModelType;
import de.briredex.ife.bc.model.FavoriteItem;
import de.briredex.ife.bc.model.content.AudioContentModel;
import de.briredex.ife.bc.model.content.VideoContentModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Favorites {

    /**
     * The getters below hand out both lists directly, so callers see and can change the same
     * objects.
     */
    private final List<FavoriteItem> audioFavorites = new ArrayList<FavoriteItem>();
    private final List<FavoriteItem> videoFavorites = new ArrayList<FavoriteItem>();
    /**
     * Set by init; Json reads and saves go through it, so before init they receive null.
     */
    private Context context;

    /**
     * Returns the live list for AUDIO or VIDEO, and null for any other value.
     */
    public synchronized List<FavoriteItem> getFavoritesByType(EnumFavoriteItemType type) {
        switch (type) {
            case AUDIO:
                return audioFavorites();
            case VIDEO:
                return videoFavorites();
        }

        return null;
    }

    public synchronized List<FavoriteItem> audioFavorites() {
        return audioFavorites;
    }

    public synchronized List<FavoriteItem> videoFavorites() {
        return videoFavorites;
    }

    public void init(Context context) {
        L.d("Favorites", "init called");
        // Registers a Favorites data model only once, with its title taken from a language
        // resource.
        if (!FE.doesDataModelCacheHasModel("Favorites")) {
            DataModel m = new DataModel("Favorites", new DataModelType("Favorites", FavoritesActivity.class));
            m.setTitle(Helper.getLanguageResource(context, R.string.filter_language_audio, "filter.language.audio"));
            FE.putDataModelInCache(m);
        }

        // Stored before the reads below, which load through this context.
        this.context = context;

        readAudioFavorites();
        readVideoFavorites();
    }


    public synchronized FavoriteItem getVideoAtPosition(int position) {
        // Returns null for an empty list, a position outside 0..size-1 or a null entry.
        if (videoFavorites().size() > 0 && (position > -1 && position < videoFavorites().size())) {
            if (videoFavorites().get(position) != null) {
                return videoFavorites().get(position);
            }
        }
        return null;
    }

    public synchronized FavoriteItem getVideoById(String videoId) {
        if (hasVideoFavorites() && !TextUtils.isEmpty(videoId)) {
            for (int i = 0; i < videoFavorites().size(); i++) {
                FavoriteItem fi = videoFavorites().get(i);
                // Matches either the current id or the stored id; null entries are skipped, and an
                // empty videoId returns null.
                if (fi != null && (videoId.equals(fi.getCurrentId()) || videoId.equals(fi.id))) {
                    return videoFavorites().get(i);
                }
            }
        }
        return null;
    }

    public synchronized void addVideoToFavorites(String videoId, VideoContentModel videoContentModel) {
        DataModel dataModel = FE.getDataModelFromCache(videoId);
        // Only items already in the data model cache can be added, and an id that is already a
        // favorite is ignored.
        if (dataModel != null) {
            if (getVideoById(videoId) == null) {
                FavoriteItem item = new FavoriteItem(EnumFavoriteItemType.VIDEO);
                // The item keeps the file name part of the id plus the dynamic prefix from the
                // path, not the full id.
                item.id = StringHelper.getFileNameFromUrl(videoId);
                item.title = dataModel.getTitle();
                item.artist = dataModel.getSubTitle();
                item.duration = videoContentModel.RuntimeInMilliSeconds;
                item.prefix = StringHelper.getDynamicPrefixFromPath(videoId);
                L.d("Favorites", "addToFavorites called with id: " + videoId + " and prefix: " + item.prefix);
                videoFavorites().add(item);
                // The index is set to the position indexOf reports for the item just appended.
                videoFavorites().get(videoFavorites().indexOf(item)).index = videoFavorites().indexOf(item);
                Json.VIDEOFAVORITES.saveFavorites(context, videoFavorites());
                // Reloads from storage after saving, so the list then holds the items as read back
                // rather than the object just built.
                readVideoFavorites();
                EventManager.I.eventRegisterAnalytics(videoId, EnumAnalyticsEventType.CONTENTITEM_FAVORITES_ADD);
            }
        }
    }

    private synchronized void readVideoFavorites() {
        // Replaces the whole list with the stored one.
        if (videoFavorites().size() > 0) videoFavorites().clear();
        videoFavorites().addAll(generateFavoritesListForType(EnumFavoriteItemType.VIDEO));
    }

    private synchronized void readAudioFavorites() {
        if (audioFavorites().size() > 0) audioFavorites().clear();
        audioFavorites().addAll(generateFavoritesListForType(EnumFavoriteItemType.AUDIO));

        // Appends each loaded item's current id to the Favorites collection's shuffled list, which
        // is then reshuffled.
        for (FavoriteItem item : audioFavorites()) {
            FE.getAudioCollectionStateModelForId("Favorites").getShuffledList().add(item.getCurrentId());
        }

        FE.getAudioCollectionStateModelForId("Favorites").reshuffle();
    }


    public synchronized FavoriteItem getAudioTrackAtPosition(int position) {
        if (audioFavorites().size() > 0 && (position > -1 && position < audioFavorites().size())) {
            if (audioFavorites().get(position) != null) {
                return audioFavorites().get(position);
            }
        }
        return null;
    }

    public synchronized FavoriteItem getAudioTrackById(String item) {
        if (hasAudioFavorites()) {
            for (int i = 0; i < audioFavorites().size(); i++) {
                // Unlike the video lookup, entries are not checked for null; a match on either the
                // current id or the stored id counts.
                if (audioFavorites().get(i).getCurrentId().equals(item) || audioFavorites().get(i).id.equals(item)) {
                    return audioFavorites().get(i);
                }
            }
        }
        return null;
    }

    public synchronized void addAudioTrackToFavorites(String id, AudioContentModel audioContentModel) {

        //check if exists audio track id
        DataModel dataModel = FE.getDataModelFromCache(id);
        if (dataModel != null) {
            if (getAudioTrackById(id) == null) {
                FavoriteItem item = new FavoriteItem(EnumFavoriteItemType.AUDIO);
                item.id = StringHelper.getFileNameFromUrl(id);
                item.artist = audioContentModel.Artist;
                item.title = audioContentModel.Title;
                item.duration = audioContentModel.Runtime;
                item.prefix = StringHelper.getDynamicPrefixFromPath(id);
                L.d("Favorites", "addToFavorites called with id: " + id + " and data: " + item.title + "/" + item.artist);
                audioFavorites().add(item);
                int itemIndex = audioFavorites().indexOf(item);
                audioFavorites().get(itemIndex).index = itemIndex;
                // The shuffled list gets the full id passed in, while item.id holds only its file
                // name part. Unlike the video add, the list is not reloaded after saving.
                FE.getAudioCollectionStateModelForId("Favorites").getShuffledList().add(id);
                FE.getAudioCollectionStateModelForId("Favorites").reshuffle();
                Json.AUDIOFAVORITES.saveFavorites(context, audioFavorites());
                EventManager.I.eventRegisterAnalytics(id, EnumAnalyticsEventType.CONTENTITEM_FAVORITES_ADD);
            }
        }
    }

    public synchronized void removeFromFavorites(FavoriteItem item) {
        // Dispatches on the item's type and removes by its current id; any other type throws.
        if (item.type == EnumFavoriteItemType.AUDIO) {
            removeAudioTrackFromFavorites(item.getCurrentId());
        } else if (item.type == EnumFavoriteItemType.VIDEO) {
            removeVideoFromFavorites(item.getCurrentId());
        } else {
            throw new UnsupportedOperationException("Some wrong item with no type: " + item.getCurrentId());
        }
    }

    public synchronized void removeVideoFromFavorites(String id) {
        int removeIdx = -1;
        for (FavoriteItem item : videoFavorites()) {
            // Compares case-insensitively and keeps scanning, so the last match wins.
            if (item.getCurrentId().equalsIgnoreCase(id)) {
                removeIdx = videoFavorites().indexOf(item);
            }
        }

        if (removeIdx > -1) {
            videoFavorites().remove(removeIdx);
        }

        // Renumbers every index to its new position.
        for (int i = 0; i < videoFavorites().size(); i++) {
            videoFavorites().get(i).index = i;
        }

        // Saves and reports the removal even when no item matched.
        Json.VIDEOFAVORITES.saveFavorites(context, videoFavorites());
        EventManager.I.eventRegisterAnalytics(id, EnumAnalyticsEventType.CONTENTITEM_FAVORITES_REMOVE);
    }

    public synchronized void removeAudioTrackFromFavorites(String id) {

        int removeIdx = -1;
        for (FavoriteItem item : audioFavorites()) {
            if (item.getCurrentId().equalsIgnoreCase(id)) {
                removeIdx = audioFavorites().indexOf(item);
            }
        }

        if (removeIdx > -1 && removeIdx < audioFavorites().size()) {
            audioFavorites().remove(removeIdx);
        }

        for (int i = 0; i < audioFavorites().size(); i++) {
            audioFavorites().get(i).index = i;
        }

        // List.remove(Object) drops only the first equal entry from the shuffled list.
        FE.getAudioCollectionStateModelForId("Favorites").getShuffledList().remove(id);
        Json.AUDIOFAVORITES.saveFavorites(context, audioFavorites());
        EventManager.I.eventRegisterAnalytics(id, EnumAnalyticsEventType.CONTENTITEM_FAVORITES_REMOVE);
    }

    /**
     * Reads the stored list for the type, not the in-memory one; other types give null.
     */
    public List<FavoriteItem> generateFavoritesListForType(EnumFavoriteItemType type) {
        switch (type) {
            case AUDIO:
                return Json.AUDIOFAVORITES.readFavorites(context);
            case VIDEO:
                return Json.VIDEOFAVORITES.readFavorites(context);
        }
        return null;
    }


    public synchronized int indexOfTrack(String id, EnumFavoriteItemType enumFavoriteItemType) {
        // Returns the first position whose stored id or current id equals id exactly, or -1 when
        // the list is null, empty or has no match.
        if (getFavoritesByType(enumFavoriteItemType) != null && getFavoritesByType(enumFavoriteItemType).size() > 0) {
            for (int i = 0; i < getFavoritesByType(enumFavoriteItemType).size(); i++) {
                if (getFavoritesByType(enumFavoriteItemType).get(i).id.equals(id) || getFavoritesByType(enumFavoriteItemType).get(i).getCurrentId().equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public synchronized void swapItems(EnumFavoriteItemType enumFavoriteItemType, int currPosition, int targetPosition) {
        // Only the upper bounds are checked, so negative positions must not be passed. Example:
        // swapping 0 and 2 in [A, B, C] sets A.index to 2 and C.index to 0, then the list becomes
        // [C, B, A], so each index still equals its position.
        if (currPosition < getFavoritesByType(enumFavoriteItemType).size() && targetPosition < getFavoritesByType(enumFavoriteItemType).size()) {
            getFavoritesByType(enumFavoriteItemType).get(currPosition).index = targetPosition;
            getFavoritesByType(enumFavoriteItemType).get(targetPosition).index = currPosition;
            // The reordered list is saved to the store that matches the type.
            Collections.swap(getFavoritesByType(enumFavoriteItemType), currPosition, targetPosition);
            (enumFavoriteItemType == EnumFavoriteItemType.AUDIO ? Json.AUDIOFAVORITES : Json.VIDEOFAVORITES)
                    .saveFavorites(context, getFavoritesByType(enumFavoriteItemType));
        }
    }


    public synchronized boolean isAudioTrackInFavorites(String id) {
        return getAudioTrackById(id) != null;
    }

    public synchronized boolean isVideoInFavorites(String videoId) {
        return getVideoById(videoId) != null;
    }

    public synchronized boolean notEmpty() {
        return hasAudioFavorites() || hasVideoFavorites();
    }

    public synchronized boolean hasAudioFavorites() {
        return audioFavorites().size() > 0;
    }

    public synchronized boolean hasVideoFavorites() {
        return videoFavorites().size() > 0;
    }

    public synchronized boolean haveOnlyAudioFavorites() {
        return hasAudioFavorites() && !hasVideoFavorites();
    }

    public synchronized boolean haveOnlyVideoFavorites() {
        return hasVideoFavorites() && !hasAudioFavorites();
    }

    public synchronized boolean haveBothFavorites() {
        return hasVideoFavorites() && hasAudioFavorites();
    }

    public synchronized int size() {
        // Every branch comes to the sum of the two list sizes, which is 0 when both are empty.
        if (notEmpty()) {
            if (hasAudioFavorites() && hasVideoFavorites()) {
                return audioFavorites().size() + videoFavorites().size();
            } else if (hasAudioFavorites()) {
                return audioFavorites().size();
            } else if (hasVideoFavorites()) {
                return videoFavorites().size();
            }
        }
        return 0;
    }

    public synchronized int findNextValidAudioTrack(int currentPosition) {
        // Scans from the start, not from currentPosition: [absent, present, present] with
        // currentPosition 2 gives 1. currentPosition is returned only when no track is present.
        for (int i = 0; i < audioFavorites().size(); i++) {
            if (audioFavorites().get(i).present) return i;
        }
        return currentPosition;
    }

    public synchronized void setAudioTrackPresentAtId(String id, boolean present) {
        if (id != null && id.length() > 0) {
            FavoriteItem item = getAudioTrackById(id);
            if (item != null) {
                item.present = present;
                // Presence is mirrored into the Favorites audio collection state model.
                FE.getAudioCollectionStateModelForId("Favorites").setTrackPresence(id, present);
            } else {
                L.w(getClass().getSimpleName(), " can't set isPresent for audio track with id[" + id + "] not found in favorites");
            }
        }
    }

    public synchronized void setVideoPresentAtId(String videoId, boolean present) {
        if (videoId != null && videoId.length() > 0) {
            FavoriteItem item = getVideoById(videoId);
            if (item != null) {
                // Video presence is kept only on the item.
                item.present = present;
            } else {
                L.w(getClass().getSimpleName(), " can't set isPresent for video with id[" + videoId + "] not found in favorites");
            }
        }
    }

    /**
     * Position-based overload: removes by index, then drops the first matching id from the
     * shuffled list if it is there.
     */
    public synchronized void removeAudioTrackFromFavorites(int index) {
        if (index >= 0 && index < audioFavorites().size()) {
            String track_id = audioFavorites().get(index).getCurrentId();
            audioFavorites().remove(index);
            for (int i = 0; i < audioFavorites().size(); i++) {
                audioFavorites().get(i).index = i;
            }
            int shuffledIndex = FE.getAudioCollectionStateModelForId("Favorites").getShuffledList().indexOf(track_id);
            if (shuffledIndex > -1) {
                FE.getAudioCollectionStateModelForId("Favorites").getShuffledList().remove(shuffledIndex);
            }
            Json.AUDIOFAVORITES.saveFavorites(context, audioFavorites());
            EventManager.I.eventRegisterAnalytics(track_id, EnumAnalyticsEventType.CONTENTITEM_FAVORITES_REMOVE);

        }
    }

    public synchronized void removeVideoFromFavorites(int currentPosition) {
        if (currentPosition >= 0 && currentPosition < videoFavorites().size()) {
            String videoId = videoFavorites().get(currentPosition).getCurrentId();
            videoFavorites().remove(currentPosition);
            for (int i = 0; i < videoFavorites().size(); i++) {
                videoFavorites().get(i).index = i;
            }
            Json.VIDEOFAVORITES.saveFavorites(context, videoFavorites());
            // Unlike the audio removal, the list is reloaded from storage after saving.
            readVideoFavorites();
            EventManager.I.eventRegisterAnalytics(videoId, EnumAnalyticsEventType.CONTENTITEM_FAVORITES_REMOVE);
        }
    }
}
