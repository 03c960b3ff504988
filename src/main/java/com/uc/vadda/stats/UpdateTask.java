/*
 * Coordinates the update check and any download that follows. requestUpdateInfo posts device info
 * to the signin endpoint. handleResponse parses the reply into the shared UpgradeInfo and the
 * stored version keys. It then either shows a manual caller the result or, for an automatic check,
 * picks a forced prompt, a silent Wi-Fi download, an optional prompt or a red-dot event. Download
 * callbacks from a prompt are forwarded to the Handler. The Handler drives the progress dialog
 * (forced) or the notification (optional) and opens the installer when the download finishes. One
 * UpgradeInfo, dialog, downloader and notifier serve every check this task makes.
 */
package com.uc.vadda.stats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.entity.event.UpgradeEvent;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.util.DeviceUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

class UpdateTask {

    private Activity activity;
    /**
     * Changed by each status-1 parse and by setAllowMobile. freqSeconds is overwritten only when
     * freq is positive. decideUpdateAction may set isForce to true, and it stays true until the
     * next parse.
     */
    private UpgradeInfo info;
    private UpdateDialog dialog;
    private FileDownloader downloader;
    private DownloadNotifier notifier;

    UpdateTask(Activity activity) {
        this.activity = activity;
        dialog = new UpdateDialog();
        downloader = new FileDownloader();
        info = new UpgradeInfo();
        notifier = new DownloadNotifier();
    }

    void checkUpdate() {
        requestUpdateInfo(false);
    }

    /**
     * manual is true for a user-triggered check. It selects the reporting labels and, in
     * onUpdateResponse, whether the result is shown to the user or handled automatically. A failed
     * request is only reported, with nothing shown to the user.
     */
    void requestUpdateInfo(final boolean manual) {
        UpdateReporter.reportSigninUserCheck(manual);

        HttpManager.getInstance().postAsync(
                ApiUrls.buildConfiguredUrl(ApiUrls.signinPath),
                UpdateUtils.buildDeviceInfo(BaseApplication.getInstance()),
                new HttpManager.ResponseHandler() {

                    @Override
                    public void onError(HttpException exception) {
                        UpdateReporter.reportCheckinFailure(manual, exception.getMessage());
                    }

                    @Override
                    public boolean onData(String data) {
                        UpdateReporter.reportCheckinResult(manual);
                        handleResponse(data, manual);

                        return false;
                    }
                });
    }

    void setAllowMobile(boolean allow) {
        info.allowMobile = allow;
    }

    /**
     * Posts device details to the setup endpoint and stores the returned isnew flag. It runs on
     * first launch and whenever a signin reply sets resetup to 1.
     */
    void reportDeviceInfo(final boolean manual) {
        UpdateReporter.reportResetupTrigger(manual);

        UpdateUtils.reportDevice(activity, new UpgradeCallback() {

            @Override
            public void onFailure() {
                UpdateReporter.reportResetupFailure(manual);
            }

            @Override
            public void onResult(String result) {
                UpdateReporter.reportResetupSuccess(manual);
                UpdateUtils.saveIsNew(result);
            }
        });
    }

    /**
     * A parse failure is reported and stops processing, so no dialog or download follows. A reply
     * whose status is not 1 parses without error and still reaches onUpdateResponse with the
     * earlier info.
     */
    private void handleResponse(String data, boolean manual) {
        try {
            parseUpgradeInfo(data);

            UpdateReporter.reportCheckinParseResult(manual);
        } catch (Exception e) {
            e.printStackTrace();

            UpdateReporter.reportCheckinParseFailure(manual, e.getMessage());

            return;
        }

        onUpdateResponse(manual);
    }

