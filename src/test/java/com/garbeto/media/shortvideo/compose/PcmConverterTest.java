/*
 * Checks the PCM helpers used for music mixing: channel and bit-depth conversion, two-track mixing
 * with volume and clipping, and rate change by linear interpolation.
 */
package com.garbeto.media.shortvideo.compose;

import static org.junit.Assert.assertArrayEquals;

import com.garbeto.media.shortvideo.compose.resample.Resampler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** PCM layout changes and rate changes that music mixing relies on. */
public class PcmConverterTest {
    private static byte[] pcm16(int... samples) {
        // Native order is used for the converter and mixer byte arrays; the resampler test uses
        // little-endian bytes instead.
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        for (int s : samples) {
            b.putShort((short) s);
        }
        return b.array();
    }

    private static byte[] pcm16le(int... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) {
            b.putShort((short) s);
        }
        return b.array();
    }

    @Test
    public void convertsChannelsAndSampleSizes() {
        // Mono to stereo copies each sample into both channels.
        assertArrayEquals(pcm16(100, 100, -8, -8), PcmConverter.convertPcm(pcm16(100, -8), 1, 16, 2, 16));
        // Stereo to mono averages each pair: (100+200)/2 = 150 and (−4−6)/2 = −5.
        assertArrayEquals(pcm16(150, -5), PcmConverter.convertPcm(pcm16(100, 200, -4, -6), 2, 16, 1, 16));
        assertArrayEquals(new byte[]{15, -5}, PcmConverter.convertPcm(new byte[]{10, 20, -4, -6}, 2, 8, 1, 8));
        // Going from 8 to 16 bits shifts each sample left by 8: 100 becomes 25,600 and −2 becomes
        // −512.
        assertArrayEquals(pcm16(25600, -512), PcmConverter.convertPcm(new byte[]{100, -2}, 1, 8, 1, 16));
    }

    @Test
    public void mixesWithVolumesAndClips() {
        assertArrayEquals(pcm16(32767, 100, 7),
                PcmConverter.mixPcm(pcm16(30000, 100, 7), pcm16(10000, 0), 6, 4, 1f, 0.5f));
    }

    @Test
    public void resamplesByInterpolation() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Resampler(new ByteArrayInputStream(pcm16le(0, 1000, 2000, 3000)), out, 2, 4, 2, 2, 1,
                Integer.MAX_VALUE, 0, 0, true);
        // Twice as many samples come out: each input sample, then the midpoint to the next one.
        // The last sample is repeated because it has no next.
        assertArrayEquals(pcm16le(0, 500, 1000, 1500, 2000, 2500, 3000, 3000), out.toByteArray());
    }
}
