// Stand-in for the native GIF decoder (libpl_droidsonroids_gif) behind android-gif-drawable's
// GifInfoHandle, whose Android-only library can't load in the Robolectric host. Registered in
// src/test/resources/robolectric.properties: the library is not loaded, a GIF opens with the
// size its header gives and shows one still frame.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    private static final Map<Long, int[]> sizes = new ConcurrentHashMap<Long, int[]>();
    private static long next;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized long openByteArray(byte[] bytes) {
        // logical screen width and height, little-endian, after the six-byte signature
        int width = bytes.length < 10 ? 1 : (bytes[6] & 0xff) | (bytes[7] & 0xff) << 8;
        int height = bytes.length < 10 ? 1 : (bytes[8] & 0xff) | (bytes[9] & 0xff) << 8;
        sizes.put(++next, new int[]{Math.max(width, 1), Math.max(height, 1)});
        return next;
    }

    @Implementation
    protected static int getWidth(long ptr) {
        return sizes.get(ptr)[0];
    }

    @Implementation
    protected static int getHeight(long ptr) {
        return sizes.get(ptr)[1];
    }

    @Implementation
    protected static int getNumberOfFrames(long ptr) {
        return 1;
    }

    /** A still frame: no later frame is scheduled. */
    @Implementation
    protected static long renderFrame(long ptr, Bitmap frame) {
        return -1;
    }

    @Implementation
    protected static void free(long ptr) {
        sizes.remove(ptr);
    }
}
