/*
 * Checks the RGBA to I420 and NV12 conversions: plane layout, BT.601 limited-range values,
 * nearest-pixel scaling and the mirror flag.
 */
package com.garbeto.media.jni;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Encoder input for devices without surface input: RGBA frames become I420 or NV12 bytes. */
public class LFGlJniTest {
    /**
     * Builds packed RGBA bytes from 0xRRGGBB values, repeating the given pixels in order to fill
     * w×h, with alpha always 0xff.
     */
    private static byte[] rgba(int w, int h, int... pixels) {
        byte[] out = new byte[w * h * 4];
        for (int i = 0; i < w * h; i++) {
            int p = pixels[i % pixels.length];
            out[i * 4] = (byte) (p >> 16);
            out[i * 4 + 1] = (byte) (p >> 8);
            out[i * 4 + 2] = (byte) p;
            out[i * 4 + 3] = (byte) 0xff;
        }
        return out;
    }

    @Test
    public void planesFollowTheLayoutAndScaleByNearestPixel() {
        byte[] red = rgba(4, 4, 0xff0000);
        // A 4x4 red image scaled to 2x2 gives four Y values of 82 and one chroma pair, 90 and 240.
        // With a single pair, planar I420 and interleaved NV12 bytes are the same.
        assertArrayEquals(new byte[]{82, 82, 82, 82, 90, (byte) 240},
                LFGlJni.convertRGBA2I420(red, 4, 4, 2, 2, false, 0));
        assertArrayEquals(new byte[]{82, 82, 82, 82, 90, (byte) 240},
                LFGlJni.convertRGBA2NV12(red, 4, 4, 2, 2, false, 0));
        byte[] whiteThenBlack = rgba(2, 2, 0xffffff, 0x000000);
        assertArrayEquals(new byte[]{(byte) 235, 16, (byte) 235, 16, (byte) 128, (byte) 128},
                LFGlJni.convertRGBA2I420(whiteThenBlack, 2, 2, 2, 2, false, 0));
        // true mirrors each row: white then black becomes black then white.
        assertArrayEquals(new byte[]{16, (byte) 235, 16, (byte) 235, (byte) 128, (byte) 128},
                LFGlJni.convertRGBA2I420(whiteThenBlack, 2, 2, 2, 2, true, 0));
    }
}
