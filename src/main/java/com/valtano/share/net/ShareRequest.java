/*
 * Describes one network call: method, URL, headers, parameters, optional body and priority, plus
 * the listener that receives the outcome. Subclasses turn the raw reply into T in parseResponse.
 * sendRequest queues the request on the SDK-wide NetworkDispatcher, whose worker thread calls
 * parseResponse and then postResponse or postError on the main thread.
 */
package com.valtano.share.net;

import com.valtano.share.open.ShareSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class ShareRequest<T> implements Comparable<ShareRequest> {

    public static final int GET = 1;
    public static final int POST = 2;
    protected Map<String, String> headers = new HashMap<>();
    protected Map<String, String> mParams = new HashMap<>();
    protected MultiBody mMultiBody;
    protected ShareForm mShareForm;
    private int priority;
    private boolean canceled;
    private ResponseListener mListener;
    private int method;
    private String mUrl;
    private String mBody;

    public ShareRequest(int method, String url, ResponseListener listener) {
        this.method = method;
        mUrl = url;
        mListener = listener;
    }

    protected abstract T parseResponse(ShareResponse response, String result) throws JSONException;

    /**
     * Merges into the existing map, so a key that is already present is replaced; null or empty
     * maps change nothing.
     */
    public void addParams(Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            mParams.putAll(params);
        }
    }

    public void addHeaders(Map<String, String> headers) {
        if (headers != null && !headers.isEmpty()) {
            this.headers.putAll(headers);
        }
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Encodes the body with the platform default charset on every call, and returns null when no
     * body was set.
     */
    public byte[] getBody() {
        return mBody != null ? mBody.getBytes() : null;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public MultiBody getMultiBody() {
        return mMultiBody;
    }

    public ShareForm getShareForm() {
        return mShareForm;
    }

    /**
     * isUpdate is always false from this path.
     */
    public void postResponse(T response) {
        mListener.onResponseSuccess(response, this, false);
    }

    public void postError(Exception e) {
        mListener.onResponseFailure(e, this);
    }

    /**
     * Requires ShareSdk.sdkInitialize(context, network) to have run first, because only that
     * overload creates the dispatcher; otherwise getNetworkDispatcher returns null.
     */
    public void sendRequest() {
        ShareSdk.getNetworkDispatcher().add(this);
    }

    @Override
    public int compareTo(ShareRequest another) {
        int left = this.priority;
        int right = another.priority;
        // Orders in reverse: priority 5 against 3 gives -1, so 5 sorts first and the queue hands
        // it out earlier. Equal priorities give 0, and the queue makes no promise about their
        // relative order.
        return left < right ? 1 : (left == right ? 0 : -1);
    }

    public interface ResponseListener<T> {
        void onResponseSuccess(T ts, Object request, boolean isUpdate);

        void onResponseFailure(Exception e, Object request);
    }
}
