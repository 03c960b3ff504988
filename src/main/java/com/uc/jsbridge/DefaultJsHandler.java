/*
 * A JsHandler that ignores its name and data and answers any non-null callback with one fixed
 * string.
 */
package com.uc.jsbridge;

public class DefaultJsHandler implements JsHandler {
    @Override
    public void handle(String handlerName, String data, ResponseCallback callBack) {
        if (callBack != null) {
            callBack.onResponse("DefaultHandler response data");
        }
    }
}
