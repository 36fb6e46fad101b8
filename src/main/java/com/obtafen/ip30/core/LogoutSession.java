/*
 * Sends a logout request with the stored user and password over HTTP GET and records the outcome
 * in a fresh LogoutResult. The query carries URL-encoded credentials plus an optional login
 * request value. A generic corrupted-response error is set first. The body must then parse with
 * ErrorXmlParser under the IP30 root, report no error, and parse as a valid BasicResponse before
 * logout returns true.
 */
package com.obtafen.ip30.core;

import app.auth.rpc.HttpTransport;
import com.obtafen.util.DataUtils;

public class LogoutSession {

	String getUrl() {

		return "https://www.dispatch-service.example/" + buildQuery();
	}

	String buildQuery() {
		String query = "";

		query += String.format("%s?ClientID=%s&Password=%s",
				"Logout.IP30.Dispatch", DataUtils.urlEncode(user),
				DataUtils.urlEncode(password));

		// An empty loginRequest leaves the parameter out entirely rather than sending it blank.
		if (loginRequest.length() > 0) {
			query += String.format("&LogInReq=%s", 
					DataUtils.urlEncode(loginRequest));
		}
	
		return query;
	}

	public static class LogoutResult {
		public String sessionId = ""; 
		public int statusCode = -1;
		public String message = "";
		public LoginManager error = new LoginManager();
		public String token;
		public boolean success;

		/**
		 * Copies the nested error object through its own clone, so the copy's error can change
		 * without affecting the original.
		 */
		@Override
		public Object clone() {
			LogoutResult result = new LogoutResult();
			result.sessionId = sessionId;
			result.statusCode = statusCode;
			result.message = message;
			result.error = (LoginManager)error.clone();
			result.token = token;
			result.success = success;

			return result;
		}
	}

	public boolean logout() {

		// Empty credentials return false before result is replaced, so result still holds the
		// previous call's outcome.
		if (user.length() == 0 || password.length() == 0) {
			return false;
		}

		result = new LogoutResult();

		HttpTransport httpTransport = new HttpTransport();
		httpTransport.url = getUrl();
		httpTransport.useGet = true;

		// Setting this error first means every early false return below leaves a message. A
		// transport error text replaces only the message and keeps the code a1.
		result.error.statusCode = "a1";
		result.error.message = "Corrupted response.";

		if (!httpTransport.connect()) {
			return false;
		}

		result.token = httpTransport.response.body;

		if (httpTransport.response.errorMessage.length() > 0) {
			result.error.message = httpTransport.response.errorMessage;
		}

		try {
			ErrorXmlParser errorXmlParser = new ErrorXmlParser();
			errorXmlParser.rootTag = "IP30";

			if (errorXmlParser.parse(result.token)) {

				if (errorXmlParser.hasError) {

					result.error =
							(LoginManager)errorXmlParser.result.clone();

					return false;
				}
			}
			else {
				return false;
			}

			BasicResponse response = new BasicResponse();

			if (!response.parse(httpTransport.response.body)) {
				return false;
			}

			if (!response.valid) {
				result.error.message = "Invalid logout response.";
				return false;
			}

			return true;
		}
		catch (Exception e) {
		}

		return false;
	}

	public String user = "";
	public String password = "";
	public String loginRequest = "";
	public LogoutResult result = new LogoutResult();

}
