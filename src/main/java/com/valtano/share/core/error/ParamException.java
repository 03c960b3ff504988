/*
 * Exception carrying a platform name and message that reports the fixed error code 10001.
 */
package com.valtano.share.core.error;

import com.valtano.share.net.AbstractException;

public class ParamException extends AbstractException{

	public ParamException(String platformName, String errorMsg) {
		super(platformName, errorMsg);
	}

	@Override
	public int getErrorCode() {
		return 10001;
	}

}
