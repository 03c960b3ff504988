/*
 * Static helpers for the push wire format: ints to and from big-endian byte runs, bytes to and
 * from lowercase hex strings, and single bits of the datagram flag byte. Outgoing datagrams are
 * built as hex strings and turned back into raw bytes only just before they are written to the
 * socket.
 */
package com.uc.base.push.tcp;

public class ByteUtils {

    /**
     * int -> byte[]，高位在前，取低 length 字节
     */
    public static byte[] intToBytes(int value, int length) {
        // Writes the lowest length bytes of value, most significant first; 0x1A2B with length 4
        // gives 00 00 1A 2B, and higher bytes are dropped when length is under 4.
        byte[] src = new byte[length];
        for (int i = 0; i<length; i++) {
            src[length - i - 1] =  (byte) ((value >> 8 *i) & 0xFF);
        }
        return src;
    }

    /**
     * byte[] -> int
     */
    public static int bytesToInt(byte[] src,int startPos,int length) {
        int value=0;
        int endPos = startPos+length;
        for (int i = startPos; i <endPos ; i++) {
            int v = (src[i] & 0xFF);
            // The byte k places after startPos lands k bytes below the top, so 00 00 01 02 gives
            // 258; four bytes with the top bit set wrap to a negative int.
            int shift = 8*(length-(i-startPos)-1);
            value +=v<<shift;
        }
        return value;
    }

    /**
     * byte[] -> 字符串形式的 16进制
     */
    public static String bytesToHex(byte[] src) {
        // Stays null for null or empty input.
        String stmp = null;
        if (src != null && src.length > 0) {
            StringBuilder sb = new StringBuilder("");
            for (int n = 0; n < src.length; n++) {
                stmp = (Integer.toHexString(src[n] & 0xFF));
                // Each byte gives two digits; a one-digit result such as "a" for 0x0A gets a
                // leading 0, giving "0a".
                sb.append((stmp.length() < 2) ? 0 : "").append(stmp);
            }
            stmp = sb.toString();
        }
        return stmp;
    }

    /**
     * 字符串形式的 16进制 -> byte[]
     */
    public static byte[] hexToBytes(String src) {
        byte[] b = null;
        if (src != null && !src.equals("")) {
            int t;
            int t1;
            // Only lowercase digits are looked up, and an odd trailing character is ignored, so
            // "abc" yields the single byte 0xab.
            int length = src.length() / 2;
            char[] s = src.toCharArray();
            b = new byte[length];
            for (int i = 0; i < length; i++) {
                t = "0123456789abcdef".indexOf(s[2 * i]) << 4;
                t1 = "0123456789abcdef".indexOf(s[2 * i + 1]);
                if (t == -1 || t1 == -1) {
                    return null;
                }
                b[i] = (byte) (t | t1);
            }
        }
        return b;
    }

    /**
     * String -> 16进制 String
     */
    public static String stringToHex(String src){
        String str = "";
        for (int i = 0; i < src.length(); i++) {
            // Appends each char code in hex, so "ab" becomes "6162".
            str  = str + Integer.toHexString(src.charAt(i));
        }
        return  str;
    }

    /**
     * 第7位
     */
    public static int getBit7(byte b) {
        // Bit 7 is the encryption flag of the datagram flag byte, bit 6 the request/response flag
        // and bit 5 the heartbeat flag, as ReceiveThread reads them.
        return (b & 0x80) == 0?0:1;
    }

    /**
     * 第6位
     */
    public static int getBit6(byte b) {
        return (b & 0x40) == 0?0:1;
    }

    /**
     * 第5位
     */
    public static int getBit5(byte b) {
        return (b & 0x20) == 0?0:1;
    }

}
