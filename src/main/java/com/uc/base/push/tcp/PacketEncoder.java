/*
 * Encrypts and then hex-encodes the body of outgoing push frames.
 */
package com.uc.base.push.tcp;

import com.uc.vadda.util.AesCipher;

/**
 * Turns a JSON message into the hex body of an encrypted frame (flag bit7), the way the register
 * content of DeviceInfo is built: hex of the AES text, newlines removed.
 */
public class PacketEncoder {

    public static String encode(String json) {
        String content = AesCipher.encrypt(json);
        // A failed encryption gives an empty body instead of null.
        if (content == null) {
            return "";
        }
        // Newlines are removed before hex encoding, so they never reach the frame.
        return ByteUtils.stringToHex(content.replace("\n", ""));
    }
}
