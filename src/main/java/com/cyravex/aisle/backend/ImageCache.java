package com.cyravex.aisle.backend;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps by key, sized in kilobytes: each entry weighs its byte count / 1024.
 */
public class ImageCache extends LruCache<String, Bitmap> {

    public ImageCache(int kilobytes) {
        super(kilobytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
