/*
 * Wraps one shared OkHttpClient for blocking POST requests, sent either as a URL-encoded form or
 * as a multipart body with an optional file part and stream part. getInstance creates the
 * singleton lazily, and its constructor builds the OkHttpClient into a static field that both post
 * methods use. In the multipart path each part is a RequestBody that copies data into the request
 * sink in chunks of up to 8192 bytes and reports progress to the callback after each chunk.
 */
package com.lanreza.rainbow.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.lanreza.rainbow.util.Logger;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Http请求类。基于OkHttp3封装
 */
public class HttpClient {
    private static HttpClient instance = null;
    /**
     * Static, so every HttpClient call uses whichever client initClient built last.
     */
    private static OkHttpClient client = null;

    private HttpClient() {
        initClient();
    }

    /**
     * Checks once without the lock and again inside it, so only the first caller that finds null
     * constructs the instance.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the shared static client on every call. Timeouts are 200 s for connect and read and
     * 300 s for write.
     */
    public void initClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(200, TimeUnit.SECONDS)
                .readTimeout(200, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS);
        client = clientBuilder.build();
    }

    /**
     * Merged parameters from RequestParams.getParams become form fields, and entries with a null
     * key or value are left out. Returns the body text on a 2xx status. Otherwise it throws
     * HttpException carrying the status code and message; other IOExceptions are wrapped in an
     * HttpException.
     */
    public String postForm(String url, RequestParams params) throws HttpException {
        FormBody.Builder formBody = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                String value = entry.getValue() == null ? "" : entry.getValue();
                formBody.add(entry.getKey(), value);
            }
        }
        Logger.log("OKHttp", "submitPostRequest url = " + url);
        Request request = new Request.Builder().url(url)
                .post(formBody.build()).build();
        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), response.message());
            }
            return response.body().string();
        } catch (IOException e) {
            // HttpException is an IOException, so the non-2xx exception thrown above also lands
            // here and is rethrown as is rather than wrapped.
            if (e instanceof HttpException) {
                throw (HttpException) e;
            } else {
                throw new HttpException(e);
            }
        }
    }

    /**
     * Sends params, the file part and the stream part as multipart/form-data and blocks until the
     * response arrives. On 2xx the body text goes to handleResult and is returned; otherwise
     * onError receives the HttpException before it is thrown. Other I/O failures are wrapped
     * without calling onError. Everything leaves through rethrow, so checked exceptions escape
     * although none are declared.
     */
    public String postMultipart(String url, RequestParams params, final ProgressCallback callback) {
        try {
            MultipartBody bodyRequest = buildMultipartBody(params, callback);
            Request request = new Request.Builder().url(url).post(bodyRequest).build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    String result = response.body().string();
                    if (callback != null) {
                        callback.handleResult(result);
                    }
                    return result;
                } else {
                    HttpException exception = new HttpException(response.code(), response.message());
                    if (callback != null) {
                        callback.onError(exception);
                    }
                    throw exception;
                }
            } catch (IOException e) {
                if (e instanceof HttpException) {
                    throw (HttpException) e;
                } else {
                    throw new HttpException(e);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private MultipartBody buildMultipartBody(RequestParams params, final ProgressCallback callback) {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
            // Every merged parameter, including those from UploadConfig, becomes its own form-data
            // part.
            multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // 添加文件
        final RequestParams.FileEntry fileEntry = params.getFileParam();
        if (fileEntry != null) {
            RequestBody fileBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse(fileEntry.contentType);
                }

                @Override
                public long contentLength() {
                    // Taken from the file at send time, so the value matches the file as it is
                    // then.
                    return fileEntry.file.length();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Source source = null;
                    try {
                        source = Okio.source(fileEntry.file);
                        long total = contentLength();
                        long sum = 0;
                        long len = 0;
                        // Each read moves at most 8192 bytes into the sink buffer, and
                        // emitCompleteSegments flushes full segments so the whole file is never
                        // held in memory. For example, reads of 8192, 8192 and 3616 bytes from a
                        // 20000-byte file report 8192, 16384 and 20000.
                        while ((len = source.read(sink.buffer(), 8192)) != -1) {
                            sum += len;
                            sink.emitCompleteSegments();
                            if (callback != null) {
                                callback.onProgress(total, sum);
                            }
                        }
                    } finally {
                        Util.closeQuietly(source);
                    }
                }
            };
            // The file's path is sent as the part's filename.
            multipartBuilder.addFormDataPart(fileEntry.formKey,
                    fileEntry.file.getPath(), fileBody);
        }
        // 添加流
        final RequestParams.StreamEntry streamEntry = params.getStreamParam();
        if (streamEntry != null) {
            RequestBody streamBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse(streamEntry.contentType);
                }

                @Override
                public long contentLength() {
                    try {
                        // A positive declared length wins; otherwise the stream's available() is
                        // used, and any exception gives 0.
                        return streamEntry.length > 0L ? streamEntry.length : streamEntry.stream.available();
                    } catch (Exception ex) {
                        return 0L;
                    }
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Source source = null;
                    try {
                        source = Okio.source(streamEntry.stream);
                        long total = contentLength();
                        long sum = 0;
                        long len = 0;
                        // Each read asks for at most the bytes still expected, capped at 8192. For
                        // total 10000 it reads 8192, then len becomes 1808, then 0, which ends the
                        // loop. With total 0 nothing is copied.
                        len = total < 8192 ? total : 8192;
                        long read = 0;
                        while (len > 0 && (read = source.read(sink.buffer(), len)) != -1) {
                            sum += read;
                            sink.emitCompleteSegments();
                            if (callback != null) {
                                callback.onProgress(total, sum);
                            }

                            // With a declared length, copying stops once that many bytes are sent,
                            // even if the stream holds more.
                            if (streamEntry.length > 0 && sum >= streamEntry.length) {
                                break;
                            }

                            len = total - sum;
                            len = len < 8192 ? len : 8192;
                        }
                    } finally {
                        Util.closeQuietly(source);
                    }
                }
            };
            multipartBuilder.addFormDataPart(streamEntry.formKey, streamEntry.fileName, streamBody);
        }
        return multipartBuilder.build();
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged.
        // The RuntimeException return type lets callers write throw rethrow(e) so the compiler
        // sees the method end.
        throw (T) thrown;
    }

    /**
     * 响应回调接口
     */
    public interface ResultCallback {
        /**
         * 通信失败回调函数
         *
         * @param exception 发生的异常
         */
        void onError(HttpException exception);

        /**
         * 返回成功 回调函数
         *
         * @param result 返回的字符串
         */
        boolean handleResult(String result);
    }

    /**
     * 上传进度回调接口
     */
    public interface ProgressCallback extends ResultCallback {
        /**
         * total is the part's contentLength and current the running count of bytes copied so far.
         */
        void onProgress(long total, long current);
    }
}
