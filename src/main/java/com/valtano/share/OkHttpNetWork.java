/*
 * Sends share requests over OkHttp. One client, built in the constructor with a disk cache and
 * timeouts, serves every call. performRequest turns a ShareRequest into an OkHttp request, picks
 * its body and headers, and runs the call synchronously on the calling thread. It then wraps the
 * status, headers and full body bytes in a ShareResponse. The private helpers convert forms,
 * multipart parts and header maps between the two libraries' types.
 */
package com.valtano.share;

import android.content.Context;

import com.valtano.share.net.MultiBody;
import com.valtano.share.net.ShareForm;
import com.valtano.share.net.ShareRequest;
import com.valtano.share.net.ShareResponse;
import com.valtano.share.open.INetWork;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 基于OkHttp的网络请求实现
 */
public class OkHttpNetWork implements INetWork {

    public final static MediaType htmlMediaType = MediaType.parse("text/html; charset=utf-8");

    private OkHttpClient client;

    public OkHttpNetWork(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The cache lives in an httpCache folder under the app cache dir, capped at 20 MiB (20 *
        // 1024 * 1024 = 20,971,520 bytes).
        File cacheDir = new File(context.getApplicationContext().getCacheDir().getAbsolutePath(), "httpCache");
        Cache cache = new Cache(cacheDir, 20 * 1024 * 1024);
        builder.cache(cache);
        builder.connectTimeout(10, TimeUnit.SECONDS);       //连接超时
        builder.writeTimeout(10, TimeUnit.SECONDS);         //写入超时
        builder.readTimeout(30, TimeUnit.SECONDS);          //读取超时
        client = builder.build();
    }

    @Override
    public ShareResponse performRequest(ShareRequest request) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(request.getUrl());
        MultiBody multiBody = request.getMultiBody();
        ShareForm shareForm = request.getShareForm();
        // Body order is multipart, then a form with at least one name, then the raw body as
        // text/html when the method is POST. Otherwise OkHttp sends a GET.
        if (multiBody != null) {
            requestBuilder.post(buildMultipartBody(multiBody));
        } else if (shareForm != null && !shareForm.getNames().isEmpty()) {
            requestBuilder.post(buildFormBody(shareForm));
        } else if (ShareRequest.POST == request.getMethod()) {
            requestBuilder.post(RequestBody.create(htmlMediaType, request.getBody()));
        }
        Map<String, String> headers = request.getHeaders();
        Headers header = toHeaders(headers);
        // toHeaders returns null for a null or empty map, and then the builder's headers stay as
        // they are; otherwise headers() replaces them all.
        if (header != null) {
            requestBuilder.headers(header);
        }
        Request requestOk = requestBuilder.build();
        // execute blocks until the response arrives, so callers must stay off the Android main
        // thread; IOException propagates to the caller.
        Response response = client.newCall(requestOk).execute();
        Map<String, String> headerMap = toHeaderMap(response.headers());
        // bytes() reads the whole body into memory.
        return new ShareResponse(response.code(), headerMap, response.body().bytes());
    }

    private FormBody buildFormBody(ShareForm shareForm) {
        FormBody.Builder body = new FormBody.Builder();
        // Names and values are paired by index, so the values list must be at least as long as the
        // names list.
        int length = shareForm.getNames().size();
        for (int i = 0; i < length; i++) {
            body.add(shareForm.getNames().get(i), shareForm.getValues().get(i));
        }
        return body.build();
    }

    private MultipartBody buildMultipartBody(MultiBody multiBody) {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MediaType.parse(multiBody.type));
        try {
            for (MultiBody.UploadPart part : multiBody.parts()) {
                RequestBody fileBody = null;
                // A file takes precedence over content, and a part with neither is skipped rather
                // than sent empty.
                if(part.file != null) {
                    fileBody = RequestBody.create(MediaType.parse(part.mediaType), part.file);
                } else if (part.content != null) {
                    fileBody = RequestBody.create(MediaType.parse(part.mediaType), part.content);
                }
                if (fileBody != null) {
                    multipartBuilder.addFormDataPart(part.name, part.filename, fileBody);
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, and the body is built from the parts added so far.
            e.printStackTrace();
        }
        return multipartBuilder.build();
    }

    private Map<String, String> toHeaderMap(Headers headers) {
        int size = headers.size();
        // A name that repeats keeps only its last value; for example, two Set-Cookie lines leave
        // only the second.
        Map<String, String> headerMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            headerMap.put(headers.name(i), headers.value(i));
        }
        return headerMap;
    }

    public Headers toHeaders(Map<String, String> headerMap) {
        Headers headers = null;
        if (headerMap != null && !headerMap.isEmpty()) {
            Headers.Builder builder = new Headers.Builder();
            Set<String> keys = headerMap.keySet();
            for (String key : keys) {
                // Uses add, so each map entry becomes one header line.
                builder.add(key, headerMap.get(key));
            }
            headers = builder.build();
        }
        return headers;
    }
}
