/*
 * Computes lowercase hexadecimal MD5 digests of a string, a whole file or a byte range of a file.
 * The string form creates its own MessageDigest each call and returns null after logging any
 * failure. The file forms memory-map the range and feed it to the static digest created once at
 * class load. Every method synchronizes on the class, so two calls never feed that shared digest
 * at once. If it could not be created, the file forms return null.
 */
package com.uc.vadda.util;

import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
	protected static MessageDigest digest = null;
	static {
		try {
			digest = MessageDigest.getInstance("MD5"); // MD5
		} catch (NoSuchAlgorithmException e) {
			Logger.logTaggedWithThrowable("MD5Utils", "md5 error", e);
		}
	}

	public static synchronized String md5(String str) {
		MessageDigest mDigest;
		try {
			mDigest = MessageDigest.getInstance("MD5"); // MD5
			// getBytes uses the platform default charset, so non-ASCII text can hash differently
			// between devices. A null str throws, is logged, and yields null.
			mDigest.update(str.getBytes());
			byte[] result = mDigest.digest();// 返回的是byet[]，要转化为String存储比较方便
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < result.length; i++) { // 循环每个字节
				int c = result[i]; // 得到摘要的一个字节
				if (c < 0) // 如果是负数
					c += 256; // 加256（这是因为原来是补码的缘故）
				if (c < 16) // 如果小于16
					sb.append("0"); // 那么补0（因为一位16进制的数的最大值是F（15），这是一个特殊的数）
				sb.append(Integer.toHexString(c)); // 得到16进制的ascii表示，并加入
			}
			return sb.toString(); // 全部循环完毕后，返回十六进制的摘要字符串
		} catch (Exception e) {
			Logger.logTaggedWithThrowable("MD5Utils", "toMD5 error", e);
		}
		return null;
	}

	public static synchronized String md5(File file) throws IOException {
		if ( file == null || !file.exists()) {
			return null;
		}
		// An empty file has length 0, which the range method rejects, so it yields null rather
		// than a digest.
		return md5(file, 0, file.length());
	}

	public static synchronized String md5(File file, long offset, long length) throws IOException {
		if(file == null || !file.exists() || offset < 0 || length <= 0){
			return null;
		}
		String ret = null;
		FileInputStream fis = new FileInputStream(file);
		FileChannel ch = fis.getChannel();
		MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, offset, length);
		if (digest != null) {
			digest.update(byteBuffer);
			// digest() also resets the shared instance, so the next call starts from an empty
			// state.
			byte[] bytes = digest.digest();
			if (bytes != null) {
				ret = bytesToHex(bytes);
			}
		}
		ch.close();
		fis.close();
		return ret;
	}
	
	private static String bytesToHex(byte[] bytes) {
	    if(bytes == null) {
	        return null;
	    }
	    return bytesToHex(bytes, 0, bytes.length);
	}

	private static String bytesToHex(byte[] bytes, int offset, int length) {
	    if( bytes == null || offset < 0 || length < 0){
	        return null;
	    }
	    StringBuilder ret = new StringBuilder(2 * length);
	    for (int i = offset ; i < offset + length ; i++){
	      int b;
	      // Shifting and then masking with 0x0F isolates the high nibble even for negative bytes.
	      // For example, byte -1 (0xFF) gives f and then f.
	      b = 0x0F & (bytes[i] >> 4); 
	      ret.append("0123456789abcdef".charAt(b));
	      b = 0x0F & bytes[i];
	      ret.append("0123456789abcdef".charAt(b));
	    }
	    return ret.toString();
	}
}
