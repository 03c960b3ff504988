/*
 * An IOException that can carry an HTTP status; code stays 0 when a constructor without a status
 * is used, as for transport failures.
 */
package com.uc.vadda.network;

import java.io.IOException;

public class HttpException extends IOException {

  private int code;

  public HttpException() {
    super();
  }

  public HttpException(String detailMessage) {
    super(detailMessage);
  }

  public HttpException(Throwable throwable) {
    // The message is the cause's toString, or null when there is no cause.
    super(throwable == null ? null : throwable.toString(), throwable);
  }

  /**
   * Carries the HTTP status code
   */
  public HttpException(int status, String detailMessage) {
    super(detailMessage);
    this.code = status;
  }

  public HttpException(int status, Throwable throwable) {
    super(throwable);
    this.code = status;
  }

  public int getCode() {
    return code;
  }
}
