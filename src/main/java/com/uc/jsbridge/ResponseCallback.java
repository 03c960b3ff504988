/*
 * Receives the reply string a handler sends back.
 */
package com.uc.jsbridge;

public interface ResponseCallback {
    void onResponse(String responseData);
}
