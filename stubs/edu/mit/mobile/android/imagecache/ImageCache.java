// Replacement for the MIT image cache edu.mit.mobile.android.imagecache.ImageCache (no registry serves it):
// an in-memory LRU cache of bitmaps, bounded in bytes (setCacheMaxSize). get(key, maxAge) returns a bitmap
// only if it was stored less than maxAge milliseconds ago.
package edu.mit.mobile.android.imagecache;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageCache {

    private static ImageCache instance;

    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(16, 0.75f, true);
    private long maxSize = 10L * 1024 * 1024;
    private long size;

    private static final class Entry {
        final Bitmap bitmap;
        final long storedAt = System.currentTimeMillis();

        Entry(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /**
     * The context is ignored, and nothing is written to disk or fetched from a URL. The MIT
     * library keeps an on-disk cache and loads images in the background.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) instance = new ImageCache();
        return instance;
    }

    public synchronized void setCacheMaxSize(long maxSizeBytes) {
        maxSize = maxSizeBytes;
        trim();
    }

    public synchronized Bitmap get(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.bitmap : null;
    }

    public synchronized Bitmap get(String key, long maxAgeMillis) {
        Entry entry = entries.get(key);
        return entry != null && System.currentTimeMillis() - entry.storedAt < maxAgeMillis ? entry.bitmap : null;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        Entry old = entries.put(key, new Entry(bitmap));
        if (old != null) size -= old.bitmap.getByteCount();
        size += bitmap.getByteCount();
        trim();
    }

    public synchronized void clear() {
        entries.clear();
        size = 0;
    }

    private void trim() {
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            size -= it.next().getValue().bitmap.getByteCount();
            it.remove();
        }
    }
}