    /**
     * Only status 1 updates anything. A missing data object leaves dataObject null, so the next
     * line throws, and handleResponse counts that as a parse failure.
     */
    private void parseUpgradeInfo(String data) throws JSONException {
        JSONObject apiObject = new JSONObject(data);
        int status = apiObject.optInt("status");
        if (status != 1) {
            return;
        }

        info.resetup = apiObject.optInt("resetup");

        JSONObject dataObject = apiObject.optJSONObject("data");
        info.appVer = dataObject.optString("appver");
        info.content = dataObject.optString("content");
        info.isForce = dataObject.optBoolean("isforce", false);
        info.gpSwitch = dataObject.optString("gp_switch");
        info.gpUrl = dataObject.optString("gp_url");

        String appName = activity.getResources().getString(R.string.app_name);
        // For example, app name "My App" and appver 1.2.0 give My_App_1.2.0.apk.
        info.fileName = UpdateUtils.sanitizeFileName(appName + "_" + info.appVer + ".apk");
        info.url = dataObject.optString("url");
        info.title = dataObject.optString("title");
        info.size = dataObject.optLong("size");

        // "freq" is given in days
        if (dataObject.optInt("freq") > 0) {
            // freq 3 gives 3 × 86,400 = 259,200 seconds; the 24L literal makes the product a long.
            info.freqSeconds = dataObject.optInt("freq") * 24L * 60 * 60;
        }

        info.bgImageUrl = dataObject.optString("bg_image_url");
        info.md5 = dataObject.optString("md5");

        // applastver always records the newest advertised version. appminver is raised only by
        // forced replies, so a later unforced check can still force the update on a client below
        // it.
        AppConfig.writeValue("applastver", info.appVer);
        if (info.isForce) {
            AppConfig.writeValue("appminver", info.appVer);
        }

        // The report passes manual=true no matter how this check was started.
        if (info.resetup == 1) {
            reportDeviceInfo(true);
        }
    }

    private void onUpdateResponse(boolean manual) {
        if (manual) {
            notifyVersionResult();
        } else {
            decideUpdateAction();
        }
    }

    /**
     * An advertised version newer than the installed one opens the prompt as manual; otherwise a
     * toast says the app is up to date. The update time is saved in both cases.
     */
    private void notifyVersionResult() {
        String localVer = AppConfig.readValue("appver");
        if (UpdateUtils.isVersionOlder(localVer, info.appVer)) {
            showUpgradeDialog(true);
        } else {
            Toast.makeText(activity, R.string.update_latest, Toast.LENGTH_LONG).show();
            UpdateReporter.reportNoticeToast();
        }

        UpdateUtils.saveUpdateTime();
    }

