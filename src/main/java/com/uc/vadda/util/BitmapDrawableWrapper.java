/*
 * Wraps a bitmap with the system Resources, so no app Context is needed to build the drawable.
 */
package com.uc.vadda.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable made straight from a decoded bitmap.
 */
public class BitmapDrawableWrapper extends BitmapDrawable {

    public BitmapDrawableWrapper(Bitmap bitmap) {
        super(Resources.getSystem(), bitmap);
    }
}
