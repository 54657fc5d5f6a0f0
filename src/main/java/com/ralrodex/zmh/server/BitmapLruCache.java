/*
 * An in-memory LRU cache of bitmaps keyed by URL, used as the Volley ImageLoader cache; its
 * capacity and each entry's weight are counted in kilobytes.
 */
package com.ralrodex.zmh.server;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    public BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    public static int defaultCacheSize() {
        // This is one eighth of the heap limit in KB, so a 256 MB limit gives 262144 / 8 = 32768
        // KB.
        return (int)(Runtime.getRuntime().maxMemory() / 1024) / 8;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return (value.getRowBytes() * value.getHeight()) / 1024;
    }

}
