/*
 * Copies the input file byte for byte to the output path, then appends a box of size 16 + n that
 * holds a nested box of size 8 + n with the UTF-8 description. DataOutputStream writes the sizes
 * as big-endian 32-bit ints. A null description gives an empty 16-byte box.
 */
package com.garbeto.media.metadata;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Writes a copy of an MP4 with the media library's description (Base64 JSON) appended as one more
 * top-level box, 'udta', holding a 'desc' box; players skip boxes they don't use.
 */
public class MetaDataWriter {
    public void write(Context context, String in, String out, String description) throws IOException {
        byte[] text = description == null ? new byte[0] : description.getBytes(Charset.forName("UTF-8"));
        File target = new File(out);
        try (InputStream input = new FileInputStream(in);
             DataOutputStream output = new DataOutputStream(new FileOutputStream(target))) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = input.read(buf)) > 0) {
                output.write(buf, 0, n);
            }
            // The outer size counts both 8-byte headers plus the text, so a 100-byte description
            // gives 116.
            output.writeInt(8 + 8 + text.length);
            output.writeBytes("udta");
            output.writeInt(8 + text.length);
            output.writeBytes("desc");
            output.write(text);
        }
    }
}
