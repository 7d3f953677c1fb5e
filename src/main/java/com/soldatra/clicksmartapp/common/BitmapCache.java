/*
 * Volley image cache built on its superclass, constructed with maxSize. getBitmap and putBitmap
 * forward keys and bitmaps to the inherited a methods, and the override of b returns bitmapSize
 * for each entry.
 */
package com.soldatra.clicksmartapp.common;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

public class BitmapCache extends android.support.v4.g.f implements ImageLoader.ImageCache {


    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Pixel bytes: row bytes times height. For example, 100 px ARGB_8888 rows (400 bytes each)
     * times 50 rows gives 20000.
     */
    protected int bitmapSize(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }



    @Override
    public Bitmap getBitmap(String key) {
        return (Bitmap) a(key);    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        a((Object) key, (Object) bitmap);
    }

    @Override
    protected int b(Object key, Object value) {
        return bitmapSize((String)key, (Bitmap)value);
    }
}
