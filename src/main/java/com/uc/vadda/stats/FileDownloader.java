/*
 * Downloads the update package into a download folder on external storage and reports progress to
 * a DownloadListener. download stores the URL, file name and MD5 from UpgradeInfo, then
 * checkAndDownload takes one of three paths. It reports an error if storage is not mounted. It
 * plays a two-second 0–100 progress animation when a file of matching size and MD5 is already
 * present. Otherwise it starts a DownloadThread that streams the URL into the file. Callbacks
 * carry a network code: 1 for the network path and the storage error, 2 for the reused file.
 */
package com.uc.vadda.stats;

import android.animation.ValueAnimator;
import android.os.Environment;
import android.text.TextUtils;

import com.uc.vadda.ui.animation.Easing;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.MD5Utils;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

class FileDownloader {

    /**
     * Network-path callbacks run on the DownloadThread, not on the caller's thread. progress is a
     * percentage; onError receives the last computed progress, or -1 from the storage check made
     * before any thread starts.
     */
    static interface DownloadListener {
        void onProgress(int network, int progress);

        void onFinished(int network);

        void onError(int network, Exception e, int progress);
    }

    /**
     * Computed once when the class loads; UpdateTask.onDownloadComplete also reads it to find the
     * finished file.
     */
    static final String downloadDir = Environment
            .getExternalStorageDirectory() + File.separator + "download";

    private String url;
    private String fileName;
    private String md5;
    /**
     * Atomic because setCancelled can be called from another thread while the DownloadThread
     * checks it after each chunk. download resets it to false, so an earlier cancel does not stop
     * a new download.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private DownloadListener listener;

    void download(UpgradeInfo info, DownloadListener listener) {
        url = info.url;
        fileName = info.fileName;
        md5 = info.md5;
        cancelled.set(false);
        this.listener = listener;

        checkAndDownload(info.size, info.md5);
    }

    void setCancelled(boolean cancelled) {
        this.cancelled.set(cancelled);
    }

    private void checkAndDownload(long fileSize, String md5) {
        if (!UpdateUtils.isExternalStorageMounted()) {
            if (listener != null) {
                listener.onError(1, new RuntimeException("sdcard not mounted"), -1);
            }

            return;
        }

        // Reuse an already downloaded file when size and MD5 match
        if (isFileValid(fileSize, md5)) {
            animateProgress();

            return;
        }

        // Network I/O runs on its own thread, so download returns immediately.
        new DownloadThread().start();
    }

    private class DownloadThread extends Thread {

        public void run() {
            File downloadFile = getTargetFile();
            fetchToFile(downloadFile);
        }
    }

    /**
     * A file counts as valid only if it exists, its length equals the expected size exactly, and
     * its MD5 is non-empty and matches case-sensitively. An IOException while hashing yields
     * false, which forces a fresh download.
     */
    private boolean isFileValid(long fileSize, String md5) {
        File file = getTargetFile();
        if ((FileUtils.fileExists(file)) && (fileSize == file.length())) {
            String fileMD5;
            try {
                fileMD5 = MD5Utils.md5(file);
                if (!TextUtils.isEmpty(fileMD5)) {
                    if (fileMD5.equals(md5)) {
                        Logger.logObject("UpgradeDownloader", "file already exist");
                        return true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Creates the download directory on demand (one level, via mkdir) and returns fileName inside
     * it. fileName must already have been set by download.
     */
    private File getTargetFile() {
        File file = new File(downloadDir);
        if (!file.exists()) {
            file.mkdir();
        }

        return new File(downloadDir, fileName);
    }

    // Reports a short simulated progress for a file that is already present
    private void animateProgress() {
        if (listener == null) {
            return;
        }

        // Over 2000 ms the values rise linearly from 0 to 100. Every value below 100 is reported
        // as progress with code 2; the final 100 triggers onFinished instead.
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setInterpolator(Easing.interpolator(Easing.InterpolatorType.Linear));
        animator.setDuration(2000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int progress = (Integer) valueAnimator.getAnimatedValue();
                if (progress < 100) {
                    listener.onProgress(2, progress);
                } else {
                    listener.onFinished(2);
                }
            }
        });
        animator.start();
    }

    /**
     * Reads in 5120-byte chunks and reports progress after every read as total bytes over
     * Content-Length times 100; for example, 2,560,000 of 5,120,000 bytes gives 50. The
     * end-of-stream read closes the file, checks the MD5 and calls onFinished. Otherwise the loop
     * ends when cancelled is set. Any exception, including an MD5 mismatch, goes to onError with
     * the last progress value.
     */
    private void fetchToFile(File file) {
        int progress = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();

            int cnt = connection.getContentLength();

            InputStream inputStream = connection.getInputStream();
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            byte[] buffer = new byte[5120];
            int total = 0;
            do {
                int read = inputStream.read(buffer);
                progress = (int) ((float) (total += read) / cnt * 100);

                Logger.logObject("UpgradeDownloader",
                        " progress " + progress + " read size " + read);

                if (listener != null) {
                    listener.onProgress(1, progress);
                }

                if (read <= 0) {
                    fileOutputStream.close();

                    // The mismatched file is deleted before throwing, so isFileValid cannot accept
                    // it later. The throw lands in the catch below and becomes an onError call.
                    if (!matchesExpectedMd5(file)) {
                        file.delete();
                        throw new IOException("MD5 mismatch for downloaded file");
                    }

                    if (listener != null) {
                        listener.onFinished(1);
                    }

                    break;
                }

                fileOutputStream.write(buffer, 0, read);
            } while (!cancelled.get());

            fileOutputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();

            if (listener != null) {
                listener.onError(1, e, progress);
            }
        }
    }

    /**
     * An empty expected MD5 turns verification off. Otherwise the comparison ignores case, unlike
     * the one in isFileValid.
     */
    private boolean matchesExpectedMd5(File file) throws IOException {
        if (TextUtils.isEmpty(md5)) {
            return true;
        }

        return md5.equalsIgnoreCase(MD5Utils.md5(file));
    }
}
