/*
 * Exception carrying a platform name and message that reports the fixed error code 10002.
 */
package com.valtano.share.core.error;

import com.valtano.share.net.AbstractException;

public class AuthException extends AbstractException{

	public AuthException(String platformName, String errorMsg) {
		super(platformName, errorMsg);
	}

	@Override
	public int getErrorCode() {
		return 10002;
	}

}
