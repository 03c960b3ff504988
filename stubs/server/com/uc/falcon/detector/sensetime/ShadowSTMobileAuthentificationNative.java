// Stand-in for the SenseTime licence natives (libst_mobile / libstmobile_jni) behind the app's
// STMobileAuthentificationNative, which no registry serves. Registered for every Robolectric
// run in src/test/resources/robolectric.properties: the native libraries are not loaded, and
// activation is always refused (no activation code is made, and every check fails).
package com.uc.falcon.detector.sensetime;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(STMobileAuthentificationNative.class)
public class ShadowSTMobileAuthentificationNative {

    /** Result of every check: the licence is not valid on this device. */
    public static final int ERROR_INVALID_LICENSE = -1;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String generateActiveCode(Context context, String licensePath) {
        return null;
    }

    @Implementation
    protected static String generateActiveCodeFromBuffer(Context context, String licenseBuffer, int len) {
        return null;
    }

    @Implementation
    protected static int checkActiveCode(Context context, String licensePath, String activeCode,
                                         int activeCodeLen) {
        return ERROR_INVALID_LICENSE;
    }

    @Implementation
    protected static int checkActiveCodeFromBuffer(Context context, String licenseBuffer, int bufferLen,
                                                   String activeCode, int activeCodeLen) {
        return ERROR_INVALID_LICENSE;
    }
}
