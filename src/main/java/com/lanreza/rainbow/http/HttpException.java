/*
 * IOException subclass for HTTP failures that may carry a status code.
 */
package com.lanreza.rainbow.http;

import java.io.IOException;

/**
 * Http特有异常
 */
public class HttpException extends IOException {
    /**
     * Stays 0 unless the status-code constructor sets it.
     */
    private int code;

    public HttpException() {
        super();
    }

    public HttpException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * 获取错误代码
     *
     * @return 错误代码
     */
    public int getCode() {
        return code;
    }
}
