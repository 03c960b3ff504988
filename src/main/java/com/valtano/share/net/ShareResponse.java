/*
 * Holds a finished HTTP response as status code, header map and body bytes, as an INetWork hands
 * them in; the references are kept as given, not copied.
 */
package com.valtano.share.net;

import java.util.Map;

public class ShareResponse {
    private final int code;
    private final Map<String, String> headers;
    private final byte[] data;

    public ShareResponse(int code, Map<String, String> headers, byte[] data) {
        this.code = code;
        this.headers = headers;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getData() {
        return data;
    }
}
