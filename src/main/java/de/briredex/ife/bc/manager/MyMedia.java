/*
 * Keeps the user's media list as MyMediaItem objects loaded from persisted JSON and mirrors it as
 * child ids of a cached DataModel stored under "MyMedia". init() must run first, since it sets the
 * context used for saving and creates the list. The items list and the model's children list are
 * kept in the same order, because lookups by id take an index from the children list and read
 * items at that index. Playback-state updates add the item if it is not yet present and then save
 * the whole list.
 */
package de.briredex.ife.bc.manager;

import android.content.Context;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.fragment.MyMediaFragment;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.Json;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.AudioCollectionStateModel;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.DataModelType;
import de.briredex.ife.bc.model.MyMediaItem;
import de.briredex.ife.bc.model.VideoStateModel;

import java.util.ArrayList;
import java.util.List;

public class MyMedia {

    private static final String TAG = "MyMedia";
    private Context context;
    private List<MyMediaItem> items;

    public MyMediaItem getItemAtIndex(int idx) {
        // Unlike getAtIndex, this checks both bounds and logs before returning null.
        if (items != null && idx < items.size() && idx >= 0) {
            return items.get(idx);
        } else {
            L.w(getClass().getSimpleName(), "where is no item in my media for at index[" + idx + "]");
            return null;
        }
    }

    public DataModel getDataModel() {
        // Creates the model only when the global cache lacks it, titled from the language resource
        // with "MyMedia" as default, then always returns the cached instance.
        if (!FE.doesDataModelCacheHasModel(TAG)) {
            L.d(TAG, "getDataModel will create new data model for favorites");
            DataModel myMediaModel = new DataModel(TAG, new DataModelType(TAG, MyMediaFragment.class));
            myMediaModel.setTitle(Helper.getLanguageResource("mymedia", "MyMedia"));
            FE.putDataModelInCache(myMediaModel);
        }
        return FE.getDataModelFromCache(TAG);
    }

    public void init(Context context) {
        L.d(TAG, "init called");
        this.context = context;
        // The list is rebuilt before the title is set, and the title is reset on every init.
        generateMyMediaList();
        DataModel dataModel = getDataModel();
        dataModel.setTitle(Helper.getLanguageResource("mymedia", "MyMedia"));
    }

    public MyMediaItem getAtIndex(int index) {
        if (notEmpty() && items.get(index) != null) {
            return items.get(index);
        } else {
            return null;
        }
    }

    public MyMediaItem getById(String id) {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                // Matches either the current id or the stored id and returns the first item that
                // matches.
                if (items.get(i).getCurrentId().equals(id) || items.get(i).id.equals(id)) {
                    return items.get(i);
                }
            }
        }
        return null;
    }

    // adds the cached data model with this id to my media (if not yet there) and returns its item
    public MyMediaItem addOrReturnItemForId(String id) {
        if (id == null) {
            L.i(TAG, "addOrReturnItemForId id is null? " + (id == null ? "YES" : "NO"));
            return null;
        }
        // Locking on MyMedia.class also covers the calls from the update methods below, which
        // already hold the same reentrant lock.
        synchronized (MyMedia.class) {
            if (getDataModel().getChildrenList().indexOf(id) == -1) {

                DataModel model = FE.getDataModelFromCache(id);
                L.i(TAG, "getDataModelFromCache is null? " + ((model == null) ? "YES" : "NO"));

                if (model == null) {
                    L.w(TAG, "add to mymedia called with id: " + id
                            + " but dataModel not in cache anymore");
                    return null;
                }

                MyMediaItem item = new MyMediaItem();
                // The stored id is the file name part of the given path and the prefix its dynamic
                // part, while the children list records getCurrentId().
                item.id = StringHelper.getFileNameFromUrl(id);
                item.type = model.getDataModelType().getType();
                item.prefix = StringHelper.getDynamicPrefixFromPath(id);
                if (item.title == null) {
                    item.title = model.getTitle();
                }

                L.d(TAG, "add to mymedia called with id: " + id + " and data: " + item.title + "/"
                        + item.type + "/" + item.artist + "/" + item.duration);

                // Appending to both lists in the same step keeps them in parallel order for the
                // index lookups below.
                items.add(item);
                getDataModel().addChild(item.getCurrentId());
                L.d(TAG, item.getCurrentId() + "///" + id);

            }
            // The list is saved on every call, even when the item already existed.
            Json.MYMEDIA.saveMyMedia(context, items);
            L.i("Index of " + String.valueOf(items.get(getDataModel().getChildrenList().indexOf(id))));
            return items.get(getDataModel().getChildrenList().indexOf(id));
        }
    }

    public void updateAudioCollectionState(String id, AudioCollectionStateModel state) {
        synchronized (MyMedia.class) {
            MyMediaItem item = addOrReturnItemForId(id);
            if (item != null) {
                // Copies track duration, position and index from the state onto the item before
                // saving.
                item.duration = state.currentTrackDuration;
                item.position = state.currentTrackPosition;
                item.index = state.currentTrackIndex;
                if (item.index < 0) {
                    // no track info (negative index): start from the first track
                    item.index = 0;
                }
                Json.MYMEDIA.saveMyMedia(context, items);
            } else {
                L.w("MyMedia", "updateAudioCollectionState failed for id: " + id);
            }
        }
    }

    public void updateVideoState(String id, VideoStateModel state) {
        synchronized (MyMedia.class) {
            MyMediaItem item = addOrReturnItemForId(id);
            if (item != null) {
                // Only duration and position are taken from video state; the index is left
                // unchanged.
                item.duration = state.videoDuration;
                item.position = state.videoPosition;
                Json.MYMEDIA.saveMyMedia(context, items);
            } else {
                L.w("MyMedia", "updateVideoState failed for id: " + id);
            }
        }
    }

    public Boolean notEmpty() {
        return (items != null && items.size() > 0);
    }

    public int size() {
        // The empty check runs outside the lock, so only the final size read is synchronized.
        if (notEmpty()) {
            synchronized (MyMedia.class) {
                return items.size();
            }
        } else {
            return 0;
        }
    }

    public int indexOf(String itemName) {
        // Returns the first index whose stored id or current id equals itemName, or -1 if none
        // matches.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(itemName)
                    || (items.get(i).getCurrentId() != null && items.get(i).getCurrentId().equals(itemName))) {
                return i;
            }
        }
        return -1;
    }

    public int findNextValidTrack(int item) {
        // always start from the beginning
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item marked present whatever the argument is; for present flags
            // [false, true, true] and item 2 the result is 1. The argument comes back only when no
            // item is present.
            if (items.get(i).present) {
                return i;
            }
        }
        return item;
    }

    private void generateMyMediaList() {
        L.d(TAG, "generateMyMediaList called");
        if (items == null) {
            items = new ArrayList<MyMediaItem>();
        }
        if (items.size() > 0) {
            items.clear();
        }
        // Children are cleared and re-added from the loaded items in the same order, restoring the
        // parallel order the index lookups depend on.
        if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0) {
            getDataModel().getChildrenList().clear();
        }
        items.addAll(Json.MYMEDIA.readMyMedia(context));
        for (MyMediaItem item : items) {
            getDataModel().addChild(item.getCurrentId());
        }
    }

}
