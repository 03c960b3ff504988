// Stand-in for the SenseTime face-detection native (STMobileHumanActionNative), a proprietary
// library that no registry serves. Its licence activation (STMobileAuthentificationNative) is
// always refused, so no detector instance is ever created: creation answers with the refusal
// and detection finds no face.
package com.uc.falcon.detector.sensetime;

import android.content.res.AssetManager;

import com.uc.falcon.base.model.DetectResult;

public class STMobileHumanActionNative {

    /** Error code of every creation: the licence is not activated. */
    public static final int ERROR_NOT_ACTIVATED = -1;

    public int createInstanceFromAssetFile(String modelPath, int config, AssetManager assets) {
        return ERROR_NOT_ACTIVATED;
    }

    public DetectResult falconDetect(byte[] data, int orientation, long config, int facing,
                                     int stride, int action) {
        return new DetectResult();
    }

    public void destroyInstance() {
    }
}
