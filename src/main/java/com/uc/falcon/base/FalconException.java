/*
 * Unchecked exception for falcon code that wraps a cause with a message.
 */
package com.uc.falcon.base;

public class FalconException extends RuntimeException {
    public FalconException(String message, Throwable cause) {
        super(message, cause);
    }
}
