/*
 * Keeps an ordered list of playlist items, a current item and a set of listeners. Every add,
 * insert or remove first fires onPlaylistChanged, then may move the current item, which fires
 * onCurrentPlaylistItemChanged. The current item is stored as an object, not an index, so inserts
 * and removals before it do not change which item is current. Indexes passed in are not checked:
 * out-of-range values throw from ArrayList.
 */
package com.cytavex.hss.data;

import com.cytavex.hss.HSSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HSSPlaylist
{
    private ArrayList<HSSPlaylistItem> items;
    /**
     * Each listener maps to itself, so registering the same listener twice keeps one entry.
     */
    private HashMap<HSSPlaylistListener, HSSPlaylistListener> listeners;
    private HSSPlaylistItem currentItem;

    public HSSPlaylist() {
        super();
        this.items = new ArrayList<HSSPlaylistItem>();
        this.listeners = new HashMap<HSSPlaylistListener, HSSPlaylistListener>();
        this.currentItem = null;
    }

    public List<HSSPlaylistItem> items() {
        return new ArrayList<HSSPlaylistItem>(this.items);
    }

    public void addItem(final HSSPlaylistItem item) {
        this.items.add(item);
        this.notifyListeners();
        // Only the very first item becomes current on its own. Later additions leave the current
        // item as it is.
        if (this.items.size() == 1) {
            this.setCurrentItem(0);
        }
    }

    public void insertItem(final HSSPlaylistItem item, final int n) {
        this.items.add(n, item);
        this.notifyListeners();
        if (this.items.size() == 1) {
            this.setCurrentItem(0);
        }
    }

    private void notifyListeners() {
        // Iterates a copy, so a listener may register or unregister during the callback.
        final Iterator<HSSPlaylistListener> iterator = new ArrayList<HSSPlaylistListener>(this.listeners.values()).iterator();
        while (iterator.hasNext()) {
            iterator.next().onPlaylistChanged();
        }
    }

    public void removeItem(final int n) {
        this.items.remove(n);
        this.notifyListeners();
        // contains compares by equals, so the current item is cleared only when no equal item
        // remains in the list.
        if (this.currentItem != null && !this.items.contains(this.currentItem)) {
            this.setCurrentItem(-1);
        }
    }

    public void setCurrentItem(final int n) {
        if (n >= 0) {
            // An index at or past the size throws. Listeners are notified even when the item does
            // not change.
            this.currentItem = this.items.get(n);
        }
        else {
            this.currentItem = null;
        }
        final ArrayList<HSSPlaylistListener> list = new ArrayList<HSSPlaylistListener>(this.listeners.values());
        HSSLog.d("HSSPlaylist", "setCurrentItem with index "+n);
        for (final HSSPlaylistListener hssPlaylistListener : list) {
            hssPlaylistListener.onCurrentPlaylistItemChanged(this.currentItem);
        }
    }

    public HSSPlaylistItem getCurrentItem() {
        return this.currentItem;
    }

    public int getCurrentIndex() {
        if (this.currentItem != null) {
            return this.items.indexOf(this.currentItem);
        }
        return -1;
    }

    public int getNextItemIndex() {
        final int currentIndex = this.getCurrentIndex();
        if (currentIndex == -1) {
            return -1;
        }
        if (currentIndex < this.items.size() - 1) {
            return currentIndex + 1;
        }
        // Wraps to the start: with 3 items and current index 2, the next index is 0. With a single
        // item it returns 0.
        return 0;
    }

    public int getSize() {
        return this.items.size();
    }

    public void registerListener(final HSSPlaylistListener hssPlaylistListener) {
        this.listeners.put(hssPlaylistListener, hssPlaylistListener);
    }

    public void unregisterListener(final HSSPlaylistListener hssPlaylistListener) {
        this.listeners.remove(hssPlaylistListener);
    }

    public interface HSSPlaylistListener
    {
        void onCurrentPlaylistItemChanged(final HSSPlaylistItem item);

        void onPlaylistChanged();
    }
}
