package com.valtano.share.core.error;

/**
 * Keeps its own copies of the code and message and returns them from both getters, so the caller's
 * code replaces the base default of 10000.
 */
public class CodedResultException extends BaseShareException{
	
	private int code;
	private String message;

	public CodedResultException(String platformName, int code,
			String message) {
		super(platformName, message, code);
		this.code = code;
		this.message = message;
	}

	@Override
	public String getErrorMsg() {
		return message;
	}

	@Override
	public int getErrorCode() {
		return code;
	}

}
