/*
 * Downloads a video's merge video into the duet draft directory while showing a progress dialog,
 * then opens the duet recorder on the downloaded file. export starts the MediaDownloader, whose
 * callback updates the dialog's progress and, on success, navigates. The dialog and the running
 * download are held in fields, so the back key can stop the download and release can dismiss the
 * dialog. A second export replaces downloadTask and outputFile, and the shared dialog is reused.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.uc.vadda.R;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.garbeto.LoadingDialog;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailState;
import com.uc.vadda.util.MediaDownloader;

import java.io.File;

public class VideoExportHelper {
    /**
     * Kept in a field so the dialog's back-key listener can stop it.
     */
    private MediaDownloader downloadTask = null;
    private LoadingDialog loadingDialog;
    /**
     * Read inside the download callback, so it must be set before start is called below.
     */
    private File outputFile = null;

    public void export(final Activity activity, final UgcVideo video) {
        // A null video is reported as blocked and nothing is shown or downloaded.
        if (video == null) {
            DuetReporter.reportDuetBlocked("video null", null);
            return;
        }
        showLoading(activity, activity.getString(R.string.ugc_edit_process));
        DuetReporter.reportVideoDuetClick(video);
        final long startTime = System.currentTimeMillis();
        downloadTask = new MediaDownloader(activity, video.getMergeVideoUrl(), null);
        downloadTask.setCallback(new MediaDownloader.DownloadCallback() {
            @Override
            public void onStateChanged(boolean succeed, int errorCode) {
                // The callback may arrive off the UI thread; hideLoading posts the cancel to the
                // UI thread, and it runs on both success and failure.
                hideLoading(activity);
                DuetReporter.reportDuetDownload(video, succeed, errorCode, System.currentTimeMillis() - startTime);
                if (succeed) {
                    // Navigation needs both the success flag and the file on disk; otherwise
                    // nothing follows after the dialog is hidden.
                    if (outputFile.exists()) {
                        // Each title is the first entry of its list, or "" when the list is null
                        // or empty.
                        String title1 = video.getRelatedVideos() != null && !video.getRelatedVideos().isEmpty() ? video.getRelatedVideos().get(0).title : "";
                        String title2 = video.getPopularVideos() != null && !video.getPopularVideos().isEmpty() ? video.getPopularVideos().get(0).title : "";
                        NavigationUtils.openDuetRecord(activity, outputFile.getAbsolutePath(), video.getMergeVideoId(), video.getMergeStatusMsg(), title1, title2, "", 1, VideoDetailState.currentRefer);
                    }
                }
            }

            @Override
            public void onProgress(final int progress) {
                // Dialog updates must happen on the UI thread, and the null check covers a dialog
                // already cleared by release.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.setProgress((int) progress);
                        }
                    }
                });
            }
        });
        // The file is named by the video id inside the duet directory, so exporting the same video
        // again targets the same path.
        outputFile = new File(ServiceLocator.get(UgcDraftService.class).getDuetDir() + File.separator + video.getId());
        downloadTask.setSavePath(outputFile.getAbsolutePath());
        downloadTask.start();
    }

    private void showLoading(final Activity activity, String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
            // The listener is attached only when the dialog is first created, and later calls
            // reuse that dialog.
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (downloadTask != null) {
                            downloadTask.stop();
                            hideLoading(activity);
                        }
                    }
                    // Returning false leaves the key to the dialog's default handling after the
                    // download is stopped.
                    return false;
                }
            });
        }
        loadingDialog.show();
        loadingDialog.setMessage(message);
    }

    public void release(Activity activity) {
        hideLoading(activity);
        // Called on the UI thread, hideLoading cancels at once, before this field is cleared.
        loadingDialog = null;
    }

    private void hideLoading(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
            }
        });
    }
}
