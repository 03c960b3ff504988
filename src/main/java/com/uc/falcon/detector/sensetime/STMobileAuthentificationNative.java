/*
 * Declares JNI entry points for turning a license into an activation code and for checking an
 * activation code against that license. The license can be given either as a file path or as an
 * in-memory string with its length. The caller treats a check result of 0 as success.
 */
package com.uc.falcon.detector.sensetime;

import android.content.Context;

/**
 * SenseTime 授权认证
 */
public class STMobileAuthentificationNative {

    static {
        // Runs once, when the class is initialised; if either library fails to load, the class
        // cannot be used.
        System.loadLibrary("st_mobile");
        System.loadLibrary("stmobile_jni");
    }

    /**
     * 商汤授权-从授权文件生成激活码
     */
    public static native String generateActiveCode(Context context, String licensePath);

    /**
     * 商汤授权-从内存生成激活码
     */
    public static native String generateActiveCodeFromBuffer(Context context, String licenseBuffer,
                                                             int len);

    /**
     * 商汤授权-激活码授权
     */
    public static native int checkActiveCode(Context context, String licensePath,
                                             String activeCode, int activeCodeLen);

    /**
     * 商汤授权-激活内存授权
     */
    public static native int checkActiveCodeFromBuffer(Context context, String licenseBuffer,
                                                       int bufferLen, String activeCode,
                                                       int activeCodeLen);
}
