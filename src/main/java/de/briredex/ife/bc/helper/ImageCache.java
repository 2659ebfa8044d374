/*
 * Callers look up a key in memory first and then on disk, and store results with addBitmapToCache,
 * which writes to both levels. The disk level stays off until initDiskCache() succeeds. Every disk
 * access locks on the directory object, so reads, writes, deletes and initialisation never
 * overlap, while memory access relies on LruCache's own locking.
 */
package de.briredex.ife.bc.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import de.briredex.ife.bc.logger.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * A bitmap cache in two levels: an LRU memory cache of an eighth of the heap, and PNG files in
 * the app's cache directory, named by the MD5 of the key.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";
	private static final String DISK_CACHE_DIR = "images";

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;
	/**
	 * Read and written only inside synchronized(mDiskCacheDir), which also makes changes visible
	 * across threads.
	 */
	private boolean mDiskCacheReady = false;

	public ImageCache(Context context) {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// The limit is in kilobytes: with a 64 MB heap maxKb is 65536 and the cache holds about
		// 8192 KB of bitmaps, so sizeOf must report kilobytes too.
		mMemoryCache = new LruCache<String, Bitmap>(maxKb / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// At least 1, so a bitmap under 1 KB still counts and small bitmaps cannot pile up
				// without limit.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
		mDiskCacheDir = new File(context.getCacheDir(), DISK_CACHE_DIR);
	}

	/**
	 * Creates the cache directory; until then only the memory level is used.
	 */
	public void initDiskCache() {
		synchronized (mDiskCacheDir) {
			mDiskCacheReady = mDiskCacheDir.isDirectory() || mDiskCacheDir.mkdirs();
			if (!mDiskCacheReady) {
				L.w(TAG, "disk cache not available: " + mDiskCacheDir);
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		synchronized (mDiskCacheDir) {
			if (!mDiskCacheReady) {
				return null;
			}
			File file = fileForKey(key);
			// Decoding runs while the lock is held, so a slow decode delays every other disk
			// access; a file that cannot be decoded gives null.
			return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
		}
	}

	/**
	 * Stores bitmap under key in memory and on disk; a null bitmap removes the key from both.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (bitmap == null) {
			// The delete runs even before initDiskCache(); deleting a missing file just returns
			// false.
			mMemoryCache.remove(key);
			synchronized (mDiskCacheDir) {
				fileForKey(key).delete();
			}
			return;
		}
		mMemoryCache.put(key, bitmap);
		synchronized (mDiskCacheDir) {
			if (!mDiskCacheReady) {
				return;
			}
			OutputStream out = null;
			try {
				out = new FileOutputStream(fileForKey(key));
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				L.w(TAG, "unable to write bitmap to disk cache: " + e.getMessage());
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public void clearMemoryCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * Empties the memory and the disk level.
	 */
	public void clearCache() {
		clearMemoryCache();
		synchronized (mDiskCacheDir) {
			File[] files = mDiskCacheDir.listFiles();
			if (files != null) {
				for (File file : files) {
					// Only the files directly in the directory are removed; the directory itself
					// stays, so mDiskCacheReady remains true.
					file.delete();
				}
			}
		}
	}

	private File fileForKey(String key) {
		return new File(mDiskCacheDir, hashKey(key));
	}

	private static String hashKey(String key) {
		try {
			// The hex digest turns any key, e.g. a URL with slashes, into a flat 32-character file
			// name; getBytes() uses the platform's default charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Fallback name without MD5; different keys with the same hashCode then share one
			// file.
			return String.valueOf(key.hashCode());
		}
	}
}
