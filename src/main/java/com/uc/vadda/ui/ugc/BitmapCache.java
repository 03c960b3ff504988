/*
 * Process-wide static map from a name to a soft reference to a bitmap; the garbage collector may
 * clear an entry under memory pressure.
 */
package com.uc.vadda.ui.ugc;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {

    private static Map<String, SoftReference<Bitmap>> cache = new HashMap<>();

    public static void put(String name, Bitmap bitmap) {
        cache.put(name, new SoftReference<>(bitmap));
    }

    /**
     * Returns null both for an unknown name and for a bitmap that was put but has since been
     * reclaimed.
     */
    public static Bitmap get(String name) {
        SoftReference<Bitmap> bitmapSoftReference = cache.get(name);
        if (bitmapSoftReference != null) {
            return bitmapSoftReference.get();
        }
        return null;
    }

    public static void clear() {
        cache.clear();
    }
}
