/*
 * Downloads one URL over HTTP GET into a sibling file named path + ".tmp", resuming from that
 * file's current length with a Range header, then renames it to the destination path. run drives
 * downloadContent, which opens the file and client, checks the response and free storage, and
 * hands the body to copyStream to append it and report progress at most every 300 ms. Each status
 * change goes through notifyStatus, which sets state on the worker thread and passes a listener
 * callback to DownloadManager.dispatchResult. That call may re-run this same object on failure, so
 * fields such as the temp file carry over between runs.
 */
package com.uc.vadda.download;

import android.net.http.AndroidHttpClient;

import com.uc.vadda.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * 通用的简单文件下载器。
 */
public class SimpleDownloadTask implements Runnable {


    /**
     * Callbacks arrive through DownloadManager's main-thread Handler. totalLength is the current
     * response's content length, or -1 when the server gives none.
     */
    public interface Listener {
        void onProgress(long totalLength, long totalFinished);

        void onSuccess(String info);

        void onFailed(String info);
    }

    /**
     * Minimum milliseconds between progress notifications in copyStream.
     */
    private static int progressInterval = 300;
    private Listener listener;

    private String destPath;

    private String url;
    private String tempPath;
    private boolean resumable;
    /**
     * Added to the temp file length to form the Range start; the constructor sets it to 0.
     */
    private long resumeOffset;
    /**
     * When positive, becomes the end of the Range header; 0 leaves the range open.
     */
    private long rangeEnd;
    /**
     * Extra request parameters and headers applied in downloadContent. initFiles sets both to
     * empty maps.
     */
    private Map<String, String> params;
    private Map<String, String> headers;

    /**
     * Opened on each run in downloadContent and closed there, then closed again in run's finally.
     * A second close of a RandomAccessFile has no effect.
     */
    private RandomAccessFile randomFile;
    private File tempFile;
    private File targetFile;
    private boolean cancelled;

    /*holds http state*/
    private AndroidHttpClient httpClient;

    private long totalLength;
    /**
     * Position reached in the download. It starts at the resume point, is grown by copyStream and
     * is sent as progress.
     */
    private long downloadedLength;

    // 1: 初始化, 2: 下载中, 3: 成功, 4: 失败
    private int state;
    /**
     * -1 means unassigned; DownloadManager.enqueue replaces values of zero or less.
     */
    private int taskId = -1;

    public SimpleDownloadTask(String url, String path, Listener listener) {
        this.listener = listener;
        this.destPath = path;
        this.url = url;
        this.tempPath = path + ".tmp";
        this.resumable = true;
        this.resumeOffset = 0l;
        this.rangeEnd = 0l;

        initFiles();

    }

    public void run() {
        try {
            downloadContent();
            // A cancelled task keeps its partial bytes out of the target file.
            if (!this.cancelled) {
                commitTempFile();
            }
            // Also reached after a cancel, so the listener gets onSuccess while the bytes stay in
            // the .tmp file.
            notifyStatus(3, "download success");
        } catch (Throwable e) {
            DownloadManager.log("download exception:" + e.toString());
            notifyStatus(4, e.toString());
        } finally {
            try {
                if (null != randomFile) {
                    randomFile.close();
                }
            } catch (Throwable e) {
            }

            // httpClient is null here when downloadContent got through its own finally, so this
            // closes the client only if that path did not run.
            if (null != httpClient) {
                httpClient.close();
            }
        }
    }

    /**
     * Runs once, from the constructor. A failure to create the temp file is only logged, since
     * opening it later with mode "rw" creates it.
     */
    private void initFiles() {
        this.targetFile = new File(this.destPath);
        this.tempFile = new File(this.tempPath);

        if (!this.tempFile.exists()) {
            try {
                this.tempFile.createNewFile();
            } catch (IOException e) {
                DownloadManager.log("download create temp file faile:" + e.toString());
            }
        }

        downloadedLength = 0;
        this.params = new HashMap<String, String>();
        this.headers = new HashMap<String, String>();

        this.state = 1;

    }

