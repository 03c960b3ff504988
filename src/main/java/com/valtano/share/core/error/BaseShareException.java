/*
 * Base share exception that reports error code 10000, even when the three-argument constructor is
 * given another code; CodedResultException overrides this.
 */
package com.valtano.share.core.error;

import com.valtano.share.net.AbstractException;

public class BaseShareException extends AbstractException{

	public BaseShareException(String errorMsg) {
		super(errorMsg);
	}
	
	public BaseShareException(String platformName, String errorMsg, int errorCode) {
		super(platformName, errorMsg, errorCode);
	}
	
	@Override
	public int getErrorCode() {
		return 10000;
	}

}
