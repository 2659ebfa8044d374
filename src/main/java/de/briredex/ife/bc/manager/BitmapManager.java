/*
 * Loads bitmaps from URLs into ImageViews through a shared cache, with one process-wide instance.
 * loadBitmap records which URL each view and progress bar currently wants. It shows a cached
 * bitmap at once, or else hides the view and hands the URL to queueJob. queueJob downloads on a
 * pool of ten worker threads and posts the result back through a Handler on the calling thread.
 * initCache picks the cache behind getBitmapFromCache and putBitmapToCache and must run before any
 * load, because the cache stays null until then.
 */
package de.briredex.ife.bc.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.ImageCache;
import de.briredex.ife.bc.logger.L;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Deprecated
public enum BitmapManager
{

   /**
    * Sole instance; its constructor builds the decode options and the thread pool once.
    */
   INSTANCE;


   // -- Member variables ---------------------------------------------------------------------------------------------

   /**
    * Cache map
    */
   private IBitmapCacheManager cache;

   /**
    * Map of image views to urls
    */
   private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

   /**
    * Map of progress bars to urls
    */
   private Map<ProgressBar, String> bars = Collections.synchronizedMap(new WeakHashMap<ProgressBar, String>());

   /**
    * Thread pool for executing tasks
    */
   private final ExecutorService pool;

   /**
    * Default bitmap configuration
    */
   private BitmapFactory.Options defaultBitmapOptions;

   /**
    * Placeholder bitmap
    */
   private Bitmap placeholder;


   // -- Setter/Getter ------------------------------------------------------------------------------------------------

   public void initCache(Context ctx)
   {
      // The memory-plus-disk cache is preferred; any exception while creating it, including during
      // disk cache setup, falls back to the in-memory soft-reference map, so cache is not left
      // null after this call.
      try
      {
         cache = new GoogleLruBitmapCacheManager(ctx);
      }
      catch (Exception e)
      {
         cache = new HashMapBitmapCacheManager();
         L.w("Error occured instantianting cache: " + e.getMessage());
      }
   }

   public void setPlaceholder(Bitmap bmp)
   {
      placeholder = bmp;
   }

   public Bitmap Placeholder()
   {
      return placeholder;
   }

   public void clearCashedImages()
   {
      // A drawable keeps a callback reference to its view; clearing it for every view still
      // registered in the weak map stops those drawables from holding on to their views once the
      // cache is cleared.
      if (imageViews.keySet().size() > 0)
      {
         for (ImageView v : imageViews.keySet())
         {
            // Detach drawable callbacks before clearing the cache
            Drawable drawable = v.getDrawable();
            if (drawable != null)
            {
               drawable.setCallback(null);
            }
         }
      }
      cache.clearCache();
   }

   public Bitmap getBitmapFromCache(String key)
   {
      // Both cache accessors lock on the cache object, so pool threads storing downloads and
      // UI-thread reads do not interleave; before initCache runs, cache is null and the
      // synchronized block throws NullPointerException.
      synchronized (cache)
      {
         return cache.getBitmapFromCache(key);
      }
   }

   public void putBitmapToCache(String key, Bitmap bitmap)
   {
      synchronized (cache)
      {
         cache.putBitmapToCache(key, bitmap);
      }
   }

   // -- Public/Protected Methods -------------------------------------------------------------------------------------

   /**
    * Constructor
    */
   private BitmapManager()
   {
      this.defaultBitmapOptions = new BitmapFactory.Options();
      // ARGB_8888 stores four bytes per pixel, so a decoded 100 by 100 image takes 40,000 bytes.
      this.defaultBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

      // At most ten downloads run at once; further jobs wait in the pool's queue.
      this.pool = Executors.newFixedThreadPool(10);
   }

   @SuppressLint("HandlerLeak")
   public void queueJob(final String url, final ImageView imageView, final ProgressBar bar, final int width,
         final int height, final boolean isScale)
   {
      L.i("Queuing " + url + " for imageView: " + imageView.toString());

      // The no-argument Handler binds to the Looper of the thread calling queueJob, so this needs
      // a thread with a Looper, normally the UI thread, and handleMessage runs there.
      final Handler handler = new Handler()
      {

         @Override
         public void handleMessage(Message msg)
         {
            // A view can be reused for another URL before its download finishes; the result and
            // the progress bar change are applied only if the view's latest URL from loadBitmap
            // still equals this job's URL, otherwise the result is dropped.
            String tag = imageViews.get(imageView);
            if (tag != null && tag.equals(url))
            {
               if (msg.obj != null)
               {
                  imageView.setImageBitmap((Bitmap) msg.obj);
                  imageView.setVisibility(View.VISIBLE);
               }
               else
               {
                  // A null result means the load failed: tablets keep the view visible, other
                  // devices hide it.
                  imageView.setVisibility(FE.isTablet() ? View.VISIBLE : View.GONE);
               }
               bar.setVisibility(View.GONE);
            }
         }
      };

      pool.submit(new Runnable()
      {

         @Override
         public void run()
         {
            // Runs on a pool thread; the bitmap, possibly null, reaches the handler in msg.obj.
            Bitmap bmp = downloadBitmap(url, width, height, isScale);
            Message message = Message.obtain();
            message.obj = bmp;
            handler.sendMessage(message);
         }
      });
   }

