/*
 * Holds an error status code, message and details. clear and reset empty all three, and clone
 * copies them into a new object.
 */
package com.obtafen.ip30.core;

public class LoginManager {

	public String statusCode = "";
	public String message = "";  
	public String details = "";

	public void clear() {

		statusCode = "";
		message = "";
		details = "";
	}

	public void reset() {
		clear();
	}

	@Override
	public Object clone() {
		LoginManager errorInfo = new LoginManager();
		errorInfo.statusCode = statusCode;
		errorInfo.message = message;
		errorInfo.details = details;

		return errorInfo;
	}
}
