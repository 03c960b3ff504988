package com.valtano.share.core.error;

import com.valtano.share.net.AbstractException;

/**
 * Reports code 10001 whatever messages are passed in.
 */
public class ParamException extends AbstractException{

	public ParamException(String detail, String msg) {
		super(detail, msg);
	}

	@Override
	public int getErrorCode() {
		return 10001;
	}

}
