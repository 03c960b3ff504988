/*
 * Contract for answering a named bridge request through a ResponseCallback.
 */
package com.uc.jsbridge;

public interface JsHandler {
    void handle(String handlerName, String data, ResponseCallback callBack);
}
