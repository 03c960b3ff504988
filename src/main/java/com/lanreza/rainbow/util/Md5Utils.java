/*
 * Computes MD5 digests by streaming a file through a RandomAccessFile in 8 KiB reads, so a chunk's
 * checksum needs no buffer the size of the whole file.
 */
package com.lanreza.rainbow.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex MD5 of a whole file or of a byte range of it.
 */
public class Md5Utils {

    public static String md5(File file) throws IOException {
        // The whole file is the range from 0 with length file.length().
        return md5Range(file, 0, file.length());
    }

    /**
     * Hashes length bytes from offset; a range past the end of the file is an IOException.
     */
    public static String md5Range(File file, long offset, long length) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapping keeps the method's only checked exception an IOException.
            throw new IOException(e);
        }
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(offset);
            byte[] buf = new byte[8192];
            // A length of 0 skips the loop and hashes no bytes.
            long left = length;
            while (left > 0) {
                // The min is at most 8192, so the int cast cannot overflow; a short read just
                // leaves more for the next pass.
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                // read returns -1 when the end of the file comes before length bytes have been
                // read.
                if (n < 0) {
                    throw new IOException("range past end of " + file);
                }
                digest.update(buf, 0, n);
                left -= n;
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // The & 0xff stops sign extension, so byte -1 becomes 255 and prints as ff; every byte
            // gives exactly two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
