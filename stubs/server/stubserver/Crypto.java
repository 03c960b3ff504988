// Part of the stand-in servers (stubs/server): the AES scheme of the app's util/AesCipher, with
// the key that class holds (read from it, so both sides always agree): AES/CBC/NoPadding, IV = key,
// zero padding, Base64 text; decrypted text ends at the first NUL.
package stubserver;

import com.uc.vadda.util.AesCipher;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {

    private static byte[] key;

    private Crypto() {
    }

    private static synchronized byte[] key() throws Exception {
        if (key == null) {
            Field f = AesCipher.class.getDeclaredField("PASSWORDKEY");
            f.setAccessible(true);
            key = ((String) f.get(null)).getBytes(StandardCharsets.UTF_8);
        }
        return key;
    }

    static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
            int block = cipher.getBlockSize();
            byte[] padded = new byte[(bytes.length + block - 1) / block * block];
            System.arraycopy(bytes, 0, padded, 0, bytes.length);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(), "AES"), new IvParameterSpec(key()));
            return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when the text is not Base64 of a whole number of AES blocks. */
    static String decrypt(String text) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(text.trim());
            if (data.length == 0 || data.length % 16 != 0) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(), "AES"), new IvParameterSpec(key()));
            byte[] plain = cipher.doFinal(data);
            int end = 0;
            while (end < plain.length && plain[end] != 0) {
                end++;
            }
            return new String(plain, 0, end, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static String md5(byte[] data, int off, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data, off, len);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
