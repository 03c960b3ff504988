/*
 * Configures the upload SDK's shared UploadConfig at app start. initCore only initializes that
 * config with the debug flag and connects the client. initUploadSdk initializes the same config,
 * then installs common client params, a request-signing processor, a connectivity check, the
 * upload-URL endpoint and a status listener that reports task lifecycle stages to Analytics. The
 * processor, checker and listener are callbacks held by the SDK, so whatever they read, such as
 * connectivity or probe results, is read when they are invoked. Neither method reads
 * developerMode.
 */
package com.uc.vadda.core;

import android.app.Application;

import com.lanreza.rainbow.UploadClient;
import com.lanreza.rainbow.UploadConfig;
import com.lanreza.rainbow.UploadStatusListener;
import com.lanreza.rainbow.bean.UploadMasterInfo;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.core.ugc.ConnectivityChecker;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.ClientParams;
import com.uc.vadda.util.MD5Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 应用初始化入口类
 */
public class AppBootstrap {

    /**
     * 核心初始化
     */
    public static void initCore(Application application, boolean developerMode) {
        // Initializes the config with the app-wide debug flag, then opens the upload client
        // connection; nothing else is configured on this path.
        UploadConfig.getInstance().init(application, AppConfig.DEBUG);
        UploadClient.connect();
    }

