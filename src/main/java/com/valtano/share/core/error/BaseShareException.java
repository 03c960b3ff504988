package com.valtano.share.core.error;

import com.valtano.share.net.AbstractException;

/**
 * Fixed code 10000 unless a subclass overrides getErrorCode.
 */
public class BaseShareException extends AbstractException{

	public BaseShareException(String msg) {
		super(msg);
	}
	
	public BaseShareException(String detail, String message, int code) {
		super(detail, message, code);
	}
	
	@Override
	public int getErrorCode() {
		return 10000;
	}

}
