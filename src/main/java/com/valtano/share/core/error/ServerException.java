/*
 * Exception carrying a platform name and message that reports the fixed error code 10003.
 */
package com.valtano.share.core.error;

import com.valtano.share.net.AbstractException;

public class ServerException extends AbstractException{

	public ServerException(String platformName, String errorMsg) {
		super(platformName, errorMsg);
	}

	@Override
	public int getErrorCode() {
		return 10003;
	}

}
