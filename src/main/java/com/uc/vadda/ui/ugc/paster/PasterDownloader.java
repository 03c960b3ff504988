/*
 * Downloads one sticker zip into a per-sticker folder under the overlay directory and unpacks it
 * there. The constructor prepares the directory, a .nomedia marker, the target folder and the zip
 * path. download then checks the target and the network, hands the url to DownloadManager and
 * unpacks on success. After unpacking, the folder path goes into the PasterInfo's extra, and the
 * record is saved in ObjectFileStore under the MD5 of its url, where the list loader looks it up.
 * Every result is posted to the main looper, failures with a numeric code.
 */
package com.uc.vadda.ui.ugc.paster;

import android.os.Handler;
import android.os.Looper;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.core.ugc.PasterInfo;
import com.uc.vadda.download2.DownloadException;
import com.uc.vadda.download2.DownloadManager;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.MD5Utils;
import com.uc.vadda.util.ObjectFileStore;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * 下载并解压贴纸
 */
public class PasterDownloader {
    /**
     * Callbacks go through this handler, so they run on the UI thread whatever thread
     * DownloadManager reports on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private PasterInfo pasterInfo;
    private String pasterDir;   // 解压后的路径
    private String zipPath;     // zip包下载后的路径

    public PasterDownloader(PasterInfo pasterInfo) {
        this.pasterInfo = pasterInfo;
        String overlayDirectory = PasterPaths.getOverlayDirectory();
        File dir = new File(overlayDirectory);
        // The overlay directory string must end with a separator, since the .nomedia path, the
        // target folder and the zip path are all built by concatenation.
        ensureOverlayDir(dir);
        createNoMediaFile(overlayDirectory);
        // Null when the sticker name would resolve outside the overlay directory; download then
        // fails with code 4 and makes no request.
        pasterDir = prepareTargetDir(overlayDirectory, pasterInfo);
        zipPath = prepareZipPath();
    }

    public void download(DownloadCallback callback) {
        if (pasterDir == null) {
            notifyError(callback, 4);
        } else if (!NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())) {
            notifyError(callback, 0);
        } else {
            DownloadManager.getInstance().download(pasterInfo.url, zipPath, new DownloadManager.DownloadCallback() {
                @Override
                public void onSuccess() {
                    unzipAndCache(callback);
                }

                @Override
                public void onCancel() {
                    notifyError(callback, 3);
                }

                // Progress is ignored; callers see only the final outcome.
                @Override
                public void onProgress(long totalBytes, long finishedBytes) {
                }

                @Override
                public void onError(DownloadException exception) {
                    notifyError(callback, 4);
                }
            });
        }
    }

    private void unzipAndCache(DownloadCallback callback) {
        File zipFile = new File(zipPath);
        // A missing zip after a reported success ends with code 2 before any unzip is tried.
        if(!zipFile.exists()){
            notifyError(callback, 2);
            return;
        }
        try {
            FileUtils.unzip(zipPath, pasterDir);
            File file = new File(pasterDir);
            if (file.exists()) {
                // extra is set before the success post, so callbacks read the unpacked folder from
                // the same PasterInfo object.
                pasterInfo.extra = pasterDir;
                // The MD5 of the url is the key the list loader uses to find this record in later
                // parses.
                ObjectFileStore.saveObject(MD5Utils.md5(pasterInfo.url), pasterInfo);
                notifySuccess(callback);
                // The zip is deleted only after success; after a failure it stays until the next
                // downloader for this name removes it in prepareZipPath.
                FileUtils.deleteFile(zipPath);
            } else {
                notifyError(callback, 5);
            }
        } catch (Exception e) {
            notifyError(callback, 1);
            e.printStackTrace();
        }
    }

    private void notifySuccess(final DownloadCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    private void notifyError(final DownloadCallback callback, final int errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * An existing overlay folder under the configured download path is renamed to the overlay
     * directory, and the directory is then created if it is still missing.
     */
    private void ensureOverlayDir(File dir) {
        String overlayPath = AppConfig.readValue("gPathDownload") + "overlay" + File.separator;
        File overlay = new File(overlayPath);
        if (overlay.exists()) {
            overlay.renameTo(dir);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private void createNoMediaFile(String parent) {
        // An empty .nomedia file is the Android marker that keeps the media scanner from indexing
        // the sticker images in this directory.
        String noMediaPath = parent + ".nomedia";
        File nomedia = new File(noMediaPath);
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                Logger.logTaggedWithThrowable(this, "error", e);
            }
        }
    }

    private String prepareTargetDir(String parent, PasterInfo pasterInfo) {
        // The target is the parent path plus the sticker name, so the name is checked before
        // anything is created.
        String dir = parent + pasterInfo.name;
        File dest = new File(dir);
        if (!isInsideDir(new File(parent), dest)) {
            return null;
        }
        if (!dest.exists()) {
            dest.mkdirs();
        } else if (dest.isDirectory()) {
            // An existing folder is passed to FileUtils.deleteFile with false and kept as the
            // target; a plain file in the way is deleted and replaced by a folder.
            FileUtils.deleteFile(dest, false);
        } else if (dest.isFile()) {
            FileUtils.deleteFile(dest);
            dest.mkdirs();
        }
        return dir;
    }

    private boolean isInsideDir(File base, File target) {
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test. Example:
            // base /d/overlay with target /d/overlay/../x resolves to /d/x, which lacks the prefix
            // /d/overlay/ and is rejected. A target equal to the base, as from an empty name,
            // fails the length test. Resolution errors count as outside.
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
        } catch (IOException e) {
            Logger.logTaggedWithThrowable(this, "error", e);
            return false;
        }
    }

    private String prepareZipPath() {
        if (pasterDir == null) {
            return null;
        }
        // Example: pasterDir /d/overlay/cry gives /d/overlay/cry.zip, beside the folder rather
        // than inside it, and any earlier file at that path is deleted first.
        String zip = pasterDir + ".zip";
        File zipFile = new File(zip);
        if (zipFile.exists()) {
            FileUtils.deleteFile(zipFile);
        }
        return zip;
    }

    public interface DownloadCallback {
        void onSuccess();

        // errorCode: 0 无网络, 1 解压异常, 2 zip文件不存在, 3 下载取消, 4 下载出错, 5 解压目录不存在
        void onError(int errorCode);
    }

}
