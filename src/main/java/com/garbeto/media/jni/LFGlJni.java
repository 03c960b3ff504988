/*
 * Converts an RGBA byte array into a 4:2:0 YUV frame of the target size, either planar I420 (a U
 * plane, then a V plane) or semi-planar NV12 (interleaved U,V pairs). Both public methods share
 * convert. convert walks every target pixel, asks sourceIndex which source pixel maps there, and
 * writes its luma. On even rows and columns it also writes one chroma sample for the 2x2 block.
 * Missing or too-short input returns null.
 */
package com.garbeto.media.jni;

/**
 * RGBA frame conversions for encoders that take YUV bytes, done in Java (no native library is
 * shipped): the frame is scaled to the target size (nearest pixel), optionally mirrored and turned
 * by 0/90/180/270 degrees, and converted with BT.601 video-range coefficients.
 */
public class LFGlJni {
    public static byte[] convertRGBA2I420(byte[] rgba, int width, int height, int targetWidth,
                                          int targetHeight, boolean mirror, int rotation) {
        return convert(rgba, width, height, targetWidth, targetHeight, mirror, rotation, false);
    }

    public static byte[] convertRGBA2NV12(byte[] rgba, int width, int height, int targetWidth,
                                          int targetHeight, boolean mirror, int rotation) {
        return convert(rgba, width, height, targetWidth, targetHeight, mirror, rotation, true);
    }

    private static byte[] convert(byte[] rgba, int width, int height, int tw, int th, boolean mirror,
                                  int rotation, boolean interleaved) {
        if (rgba == null || width <= 0 || height <= 0 || tw <= 0 || th <= 0
                || rgba.length < width * height * 4) {
            return null;
        }
        int frame = tw * th;
        // A Y plane of tw*th bytes plus two quarter-size chroma planes. For example, 640x480 gives
        // 307200 + 2*76800 = 460800 bytes.
        byte[] out = new byte[frame * 3 / 2];
        int cw = tw / 2;
        for (int y = 0; y < th; y++) {
            for (int x = 0; x < tw; x++) {
                int p = sourceIndex(x, y, width, height, tw, th, mirror, rotation);
                int r = rgba[p] & 0xff, g = rgba[p + 1] & 0xff, b = rgba[p + 2] & 0xff;
                // Fixed-point luma: white (255,255,255) gives (56100+128)>>8 = 219, plus 16 is
                // 235; black gives 16.
                out[y * tw + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, not from an average of
                // the four.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    // c indexes the chroma grid, which is half as wide and half as tall as the
                    // frame.
                    int c = (y / 2) * cw + x / 2;
                    if (interleaved) {
                        out[frame + c * 2] = (byte) u;
                        out[frame + c * 2 + 1] = (byte) v;
                    } else {
                        out[frame + c] = (byte) u;
                        // In I420 the V plane starts a quarter frame after the U plane; in NV12
                        // each U is followed directly by its V.
                        out[frame + frame / 4 + c] = (byte) v;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Byte offset in the source of the pixel that lands on x, y of the target.
     */
    private static int sourceIndex(int x, int y, int width, int height, int tw, int th,
                                   boolean mirror, int rotation) {
        if (mirror) {
            // The target column is mirrored before rotation, so the mirror acts in output
            // orientation.
            x = tw - 1 - x;
        }
        boolean swap = rotation == 90 || rotation == 270;
        int rw = swap ? height : width, rh = swap ? width : height;
        // Scales from target to rotated source size by integer division, which picks the nearest
        // lower pixel. For example, target x 100 of 640 over a 1280-wide source gives u 200.
        int u = x * rw / tw, v = y * rh / th;
        int sx, sy;
        switch (rotation) {
            case 90:
                // For 90 degrees, the target row picks the source column, and the target column
                // counts up from the source's bottom row.
                sx = v;
                sy = height - 1 - u;
                break;
            case 180:
                sx = width - 1 - u;
                sy = height - 1 - v;
                break;
            case 270:
                sx = width - 1 - v;
                sy = u;
                break;
            default:
                sx = u;
                sy = v;
        }
        // Four bytes per RGBA pixel, row-major in the source.
        return (sy * width + sx) * 4;
    }
}
