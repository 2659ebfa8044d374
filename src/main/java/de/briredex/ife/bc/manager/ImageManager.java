/*
 * Caches and loads images for Volley's ImageLoader by acting as its ImageLoader.ImageCache, so
 * every lookup and store the loader makes goes through getBitmap and putBitmap. init() must run
 * before any other call, because it creates both the backing cache and the loader. It first tries
 * a memory-plus-disk cache and, if building that throws, falls back to an in-memory map of soft
 * references. Every key is reduced to its hashCode string before it reaches either backend.
 * Default images are stored under keys built the same way on put and get, so a key stored once can
 * be fetched later.
 */
package de.briredex.ife.bc.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.ImageCache;
import de.briredex.ife.bc.logger.L;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageManager implements ImageLoader.ImageCache {

    private static final String TAG = "ImageManager";
    private ImageLoader loader;
    private IBitmapCacheManager cache;
    /**
     * Lazily created singleton that holds the loader and the backing cache chosen in init().
     */
    private static ImageManager instance;

    public static ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    public void init() {
        try {
            // Any exception here, including one from initDiskCache, selects the in-memory
            // fallback, so image loading still works without a disk cache.
            cache = new GoogleLruBitmapCacheManager(FE.getAppContext());
        } catch (Exception e) {
            cache = new HashMapBitmapCacheManager();
            L.w(TAG, "Error occured instantianting cache: " + e.getMessage());
        }
        // Passing this as the cache routes the loader's own cache checks and stores through
        // getBitmap and putBitmap below.
        loader = new ImageLoader(FE.getImageQueue(), this);
    }

    public void clearCashedImages() {
        cache.clearCache();
    }

    /**
     * clearCache empties only the memory layer of the LRU variant, so the extra clearAll call is
     * needed to also reach the helper's clearCache; the map fallback has no such second step.
     */
    public void deinit() {
        cache.clearCache();
        if (cache instanceof GoogleLruBitmapCacheManager) {
            ((GoogleLruBitmapCacheManager) cache).clearAll();
        }
    }

    @Override
    public Bitmap getBitmap(String k) {
        // If init() was never called, cache is null and the resulting NullPointerException is
        // rethrown as IllegalStateException; an NPE raised inside the backend is reported the same
        // way.
        try {
            return cache.getBitmapFromCache(createKey(k));
        } catch (NullPointerException e) {
            throw new IllegalStateException("Disk Cache Not initialized");
        }
    }

    @Override
    public void putBitmap(String k, Bitmap v) {
        try {
            cache.putBitmapToCache(createKey(k), v);
            L.i(TAG, "bitmap added to cache with url[" + k + "] key[" + createKey(k) + "]");
        } catch (NullPointerException e) {
            throw new IllegalStateException("Disk Cache Not initialized");
        }
    }

    public void getImage(String url, ImageLoader.ImageListener listener) {
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                // An empty or null URL fails at once through the listener without touching the
                // loader; with a null listener the call does nothing.
                listener.onErrorResponse(new VolleyError("Url[" + url + "] in null or empty"));
            }
        } else {
            loader.get(url, listener);
        }
    }

    public ImageLoader getImageLoader() {
        return loader;
    }

    /**
     * Keys are the decimal hashCode of the full string, for example "abc" becomes "96354", so two
     * strings with the same hash share one slot.
     */
    private String createKey(String url) {
        return String.valueOf(url.hashCode());
    }

    private static String getCacheKey(String url, int maxWidth, int maxHeight) {
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
                .append("#H").append(maxHeight).append(url).toString();
    }

    public void putDefaultImageForKey(String key, Bitmap bmp) {
        if (TextUtils.isEmpty(key) || bmp == null) {
            L.w(TAG, "can't add default image to cache, because of invalid parameters key[" + key + "] bmp[" + (bmp != null ? bmp.toString() : "null") + "]");
        } else {
            String k = key.startsWith("http://") ? "" : "http://";
            putBitmap(getCacheKey(k + key, 0, 0), bmp);
        }
    }

    public Bitmap getDefaultImageForKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String k = key.startsWith("http://") ? "" : "http://";
        return getBitmap(getCacheKey(k + key, 0, 0));
    }

    private interface IBitmapCacheManager {

        Bitmap getBitmapFromCache(String k);

        void putBitmapToCache(String k, Bitmap bitmap);

        void removeBitmapFromCache(String k);

        void clearCache();
    }

    private class HashMapBitmapCacheManager implements IBitmapCacheManager {

        /**
         * Soft references let the garbage collector reclaim bitmaps under memory pressure; the
         * synchronized wrapper serializes single map calls only.
         */
        private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

        public HashMapBitmapCacheManager() {
        }

        public Bitmap getBitmapFromCache(String k) {
            Bitmap bitmap = null;
            if (cache.containsKey(k)) {
                bitmap = cache.get(k).get();
                if (bitmap == null) {
                    // A cleared soft reference leaves a stale entry behind, so it is dropped here
                    // and null is returned.
                    removeBitmapFromCache(k);
                }
            }
            return bitmap;
        }

        public void putBitmapToCache(String k, Bitmap bitmap) {
            if (cache != null) {
                final SoftReference<Bitmap> storedBitmap = cache.get(k);
                // An existing entry for the key is kept, so a second put with the same key is
                // ignored, even if its bitmap was already reclaimed.
                if (storedBitmap == null) {
                    cache.put(k, new SoftReference<Bitmap>(bitmap));
                }
            }
        }

        public void removeBitmapFromCache(String k) {
            if (cache.containsKey(k)) {
                cache.remove(k);
            }
        }

        public void clearCache() {
            cache.clear();
        }
    }

    private class GoogleLruBitmapCacheManager implements IBitmapCacheManager {

        private ImageCache cache;

        public GoogleLruBitmapCacheManager(Context appContext) {
            cache = new ImageCache(appContext);
            cache.initDiskCache();
        }

        @Override
        public Bitmap getBitmapFromCache(String k) {
            // Checks the memory layer first and falls back to the disk layer only on a miss.
            Bitmap b = cache.getBitmapFromMemCache(k);
            if (b == null) {
                b = cache.getBitmapFromDiskCache(k);
            }
            return b;
        }

        @Override
        public void putBitmapToCache(String k, Bitmap bitmap) {
            cache.addBitmapToCache(k, bitmap);
        }

        @Override
        public void removeBitmapFromCache(String k) {
            cache.addBitmapToCache(k, null);
        }

        @Override
        public void clearCache() {
            cache.clearMemoryCache();
        }

        public void clearAll() {
            cache.clearCache();
        }
    }

}
