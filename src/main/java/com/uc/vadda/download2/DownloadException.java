/*
 * Checked download error that carries an HTTP response code and a separate error code alongside
 * the usual message and cause. The static factories choose which of these get set, and unset codes
 * stay 0. describe joins both codes and toString into one log string.
 */
package com.uc.vadda.download2;

public class DownloadException extends Exception {

    /**
     * Shared instance with both codes 0 and no cause. MultiPartDownloadTask uses it as its
     * starting value for the error.
     */
    public static DownloadException EMPTY_EXCEPTION = new DownloadException(0, null);
    
	private int errorCode;
	private int httpResponseCode;
	
	public DownloadException(String message) {
		super(message);
	}

	public DownloadException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public DownloadException(int responseCode, Throwable throwable){
	    // Throwable(Throwable) takes cause.toString() as the message, or null for a null cause;
	    // errorCode stays 0.
	    super(throwable);
	    this.httpResponseCode = responseCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	public void setHttpResponseCode(int httpResponseCode) {
		this.httpResponseCode = httpResponseCode;
	}

	public static DownloadException createWithMessage(String message, Throwable cause){
		return new DownloadException(message, cause);
	}

	public static DownloadException createWithCode(int code, Throwable throwable){
	    return new DownloadException(code, throwable);
	}
	
	public static DownloadException createWithCodes(int httpCode, int errorCode, String message){
	    DownloadException exception = new DownloadException(message);
	    exception.setHttpResponseCode(httpCode);
	    exception.setErrorCode(errorCode);
	    return exception;
	}
	
	public String describe(){
	    return "errorCode:" + this.errorCode + 
	            ", httpResponseCode:" + this.httpResponseCode + 
	            ", message:" + toString();
	}
	
}
