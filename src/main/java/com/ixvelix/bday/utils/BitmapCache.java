package com.ixvelix.bday.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.LruCache;

import com.ixvelix.bday.R;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.utils.Logger;

import edu.mit.mobile.android.imagecache.ImageCache;

/**
 * Holds process-wide bitmaps in static fields: a disk-backed main cache, an in-memory LRU cache
 * and a few decoded resource images shared by every caller.
 */
public class BitmapCache {

    private static LruCache<String, Bitmap> _immediateCache;
    private static ImageCache _cache;
    private static Bitmap _bmpStripe;
    private static Bitmap _bmpLock;
    private static RoundedAvatarDrawable _bmpDefault;
    private static Bitmap _bmpUserDefault;
    private static Bitmap _bmpPlaceHolder;

    /**
     * Initialize the image cache
     *
     * @param context context used to load the cache and the default images
     */
    public static void initialize(Context context) {
        if (_cache == null) {
            _cache = ImageCache.getInstance(context);
            long lastTimeCached = PreferencesHelper.getCacheTime(context);
            // Clear the cache if it was never timestamped or is older than three days
            if (lastTimeCached == -1 || System.currentTimeMillis() - lastTimeCached > 259200000L) {
                _cache.clear();
                PreferencesHelper.saveCacheTime(context, System.currentTimeMillis());
            }
            // Caps the main cache at 30 MiB (31457280 = 30 * 1024 * 1024 bytes).
            _cache.setCacheMaxSize(31457280L);
            // The immediate cache is built here and also lazily by each immediate-cache method, so
            // those methods work before initialize runs.
            initializeImmediateCache();
            _bmpStripe = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_red_stripe1);
            _bmpLock = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_lock);
            _bmpPlaceHolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_placeholder);
        }
    }

    @SuppressLint("NewApi")
    private static void initializeImmediateCache() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Sized from free heap at creation time, e.g. 10 MB free gives a limit of about
            // 8,000,000 bytes; the int cast limits this to about 2 GB.
            _immediateCache = new LruCache<String, Bitmap>((int)(Runtime.getRuntime().freeMemory()*0.8)) {
                @SuppressLint("NewApi")
                @Override
                public int sizeOf(String key, Bitmap value) {
                    // Counting bytes makes the limit a byte budget; getByteCount is only available
                    // from API 12, hence the version check.
                    return value.getByteCount();
                }
            };
        } else {
            // Without sizeOf, LruCache counts each entry as 1, so this limit is an entry count,
            // not a byte count.
            _immediateCache = new LruCache<String, Bitmap>((int)(Runtime.getRuntime().freeMemory()*0.8));
        }
    }

    /**
     * Make sure the immediate use cache exists; the bitmap itself is not stored
     * @param userKeyName user's key name
     * @param bmpToCache image to cache
     */
    public static void addBitmapToImmediateCache(String userKeyName, Bitmap bmpToCache) {
        // Only ensures the cache exists; bmpToCache is never put, so a later get for this key
        // returns null unless something else stored it.
        if (_immediateCache == null) {
            initializeImmediateCache();
        }
    }

    /**
     * Get bitmap from the immediate use cache
     * @param userKeyName key name
     * @return {@link Bitmap} associated with this user
     */
    public static Bitmap getBitmapFromImmediateCache(String userKeyName) {
        Bitmap bmpResult = null;
        if (_immediateCache != null) {
            bmpResult = _immediateCache.get(userKeyName);
        } else {
            // The first call before initialization returns null even though it creates the cache.
            initializeImmediateCache();
        }
        return bmpResult;
     }

    public static Bitmap getLockImage(Context context) {
        // A recycled bitmap cannot be drawn, so it is treated like a missing one and
        // initLockBitmap decodes it again.
        if (_bmpLock == null || _bmpLock.isRecycled()) {
            initLockBitmap(context);
        }
        return _bmpLock;
    }

    public static Bitmap getUserDefaultBitmap(Context context) {
        // The same applies here: initUserDefaultBitmap decodes a recycled bitmap again.
        if (_bmpUserDefault == null || _bmpUserDefault.isRecycled()) {
            initUserDefaultBitmap(context);
        }
        return _bmpUserDefault;
    }

    public static RoundedAvatarDrawable getDefaultCardBitmap(Context context) {
        // The drawable is built once; if the placeholder fails to decode it stays null and every
        // call retries.
        if (_bmpDefault == null) {
            initDefaultBitmap(context);
        }
        return _bmpDefault;
    }

    /**
     * Remove bitmap from the immediate use cache
     * @param userKeyName key name
     */
    public static void removeBitmapFromImmediateCache(String userKeyName) {
        if (_immediateCache == null) {
            initializeImmediateCache();
        }
        _immediateCache.remove(userKeyName);
    }

    /**
     * Clear the immediate use cache
     */
    public static void clearImmediateCache() {
        if (_immediateCache == null) {
            initializeImmediateCache();
        }
        _immediateCache.evictAll();
    }

    /**
     * Add image to the main cache
     * @param id key
     * @param bitmap {@link Bitmap} to cache
     */
    public static void addBitmapToMemoryCache(String id, Bitmap bitmap) {
        try {
            // Skips the put when the key already has an entry, so the first stored bitmap for an
            // id wins.
            if (_cache.get(id) == null) {
                _cache.put(id, bitmap);
            }
        } catch (Exception e) {
            Logger.log("Failed to add bitmap to cache", e);
        }
    }


    /**
     * Get an image from the main cache
     * @param id key
     * @return {@link Bitmap} associated with this key
     */
    public static Bitmap getCachedImage(String id) {
        Bitmap retVal = null;
        try {
            // A null _cache makes this throw, which is caught, so the method returns null before
            // initialize.
            retVal = _cache.get(id);
        } catch (Exception e) {
            Logger.log("Failed to get bitmap from cache", e);
        }
        return retVal;
    }

    /**
     * Get an image from the main cache, passing a time value to the lookup
     * @param id key
     * @param timeForNetwork time value passed to the cache lookup
     * @return {@link Bitmap} associated with this key
     */
    public static Bitmap getCachedImage(String id, long timeForNetwork) {
        Bitmap retVal = null;
        try {
            retVal = _cache.get(id, timeForNetwork);
        } catch (Exception e) {
            Logger.log("Failed to get bitmap from cache", e);
        }
        return retVal;
    }

    public static boolean isNotInitialized() {
        return _cache == null;
    }

    /**
     * Clear the main image cache
     */
    public static void clearCache() {
        // Unlike the main-cache getters, this tolerates an uninitialized cache by doing nothing.
        if (_cache != null)
            _cache.clear();
    }

    private static void initDefaultBitmap(Context context) {
        if (_bmpDefault == null) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_placeholder);
            if (bmp != null) {
                _bmpDefault = new RoundedAvatarDrawable(bmp, 8, Color.parseColor("#88000000"));
            }
        }
    }

    private static void initLockBitmap(Context context) {
        if (_bmpLock == null || _bmpLock.isRecycled()) {
            _bmpLock = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_alpha_default_card);
        }
    }

    public static Bitmap initUserDefaultBitmap(Context context) {
        if (_bmpUserDefault == null || _bmpUserDefault.isRecycled()) {
            _bmpUserDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_male_avatar);
        }
        return _bmpUserDefault;
    }

    public static Bitmap getStripe() {
        return _bmpStripe;
    }

    public static Bitmap getLock() {
        return _bmpLock;
    }

    public static Bitmap getPlaceholder() {
        return _bmpPlaceHolder;
    }
}
