/*
 * Carries a numeric code (a server status, or a local code such as -1001), an optional sub-code
 * and an optional cause, for the retry handlers to switch on.
 */
package com.lanreza.rainbow.upload;

public class UploadException extends Exception {

    private int code;

    private int subCode;

    public UploadException() {
        super();
    }

    public UploadException(Throwable throwable) {
        super(throwable);
    }

    public int getCode() {
        return this.code;
    }

    public static UploadException withCodes(int code, int subcode) {
        UploadException ex = new UploadException();
        ex.code = code;
        ex.subCode = subcode;
        return ex;
    }

    public static UploadException withCause(int code, Throwable cause) {
        UploadException ex = new UploadException(cause);
        ex.code = code;
        return ex;
    }

    /**
     * In ChunkUploader the code is the response status and the sub-code is the HTTP error code.
     */
    public static UploadException withCodeAndCause(int code,
                                                   int subcode, Throwable cause) {
        UploadException ex = new UploadException(cause);
        ex.code = code;
        ex.subCode = subcode;
        return ex;
    }
}
