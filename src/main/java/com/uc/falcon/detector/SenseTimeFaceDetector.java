/*
 * Wraps a native human-action engine as a Detector. getFaceCount does the setup: it checks a
 * cached activation code against a license loaded from assets, generates and stores a new code
 * when needed, then builds the native instance from an asset model and returns its error code.
 * detect runs that instance on a frame, and release destroys it. humanAction is created only in
 * getFaceCount, so that call must succeed before detect returns real results.
 */
package com.uc.falcon.detector;

import android.content.Context;
import android.content.SharedPreferences;

import com.uc.falcon.FalconManager;
import com.uc.falcon.base.Detector;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.detector.sensetime.STMobileAuthentificationNative;
import com.uc.falcon.detector.sensetime.STMobileHumanActionNative;
import com.uc.falcon.logging.Tuning;

public class SenseTimeFaceDetector implements Detector {
    private final String modelFileName = "M_SenseME_Face_Video_5.3.0_v1.model";

    private final int modelConfig = 131152;
    private final long detectConfig = 131073L;

    /**
     * Null until getFaceCount creates it, and null again after release; detect uses it to choose
     * between detecting and reporting a license error.
     */
    private STMobileHumanActionNative humanAction;

    @Override
    public int getFaceCount() {
        // The activation code is kept in private shared preferences, so after one successful
        // generation later calls only verify it.
        SharedPreferences sp = FalconManager.appContext.getSharedPreferences("activate_code_file",
                Context.MODE_PRIVATE);
        String ac = sp.getString("activate_code", null);
        String license = FalconManager.resourceStorage.load("assets://model/SenseMEUC20190326.lic",
                String.class);
        int error;
        // With no cached code, or a nonzero result from the check, a new code is generated; a
        // result of 0 means the cached code is accepted.
        if (ac == null || STMobileAuthentificationNative
                .checkActiveCodeFromBuffer(FalconManager.appContext, license, license.length(),
                        ac, ac.length()) != 0) {
            ac = STMobileAuthentificationNative
                    .generateActiveCodeFromBuffer(FalconManager.appContext, license,
                            license.length());
            if (ac != null && ac.length() > 0) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("activate_code", ac);
                editor.apply();
                // Destroys any earlier native instance before it is replaced, so repeated setup
                // does not leave one alive.
                release();
                humanAction = new STMobileHumanActionNative();
                error = humanAction.createInstanceFromAssetFile("model/"
                        + modelFileName, modelConfig, FalconManager.appContext.getAssets());
            } else {
                // -1 marks failed code generation, and no new instance is created on this path.
                error = -1;
                String errorMsg = "generate license error: " + ac;
                FalconManager.logger.report(4, "detector", errorMsg);
                FalconManager.eventListener.dispatch(8193, -268435456,
                        "generate detect license :" + ac, license);
            }
        } else {
            release();
            humanAction = new STMobileHumanActionNative();
            error = humanAction.createInstanceFromAssetFile("model/"
                    + modelFileName, modelConfig, FalconManager.appContext.getAssets());
        }
        return error;
    }

    @Override
    public DetectResult detect(int index, int stride, int action, byte[] data, int orientation,
                               int facing) {
        DetectResult result;
        if (humanAction == null) {
            FalconManager.logger.report(4, "detector",
                    "license error,please check init log");
            FalconManager.eventListener.dispatch(8193, -218103807,
                    "license error,please check init log", null);
            // An empty result, rather than null, is returned when setup never created an instance.
            result = new DetectResult();
        } else {
            result = humanAction
                    .falconDetect(data, orientation, detectConfig, facing, stride, action);


            // falconDetect may return null, which goes back to the caller unchanged.
            if (result != null) {
                if (result.faceCount > 0) {
                    for (FaceInfo info : result.faces) {
                        // Each face's scale is multiplied by 25, so 0.04 becomes 1.0. The static
                        // Tuning values are overwritten for every face, so the last face's yaw,
                        // roll and pitch remain.
                        info.scale *= 25f;
                        Tuning.defaultRadius = info.yaw;
                        Tuning.defaultWeight = info.roll;
                        Tuning.defaultScale = info.pitch;
                    }
                }
            }

        }
        return result;
    }

    @Override
    public void release() {
        // Later calls do nothing once the instance is null.
        if (humanAction != null) {
            humanAction.destroyInstance();
            humanAction = null;
        }
    }
}
