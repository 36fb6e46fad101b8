package com.obtafen.ip30.core;

/**
 * Error code, message and details of a request. Empty strings mean no error.
 */
public class ErrorInfo {

	public String code = "";
	public String message = "";  
	public String details = "";

	public void clear() {

		code = "";
		message = "";
		details = "";
	}

	@Override
	public Object clone() {
		ErrorInfo errorInfo = new ErrorInfo();
		errorInfo.code = code;
		errorInfo.message = message;
		errorInfo.details = details;

		return errorInfo;
	}
}