    /**
     * Runs init first so the setters below act on an initialized config, and prepares the
     * Analytics upload sink before the status listener can log through Analytics.
     */
    public static void initUploadSdk(final Application application, final boolean developerMode)  {
        UploadConfig.getInstance().init(application, AppConfig.DEBUG);
        Analytics.getInstance().initUploadSink();

        ClientParams params = new ClientParams();
        // Any Throwable from building or setting the common params is swallowed, so the rest of
        // the configuration still runs.
        try {
            UploadConfig.getInstance().setParams(params.addAppParams().getFormParams());
        } catch (Throwable e) {
        }

        // For each request, signs all parameters together and returns only the two added entries,
        // uuid and sign.
        UploadConfig.getInstance().setProcessor(new UploadConfig.ParamsProcessor() {
            @Override
            public Map<String, String> process(Map<String, String> defaultParams,
                                               Map<String, String> extraParams) {
                // 附加随机uuid，并对全部参数按key排序后签名
                Map<String, String> signParams = new HashMap<>();
                // A fresh random UUID on every call makes each signature differ even when the
                // other parameters are identical.
                signParams.put("uuid", String.valueOf(UUID.randomUUID()));

                // TreeMap orders keys by natural String order, so the signed text does not depend
                // on input map order; the putAll sequence lets extra params override defaults, and
                // the uuid override both, when keys collide.
                TreeMap<String, String> orderedParams = new TreeMap<>();
                orderedParams.putAll(defaultParams);
                orderedParams.putAll(extraParams);
                orderedParams.putAll(signParams);
                StringBuilder plainSignSb = new StringBuilder();
                for (String key : orderedParams.keySet()) {
                    String value = orderedParams.get(key);
                    // Null values contribute the key and equals sign with nothing after them; for
                    // defaults {b=2, a=1}, extras {c=null} and uuid u, the text becomes
                    // a=1&b=2&c=&uuid=u once trimmed.
                    plainSignSb.append(key).append("=").append(value == null ? "" : value).append("&");
                }
                // Drops the trailing ampersand; the map always holds at least the uuid entry, so
                // the builder is never empty here.
                plainSignSb.deleteCharAt(plainSignSb.length() - 1);
                String signPlainText = plainSignSb.toString();
                // A fixed salt suffix is joined with one more ampersand, and the MD5 of the whole
                // text becomes the sign value.
                signPlainText += "&SIGN_SALT_PLACEHOLDER";
                signParams.put("sign", MD5Utils.md5(signPlainText));

                return signParams;
            }
        });

        // The SDK's check asks ConnectivityChecker whether the device is connected at the moment
        // of the call.
        UploadConfig.getInstance().setChecker(new UploadConfig.Checker() {
            @Override
            public boolean check() {
                return ConnectivityChecker.getInstance().isConnected();
            }
        });

        // Points the SDK at the server path that issues upload URLs, built from the configured
        // base URL.
        UploadConfig.getInstance().setUploadUrlApi(ApiUrls.buildConfiguredUrl(ApiUrls.ugcGetUploadUrlV2Path));

        // Each callback logs one ugc_video_generate_upload event whose action names the stage;
        // stop, delete, success and failure add total time, both retry counts, speed and the
        // task's text form, and skip logging entirely when the info is null.
        UploadConfig.getInstance().setStatusListener(new UploadStatusListener() {
            @Override
            public void onTaskAdded(UploadMasterInfo uploadMasterInfo) {
                //add upload task
                Analytics.getInstance().logEvent("ugc_video_generate_upload", "action", "add_task");
            }

            @Override
            public void onStop(UploadMasterInfo uploadMasterInfo) {
                if (uploadMasterInfo != null) {
                    //stop task
                    Analytics.getInstance().logEvent("ugc_video_generate_upload", "action", "stop_task",
                            "totalUploadTime", uploadMasterInfo.totalUploadTime,
                            "internalRetryTimes", uploadMasterInfo.internalRetryTimes,
                            "taskRetryTimes", uploadMasterInfo.taskRetryTimes,
                            "uploadSpeed", uploadMasterInfo.uploadSpeed,
                            "task", uploadMasterInfo.toString());
                }
            }

            @Override
            public void onTaskDeleted(UploadMasterInfo uploadMasterInfo) {
                if (uploadMasterInfo != null) {
                    //delete task
                    Analytics.getInstance().logEvent("ugc_video_generate_upload", "action", "delete_task",
                            "totalUploadTime", uploadMasterInfo.totalUploadTime,
                            "internalRetryTimes", uploadMasterInfo.internalRetryTimes,
                            "taskRetryTimes", uploadMasterInfo.taskRetryTimes,
                            "uploadSpeed", uploadMasterInfo.uploadSpeed,
                            "task", uploadMasterInfo.toString());
                }
            }

            @Override
            public void onTaskStarted(UploadMasterInfo uploadMasterInfo) {
                Analytics.getInstance().logEvent("ugc_video_generate_upload", "action", "start_task");
            }

            @Override
            public void onTaskSucceeded(UploadMasterInfo uploadMasterInfo) {
                if (uploadMasterInfo != null) {
                    //task success
                    Analytics.getInstance().logEvent("ugc_video_generate_upload", "action", "upload_task_success",
                            "totalUploadTime", uploadMasterInfo.totalUploadTime,
                            "internalRetryTimes", uploadMasterInfo.internalRetryTimes,
                            "taskRetryTimes", uploadMasterInfo.taskRetryTimes,
                            "uploadSpeed", uploadMasterInfo.uploadSpeed,
                            "task", uploadMasterInfo.toString());
                }
            }

            @Override
            public void onFailure(UploadMasterInfo uploadMasterInfo, String message) {
                // Both connectivity probes run inside the callback before logging, so the failure
                // event carries their response codes, the current network state and name, and the
                // SDK's message.
                if (uploadMasterInfo != null) {
                    //task fail
                    int googleResponseCode = ConnectivityChecker.getInstance().probeGoogle();
                    int vidmateServerResponseCode = ConnectivityChecker.getInstance().probeServer();
                    Analytics.getInstance().logEvent("ugc_video_generate_upload", "action", "upload_task_fail",
                            "totalUploadTime", uploadMasterInfo.totalUploadTime,
                            "internalRetryTimes", uploadMasterInfo.internalRetryTimes,
                            "taskRetryTimes", uploadMasterInfo.taskRetryTimes,
                            "uploadSpeed", uploadMasterInfo.uploadSpeed,
                            "network_state", NetworkUtil.isNetworkConnected(),
                            "network_name", NetworkUtil.getNetworkTypeName(),
                            "detect_network", googleResponseCode,
                            "vidmateServerCode", vidmateServerResponseCode,
                            "message", message,
                            "task", uploadMasterInfo.toString());
                }
            }
        });

    }
}
