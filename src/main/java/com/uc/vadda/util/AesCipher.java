/*
 * Encrypts strings with AES in CBC mode without cipher padding and Base64-encodes the result, and
 * reverses that, using the same key bytes as key and IV. encrypt pads with zero bytes to a whole
 * block and decrypt cuts at the first zero byte, so the two only work as a pair.
 */
package com.uc.vadda.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
    /**
     * Its bytes serve as both key and IV, so it must encode to exactly 16 bytes; otherwise init
     * throws and both methods return null.
     */
    private static final String PASSWORDKEY = "YOUR_AES_KEY_16B";

    public static String encrypt(String s)
    {
        if (PASSWORDKEY == null)
            return s;
        String result = null;
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            int i = cipher.getBlockSize();
            byte plainBytes[] = s.getBytes();
            int j = plainBytes.length;
            int k;
            byte paddedBytes[];
            // Rounds the length up to a whole block: 20 bytes with a 16-byte block give 20 + (16 -
            // 4) = 32, and the extra bytes of the new array stay zero.
            if (j % i == 0)
                k = j;
            else
                k = j + (i - j % i);
            paddedBytes = new byte[k];
            System.arraycopy(plainBytes, 0, paddedBytes, 0, plainBytes.length);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASSWORDKEY.getBytes(), "AES"), new IvParameterSpec(PASSWORDKEY.getBytes()));
            result = Base64.encodeToString(cipher.doFinal(paddedBytes), 0);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            result = null;
        }
        return result;
    }

    public static String decrypt(String s)
    {
        if (PASSWORDKEY == null)
            return s;
        String result = null;
        try
        {
            byte encryptedBytes[] = Base64.decode(s, 0);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PASSWORDKEY.getBytes(), "AES"), new IvParameterSpec(PASSWORDKEY.getBytes()));
            byte decryptedBytes[] = cipher.doFinal(encryptedBytes);
            int j = 0;
            // Stops at the first zero byte, dropping the padding from encrypt; a plaintext that
            // itself held a zero byte comes back cut at that point.
            for (int k = decryptedBytes.length; j < k;)
            {
                if (decryptedBytes[j] == 0)
                    break;
                j++;
            }

            result = new String(decryptedBytes, 0, j);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            result = null;
        }
        return result;
    }


}