    private void commitTempFile() {
        this.tempFile.renameTo(this.targetFile);
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    /**
     * Removes both the partial file and the committed file; used by DownloadManager.cancelTask.
     */
    public void deleteFiles() {
        this.tempFile.delete();
        this.targetFile.delete();
    }

    public boolean isFailed() {
        return this.state == 4;
    }

    public boolean isDownloading() {
        return this.state == 2;
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * 回调状态报告，进度回报，成功，失败
     */
    private void notifyStatus(final int status, final String message) {
        // State is set before dispatch because dispatchResult reads isFailed and isDownloading to
        // decide on retry and removal.
        this.state = status;
        DownloadManager.getInstance().dispatchResult(new Runnable() {
            @Override
            public void run() {
                // The lengths are read when the Runnable runs on the main thread, so they can be
                // newer than when it was posted. Status 1 falls to default and notifies nothing.
                switch (status) {
                case 2:
                    if (listener != null) {
                        listener.onProgress(totalLength, downloadedLength);
                    }
                    break;
                case 4:
                    if (listener != null) {
                        listener.onFailed(message);
                    }
                    break;
                case 3:
                    if (listener != null) {
                        listener.onSuccess(message);
                    }
                    break;
                default:
                    break;
                }
            }

        }, this);
    }

    /**
     * 执行下载请求，下载。
     * 
     */
    private long downloadContent() {
        try {
            // Mode "rw" creates the file if it is absent and keeps existing bytes, which the
            // resume depends on.
            randomFile = new RandomAccessFile(tempFile, "rw");
            httpClient = AndroidHttpClient.newInstance("SimpleDownloadTask");

            HttpGet get = new HttpGet(this.url);

            if (this.resumable) {
                if (tempFile.exists()) {
                    // Example: a 1000-byte temp file with rangeEnd 0 sends "bytes=1000-", and with
                    // rangeEnd 4999 sends "bytes=1000-4999". An empty temp file sends "bytes=0-".
                    downloadedLength = tempFile.length() + resumeOffset;

                    if (rangeEnd > 0) {
                        get.addHeader("Range", "bytes=" + downloadedLength + "-" + rangeEnd);
                    } else {
                        get.addHeader("Range", "bytes=" + downloadedLength + "-");
                    }

                }
            }

            for (Map.Entry<String, String> e : headers.entrySet()) {
                get.addHeader(e.getKey(), e.getValue());
            }

            for (Map.Entry<String, String> e : params.entrySet()) {
                get.getParams().setParameter(e.getKey(), e.getValue());
            }

            DownloadManager.log("download execute");
            HttpResponse response = httpClient.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 and 206 pass; any other status throws and takes run's failure path.
            if (statusCode != 200 && statusCode != 206) {
                throw new IOException("Unexpected response status: " + statusCode);
            }
            // A 200 to a resume is the whole file, so it replaces the partial bytes.
            if (statusCode == 200 && this.downloadedLength > 0) {
                randomFile.setLength(0);
                this.downloadedLength = 0;
            }

            // getContentLength is -1 when unknown, which makes the difference below negative, so
            // the space check passes.
            totalLength = response.getEntity().getContentLength();
            long availableStorageSize = FileUtils.getAvailableStorageSize();
            if (totalLength - downloadedLength > availableStorageSize) {
                throw new IOException("SD card no memory.");
            }

            InputStream inputStream = response.getEntity().getContent();
            // This local shadows the field and holds only this call's byte count; the check below
            // compares it with the content length, which also covers only this request.
            long downloadedLength = 0;
            // httpClient is nulled after closing so that run's finally does not close it again.
            try {
                downloadedLength = copyStream(inputStream, randomFile);
            } finally {
                inputStream.close();
                httpClient.close();
                httpClient = null;
                randomFile.close();
            }
            
            // Example: a content length of 5000 with 3000 bytes copied throws "Download
            // incomplete: 3000 != 5000". A length of -1 or a cancel skips the check.
            if(downloadedLength < this.totalLength 
                    && this.totalLength != -1 && !this.cancelled){
                throw new IOException("Download incomplete: " + downloadedLength
                    + " != " + this.totalLength);
            }
            return downloadedLength;
            
        } catch (Throwable t) {
            // sneakyThrow rethrows t unchanged, so run sees the original exception type.
            throw sneakyThrow(t);
        }

    }

    /**
     * 把stream中的数据写入file中，返回本次写入的长度，并累加到downloadedLength。
     */
    private long copyStream(InputStream stream, RandomAccessFile file)
            throws IOException {
        // Writing starts at the current end of the file, after earlier partial bytes, or at 0
        // after setLength(0) for a 200 reply.
        if(this.resumable){
            file.seek(file.length());
        }
        BufferedInputStream bis = new BufferedInputStream(stream, 8 * 1024);
        long total = 0;
        int nRead = 0;
        long startTime = -1;
        byte data[] = new byte[8 * 1024];
        long saveTime = 0;
        while (!cancelled && (nRead = bis.read(data, 0, data.length)) != -1) {
            // A zero-byte read starts a stall timer. If reads stay empty for more than 30 s,
            // ConnectTimeoutException is thrown; any data resets the timer.
            if(nRead == 0){
                if(startTime > 0){
                    if (System.currentTimeMillis() - startTime > 30 * 1000) {
                        throw new ConnectTimeoutException("connection time out.");
                    }
                } else {
                    startTime = System.currentTimeMillis();
                }
                continue;
            }
            startTime = -1;
            file.write(data, 0, nRead);
            total += nRead;
            // total counts only this call's bytes, while the field includes the resume offset and
            // feeds progress.
            downloadedLength += nRead;
            // saveTime starts at 0, so the first chunk notifies at once. Later notifications wait
            // at least progressInterval ms.
            if (System.currentTimeMillis() - saveTime >= progressInterval) {
                saveTime = System.currentTimeMillis();
                notifyStatus(2, "downloading");
            }
        }

        return total;
    }

    /**
     * 原样重新抛出异常，不做包装。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions pass without a
        // throws clause. The method never returns; its RuntimeException return type lets callers
        // write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