   public void loadBitmap(String url, ImageView imageView, ProgressBar bar, int width, int height, boolean scale)
   {
      // Recording the URL first is what lets a queued job's handler tell whether its result is
      // still wanted; weak keys let views be collected without being unregistered.
      imageViews.put(imageView, url);

      bars.put(bar, url);

      Bitmap bitmap = getBitmapFromCache(url);

      // Identity comparison: this exact object is what downloadBitmap caches for URLs that raised
      // FileNotFoundException, so such URLs show it without another download.
      if ((bitmap != null) && (bitmap == this.placeholder))
      {
         imageView.setImageBitmap(this.placeholder);
         imageView.setVisibility(View.VISIBLE);
         bar.setVisibility(View.GONE);
      }
      else if (bitmap != null)
      {
         imageView.setImageBitmap(bitmap);
         imageView.setVisibility(View.VISIBLE);
         bar.setVisibility(View.GONE);
      }
      else
      {
         // On a cache miss the view is hidden and cleared, so it does not show a bitmap from an
         // earlier URL while the new one downloads.
         imageView.setVisibility(View.GONE);
         imageView.setImageBitmap(null);
         queueJob(url, imageView, bar, width, height, scale);
      }
   }

   private Bitmap downloadBitmap(String url, int width, int height, boolean isScale)
   {
      // Null or empty URLs return null without any request.
      if (url != null && !url.equals(""))
      {
         try
         {
            InputStream input = new URL(url + UrlManager.I.getTokenParameter()).openStream();
            Bitmap img;
            try
            {
               img = BitmapFactory.decodeStream(input, null, this.defaultBitmapOptions);
            }
            finally
            {
               // The stream is closed even if decoding throws.
               input.close();
            }

            // Scaling resizes to exactly width by height with filtering and ignores aspect ratio;
            // for example, 400x300 requested as 100x100 becomes a 100x100 square.
            if (isScale && img != null)
            {
               img = Bitmap.createScaledBitmap(img, width, height, true);
            }
            // The cache key is the URL alone, so a later request for the same URL with another
            // size gets this already scaled bitmap.
            putBitmapToCache(url, img);
            return img;
         }
         catch (FileNotFoundException e)
         {
            putBitmapToCache(url, this.placeholder);
            L.w("Setting placeholder. Error occured loading bitmap with url: " + url + " " + e.getMessage());
            return this.placeholder;
         }
         catch (MalformedURLException e)
         {
            L.w("Error occured loading bitmap with url: " + url + " " + e.getMessage());
            return null;
         }
         catch (IOException e)
         {
            L.w("Error occured loading bitmap with url: " + url + " " + e.getMessage());
            return null;
         }
      }
      return null;
   }


   /**
    * Common contract of the two cache variants chosen in initCache.
    */
   private interface IBitmapCacheManager
   {

      void clearCache();

      void putBitmapToCache(String key, Bitmap bmp);

      void removeBitmapFromCache(String key);

      Bitmap getBitmapFromCache(String key);
   }


   /**
    * Implementation of the IBitmapCacheManager using a HashMap with SoftReference~s
    */
   private class HashMapBitmapCacheManager implements IBitmapCacheManager
   {

      /**
       * Values are SoftReferences, so the garbage collector may clear a bitmap under memory
       * pressure while its key stays in the map.
       */
      private final Map<String, SoftReference<Bitmap>> cache = Collections
            .synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

      public HashMapBitmapCacheManager()
      {

      }

      @Override
      public Bitmap getBitmapFromCache(String key)
      {
         Bitmap bmp = null;
         if (this.cache.containsKey(key))
         {
            // A cleared reference yields null; the stale key is then removed and the caller sees a
            // miss.
            bmp = this.cache.get(key).get();

            if (bmp == null)
            {
               removeBitmapFromCache(key);
            }
         }
         return bmp;
      }

      @Override
      public void putBitmapToCache(String key, Bitmap bitmap)
      {
         this.cache.put(key, new SoftReference<Bitmap>(bitmap));
      }

      @Override
      public void removeBitmapFromCache(String key)
      {
         if (this.cache.containsKey(key))
         {
            this.cache.remove(key);
         }
      }

      @Override
      public void clearCache()
      {
         this.cache.clear();
      }
   }


   /**
    * LRU cache for Bitmap usage, backed by ImageCache with memory and disk cache.
    */
   private class GoogleLruBitmapCacheManager implements IBitmapCacheManager
   {

      private ImageCache cache;


      public GoogleLruBitmapCacheManager(Context context)
      {
         cache = new ImageCache(context);
         cache.initDiskCache();
      }

      @Override
      public Bitmap getBitmapFromCache(String key)
      {
         // Memory is checked first and the disk cache only on a miss.
         Bitmap bmp = cache.getBitmapFromMemCache(key);
         if (bmp == null)
         {
            bmp = cache.getBitmapFromDiskCache(key);
         }
         return bmp;
      }

      @Override
      public void putBitmapToCache(String key, Bitmap bitmap)
      {
         cache.addBitmapToCache(key, bitmap);
      }

      @Override
      public void removeBitmapFromCache(String key)
      {
         cache.addBitmapToCache(key, null);
      }

      @Override
      public void clearCache()
      {
         cache.clearCache();
      }
   }
}
