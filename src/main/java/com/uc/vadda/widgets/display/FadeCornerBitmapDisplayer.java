/*
 * Extends Universal Image Loader's RoundedBitmapDisplayer. The parent first sets the rounded
 * bitmap on the view. A fade-in of the given duration then runs only if the bitmap's source
 * matches one of the three flags. Images from sources whose flag is off, such as memory hits when
 * animateFromMemory is false, appear at once.
 */
package com.uc.vadda.widgets.display;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows a loaded image with rounded corners and fades it in, for the sources chosen (network,
 * disk cache, memory cache).
 */
public class FadeCornerBitmapDisplayer extends RoundedBitmapDisplayer {
    private final int durationMillis;
    private final boolean animateFromNetwork;
    private final boolean animateFromDisk;
    private final boolean animateFromMemory;

    public FadeCornerBitmapDisplayer(int durationMillis, boolean animateFromNetwork, boolean animateFromDisk,
                                     boolean animateFromMemory, int cornerRadiusPixels, int marginPixels) {
        super(cornerRadiusPixels, marginPixels);
        this.durationMillis = durationMillis;
        this.animateFromNetwork = animateFromNetwork;
        this.animateFromDisk = animateFromDisk;
        this.animateFromMemory = animateFromMemory;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        super.display(bitmap, imageAware, loadedFrom);
        // The fade runs after the bitmap is set, so it acts on the new image. Example: network
        // true and disk false fades in downloads but shows disk-cache loads at once.
        if ((animateFromNetwork && loadedFrom == LoadedFrom.NETWORK)
                || (animateFromDisk && loadedFrom == LoadedFrom.DISC_CACHE)
                || (animateFromMemory && loadedFrom == LoadedFrom.MEMORY_CACHE)) {
            FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), durationMillis);
        }
    }
}
