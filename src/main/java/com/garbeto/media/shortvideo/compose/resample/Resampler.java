/*
 * Streams interleaved PCM from input to output in one pass inside the constructor, keeping only
 * two input frames: a, at or before the current output position, and b, the one after it. Each
 * output frame is a linear blend of the two, scaled by the attenuation gain and clamped. a and b
 * roll forward as the position passes them. Both streams are buffered and flushed at the end, and
 * neither is closed.
 */
package com.garbeto.media.shortvideo.compose.resample;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts little-endian interleaved PCM from one sample rate to another by linear interpolation,
 * reading all of the input and writing the output when constructed. Samples are inBytes wide on
 * input and outBytes wide on output (1 = unsigned 8-bit, 2 = signed 16-bit); attenuation is in dB;
 * length caps the input frames read. dither and twoPass are accepted for compatibility with
 * callers that tune a higher-order resampler; linear interpolation needs neither.
 */
public class Resampler {
    public Resampler(InputStream in, OutputStream out, int inRate, int outRate, int inBytes,
                     int outBytes, int channels, int length, double attenuation, int dither,
                     boolean twoPass) throws IOException {
        if (inRate <= 0 || outRate <= 0 || channels <= 0) {
            throw new IllegalArgumentException("bad rate or channel count");
        }
        InputStream input = new BufferedInputStream(in);
        OutputStream output = new BufferedOutputStream(out);
        // Converts dB to linear amplitude: 6 dB gives about 0.5, and 0 dB gives 1.
        double gain = Math.pow(10, -attenuation / 20);
        double[] a = new double[channels];
        double[] b = new double[channels];
        // A zero length or an empty input writes nothing.
        if (length <= 0 || !readFrame(input, inBytes, a)) {
            output.flush();
            return;
        }
        long framesRead = 1;
        // With only one frame available, b copies a, so the blend up to that frame equals it.
        boolean ended = framesRead >= length || !readFrame(input, inBytes, b);
        if (ended) {
            System.arraycopy(a, 0, b, 0, channels);
        } else {
            framesRead++;
        }
        // Output frame k sits at input position k * inRate / outRate, between frame base (a) and
        // base + 1 (b); past the last input frame that frame is held.
        long base = 0;
        for (long k = 0; ; k++) {
            // k is a long cast to double before multiplying, so the product can't overflow int.
            // For example, 44100 to 48000 puts output frame 1 at position 0.91875.
            double position = (double) k * inRate / outRate;
            while (position >= base + 1) {
                // Once the input has ended, moving past the last frame ends the output.
                if (ended) {
                    output.flush();
                    return;
                }
                // Swapping the arrays instead of copying lets b's storage be refilled with the
                // next frame.
                double[] t = a;
                a = b;
                b = t;
                base++;
                if (framesRead >= length || !readFrame(input, inBytes, b)) {
                    ended = true;
                    System.arraycopy(a, 0, b, 0, channels);
                } else {
                    framesRead++;
                }
            }
            // f is the fraction from a toward b. At position 0.91875 with base 0, the sample is a
            // + 0.91875*(b - a).
            double f = position - base;
            for (int c = 0; c < channels; c++) {
                writeSample(output, outBytes, (a[c] + (b[c] - a[c]) * f) * gain);
            }
        }
    }

    /**
     * Reads one frame as values in -1..1; false at the end of the input.
     */
    private static boolean readFrame(InputStream in, int bytes, double[] frame) throws IOException {
        for (int c = 0; c < frame.length; c++) {
            if (bytes == 1) {
                int b = in.read();
                if (b < 0) {
                    return false;
                }
                // Unsigned 8-bit is centred at 128: 0 maps to -1.0 and 255 to 0.9921875.
                frame[c] = (b - 128) / 128.0;
            } else {
                int lo = in.read();
                int hi = in.read();
                // Only the high byte is checked; at end of stream it is -1 whether or not lo was
                // read.
                if (hi < 0) {
                    return false;
                }
                // Little-endian, low byte first. The short cast restores the sign, so the bytes
                // 0x00, 0x80 give -32768, which is -1.0.
                frame[c] = (short) ((hi << 8) | lo) / 32768.0;
            }
        }
        return true;
    }

    private static void writeSample(OutputStream out, int bytes, double value) throws IOException {
        // Clamping to just under 1 keeps 16-bit output within 32767.
        value = Math.max(-1.0, Math.min(value, 32767 / 32768.0));
        if (bytes == 1) {
            // On 8-bit output, -1 gives 1 and 0 gives 128.
            out.write((int) Math.round(value * 127 + 128));
        } else {
            int s = (int) Math.round(value * 32768);
            s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
            // Written low byte first, matching the little-endian input.
            out.write(s & 0xff);
            out.write((s >> 8) & 0xff);
        }
    }
}