    /**
     * Returns unless the installed version is older than applastver; a version below appminver
     * forces the prompt. Before the interval has passed, it only downloads silently on Wi-Fi.
     * After the interval, it prompts and saves the time if auto-update, mobile permission and
     * Wi-Fi all hold. Otherwise it posts the red-dot event when Wi-Fi is off, or on Wi-Fi
     * downloads in the background and posts the event when the download ends.
     */
    private void decideUpdateAction() {
        String lastVer = AppConfig.readValue("applastver");
        String minVer = AppConfig.readValue("appminver");
        String localVer = AppConfig.readValue("appver");

        if (!UpdateUtils.isVersionOlder(localVer, lastVer)) {
            return;
        }

        if (UpdateUtils.isVersionOlder(localVer, minVer)) {
            info.isForce = true;
        }

        if (info.isForce) {
            showUpgradeDialog(false);
        } else if (!UpdateUtils.isUpdateIntervalElapsed(info.freqSeconds)) {
            downloadSilently();
        } else if (UpdateUtils.shouldAutoUpdate(activity, info.allowMobile)) {
            showUpgradeDialog(false);

            UpdateUtils.saveUpdateTime();
        } else if (!NetworkUtil.isWifiConnected(activity)) {
            postUpgradeEvent();
        } else {
            startDownloadWithListener(new FileDownloader.DownloadListener() {

                @Override
                public void onProgress(int network, int progress) {
                }

                @Override
                public void onFinished(int network) {
                    postUpgradeEvent();

                    UpdateReporter.reportDownloadSuccess(false, info.isForce, network);
                }

                @Override
                public void onError(int network, Exception e, int progress) {
                    postUpgradeEvent();

                    UpdateReporter.reportDownloadFailure(false, info.isForce,
                            network, e.getMessage());
                }
            });
        }
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the task, so download callbacks
     * touch the UI there. what 1 carries progress in arg1, 2 signals completion, and 3 carries the
     * last progress on failure.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onDownloadProgress(msg.arg1);
                    break;

                case 2:
                    onDownloadComplete();
                    break;

                case 3:
                    onDownloadFailed(msg.arg1);
                    break;
            }
        }
    };

    /**
     * Forced downloads show progress in the dialog and optional ones in the notification, matching
     * what onUpdate opened.
     */
    private void onDownloadProgress(int progress) {
        if (info.isForce) {
            dialog.setProgress(progress);
        } else {
            notifier.updateProgress(progress);
        }
    }

    /**
     * Opens the installer for downloadDir/fileName, then closes both progress displays.
     */
    private void onDownloadComplete() {
        UpdateUtils.installApk(activity, FileDownloader.downloadDir, info.fileName);

        dialog.dismissProgress();
        notifier.cancelNotification();
    }

    private void onDownloadFailed(int progress) {
        if (info.isForce) {
            Toast.makeText(activity, "Download failed", Toast.LENGTH_LONG).show();
        } else {
            notifier.showFailure(progress);
        }
    }

    private void showUpgradeDialog(final boolean manual) {
        dialog.showChoiceDialog(
                activity,
                info.isForce,
                info.appVer,
                info.content,
                new UpdateDialog.DialogListener() {

                    // Set by every button callback, so onDismiss reports only dismissals not
                    // caused by a button.
                    private boolean handled = false;

                    @Override
                    public void onUpdate() {
                        handled = true;

                        UpdateReporter.reportUpdateAccept();
                        UpdateReporter.reportDialogUpgrade(manual, info.isForce);

                        // The store route needs gp_switch to be exactly "1" and a non-empty
                        // gp_url. It opens the store app if installed, otherwise the store web
                        // page, and never starts a download.
                        if ((info.gpSwitch != null) && (info.gpSwitch.equals("1"))
                                && (!TextUtils.isEmpty(info.gpUrl))) {
                            UpdateReporter.reportUpgradeGooglePlay(manual, info.isForce);

                            if (DeviceUtils.isPlayStoreInstalled(activity)) {
                                UpdateUtils.openStore(activity, info.gpUrl);
                            } else {
                                UpdateUtils.openPlayStore(activity);
                            }
                        } else {
                            // The progress UI is opened before the download starts, so the first
                            // progress messages have somewhere to appear.
                            if (info.isForce) {
                                showDownloadProgress();
                            } else {
                                notifier.showNotification(activity);
                            }

                            startDownload(manual);
                        }
                    }

                    @Override
                    public void onLater() {
                        handled = true;

                        UpdateReporter.reportDialogClose(manual);

                        downloadSilently();
                    }

                    @Override
                    public void onExit() {
                        handled = true;

                        UpdateReporter.reportUpdateReject();
                        UpdateReporter.reportDialogExit();

                        Toast.makeText(activity, "exit app",
                                Toast.LENGTH_SHORT).show();

                        // Gives the exit toast about one second on screen before the process is
                        // killed.
                        handler.postDelayed(new Runnable() {

                            public void run() {
                                UpdateUtils.killApp();
                            }
                        }, 1000L);
                    }

                    @Override
                    public void onDismiss() {
                        if (!handled) {
                            UpdateReporter.reportDialogCancel(manual);
                        }
                    }
                }
        );

        UpdateReporter.reportUpdate();

        UpdateReporter.reportUpgradeNotice(manual, info.isForce);
    }

    private void showDownloadProgress() {
        dialog.showProgressDialog(activity, info.isForce, new UpdateDialog.CancelListener() {

            @Override
            public void onCancel() {
                downloader.setCancelled(true);
            }
        });
    }

    /**
     * Each callback becomes a Handler message, so the UI is updated on the Handler's thread; the
     * success and failure reports are sent directly from the callback.
     */
    private void startDownload(final boolean manual) {
        Toast.makeText(activity, "Start the download", Toast.LENGTH_SHORT).show();

        UpdateReporter.reportUpgradeDownload(manual, info.isForce);

        downloader.download(info, new FileDownloader.DownloadListener() {

            @Override
            public void onProgress(int network, int progress) {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.arg1 = progress;
                handler.sendMessage(msg);
            }

            @Override
            public void onFinished(int network) {
                handler.sendEmptyMessage(2);

                UpdateReporter.reportDownloadSuccess(manual, info.isForce, network);
            }

            @Override
            public void onError(int network, Exception e, int progress) {
                Message msg = Message.obtain();
                msg.what = 3;
                msg.arg1 = progress;
                handler.sendMessage(msg);

                UpdateReporter.reportDownloadFailure(manual, info.isForce,
                        network, e.getMessage());
            }
        });
    }

    /**
     * Downloads with no listener, so nothing is shown; if the file is already present, nothing
     * happens. A later prompted download can then reuse the file if its size and MD5 match.
     */
    private void downloadSilently() {
        startDownloadWithListener(null);
    }

    /**
     * When Wi-Fi is off it returns without starting a download or calling the listener.
     */
    private void startDownloadWithListener(FileDownloader.DownloadListener listener) {
        if (!NetworkUtil.isWifiConnected(activity)) {
            return;
        }

        downloader.download(info, listener);
    }

    /**
     * Posted as sticky, so subscribers registered later still receive the event.
     */
    private void postUpgradeEvent() {
        UpgradeEvent event = new UpgradeEvent(0);
        EventBus.getDefault().postSticky(event);

        UpdateReporter.reportNoticeRedTips();
    }
}
