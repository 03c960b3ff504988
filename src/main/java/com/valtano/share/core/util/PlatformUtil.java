/*
 * Static helpers for a main-thread check, SHA-1 hex hashing and reflective creation or lookup of
 * platform classes by name. Failures are swallowed: the hashing and creation helpers return null,
 * and the availability check returns false.
 */
package com.valtano.share.core.util;

import android.os.Looper;

import com.valtano.share.platform.Platform;
import com.valtano.share.platform.PlatformMethodHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PlatformUtil {

	public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
	
	public static String sha1(byte[] source){
		return digest("SHA-1", source);
	}
	
	/**
	 * Returns null if the platform has no provider for the algorithm.
	 */
	private static String digest(String algorithm, byte[] source) {
		String digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			digest = toHex(md, source);
		} catch (NoSuchAlgorithmException e) {}
		return digest;
	}
	
	private static String toHex(MessageDigest md, byte[] source) {
		byte[] digest = md.digest(source);
		StringBuilder sb = new StringBuilder();
		for(byte b : digest) {
			// Each byte is split into its high and low nibble, one hex digit each, so 0x0A becomes
			// "0a" and a 20-byte SHA-1 gives 40 characters.
			sb.append(Integer.toHexString((b >> 4) & 0x0F));
			sb.append(Integer.toHexString((b >> 0) & 0x0F));
		}
		return sb.toString();
	}
	
	@SuppressWarnings("unchecked")
	public static Platform newPlatform(String className) {
		Platform platform = null;
		try {
			Class<? extends Platform> clasz;
			clasz = (Class<? extends Platform>) Class.forName(className);
			// Requires an accessible no-argument constructor; on any failure the trace is printed
			// and null is returned.
			platform = clasz.newInstance();
		} catch (Exception e) {
            e.printStackTrace();
        }
		return platform;
	}

	public static boolean isPlatformAvailable(String platformName) {
		String clazzName = null;
		boolean isAvailable = false;
		try {
			// Any name other than "Facebook" leaves clazzName null; Class.forName(null) then
			// throws NullPointerException, which is caught, so the result is false.
			if("Facebook".equals(platformName)) {
				clazzName = "com.valtano.share.platform.FacebookPlatform";
			}
            Class.forName(clazzName);
            
            isAvailable = true;
        } catch (Exception e) {
        	
        }		
		return isAvailable;
	}
	
	@SuppressWarnings("unchecked")
	public static PlatformMethodHandler newPlatformMethodHandler(String className, Class paramCls, Platform platform) {
		PlatformMethodHandler handler = null;
		try {
			Class<? extends PlatformMethodHandler> clasz = (Class<? extends PlatformMethodHandler>) Class.forName(className);
			// Looks up a constructor taking exactly paramCls and passes the platform to it; any
			// failure silently yields null.
			handler = clasz.getConstructor(paramCls).newInstance(platform);
		} catch (Exception e) {
			
		}
		return handler;
	}
}
