/*
 * Plain per-chunk record with public fields and no checks; the uploader reads and writes them
 * directly.
 */
package com.lanreza.rainbow.bean;

import java.util.Map;

/**
 * State of one chunk of a file upload: its byte range in the file, its token and MD5, and how much
 * of it the server holds. ChunkUploader sends it sliceSize bytes per request.
 */
public class UploadChunkInfo {
    public String uploadUrl;
    public String uploadChunkToken;
    public String mimeType;
    public String filePath;
    public long chunkStartOffset;
    public long chunkEndOffset;
    public long chunkFileSize;
    public String chunkMD5;
    /**
     * Default slice of 1048576 bytes (1 MiB) per request.
     */
    public long sliceSize = 1048576L;
    public long uploadedLength;
    public long uploadSpeed;
    public long totalUploadTime;
    public int internalRetryTimes;
    public Map<String, String> extRequestParam;

    @Override
    public String toString() {
        // Prints only the token, start, size, uploaded length and MD5, not the URL, path or
        // parameters.
        return "UploadChunkInfo{token='" + uploadChunkToken + "', start=" + chunkStartOffset
                + ", size=" + chunkFileSize + ", uploaded=" + uploadedLength + ", md5='" + chunkMD5 + "'}";
    }
}
