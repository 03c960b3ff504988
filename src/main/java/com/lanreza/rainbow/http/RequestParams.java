/*
 * Collects form fields plus one optional file part and one optional stream part for an HttpClient
 * request, merging in the shared UploadConfig parameters each time they are read.
 */
package com.lanreza.rainbow.http;

import android.text.TextUtils;

import com.lanreza.rainbow.UploadConfig;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求参数
 */
public class RequestParams {

    protected Map<String, String> params = new HashMap<String, String>();
    protected FileEntry fileParam;
    protected StreamEntry streamParam;

    /**
     * Builds a fresh map on each call: config parameters first, then this request's own, then
     * whatever UploadConfig.process returns, so a later source overwrites an earlier one on the
     * same key. For example, config a=1 and request a=2 give a=2 unless process also returns a.
     */
    public Map<String, String> getParams() {
        Map<String, String> allParams = new HashMap<String, String>(params.size());
        final Map<String, String> configParams = UploadConfig.getInstance().getParams();
        allParams.putAll(configParams);
        allParams.putAll(params);
        final Map<String, String> processed = UploadConfig.getInstance().process(configParams, params);
        allParams.putAll(processed);
        return allParams;
    }

    /**
     * Empty or null keys are ignored. A null value is stored, and postForm later drops it.
     */
    public void putParam(String key, String value) {
        if (TextUtils.isEmpty(key))
            return;
        params.put(key, value);
    }
    public void putLongParam(String key, long value) {
        putParam(key, String.valueOf(value));
    }

    /**
     * 获取文件参数
     */
    public FileEntry getFileParam() {
        return fileParam;
    }

    /**
     * Does nothing when formKey is empty or stream is null, and an empty contentType falls back to
     * application/octet-stream. A length of 0 or less makes the upload size come from the stream's
     * available().
     */
    public void setStreamParam(String formKey, String fileName, InputStream stream, long length, String contentType) {
        if (TextUtils.isEmpty(formKey) || stream == null)
            return;
        this.streamParam = new StreamEntry();
        this.streamParam.formKey = formKey;
        this.streamParam.fileName = fileName;
        this.streamParam.stream = stream;
        this.streamParam.length = length;
        if (!TextUtils.isEmpty(contentType))
            this.streamParam.contentType = contentType;
        else
            this.streamParam.contentType = "application/octet-stream";
    }

    public StreamEntry getStreamParam() {
        return streamParam;
    }

    /**
     * 文件参数实体
     */
    public class FileEntry {
        public String formKey;
        public File file;
        public String contentType;
    }

    /**
     * 流参数实体
     */
    public class StreamEntry {
        public String formKey;
        public String fileName;
        public InputStream stream;
        public String contentType;
        public long length;
    }
}
