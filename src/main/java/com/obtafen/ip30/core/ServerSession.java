/*
 * Logs in to the dispatch server over HTTP GET with the software version and URL-encoded
 * credentials, and collects the outcome in a fresh ServerInfo. A generic corrupted-response error
 * is set first. The body is then checked with ErrorXmlParser under the IP30 root, and any reported
 * error is copied into the result. LoginResponse then parses the body with the same ServerInfo as
 * its loginInfo. Login succeeds only when that object has a host and a positive port, and the
 * error is then cleared.
 */
package com.obtafen.ip30.core;

import app.auth.rpc.HttpTransport;
import com.obtafen.util.DataUtils;
import java.util.Locale;

public class ServerSession {

	String getUrl() {

		return "https://www.dispatch-service.example/" + buildQuery();
	}

	String buildQuery() {

		String query = "";

		// Locale.US keeps the version printed in ASCII digits whatever the device locale is.
		query += String.format(Locale.US,
				"%s?SoftwareVersion=%d&ClientID=%s&Password=%s",
				"Login.IP30.Dispatch",
				softwareVersion,
				DataUtils.urlEncode(user),
				DataUtils.urlEncode(password));

		return query;
	}

	public static class ServerInfo {
		public String host = ""; 
		public int port = -1;
		public String username = "";
		public String secret = "";
		public LoginManager error = new LoginManager();
		public String loginResponse;
		public boolean loggedIn;
		public int retryCount = 0;

		/**
		 * Requires a non-empty host and a port above zero, so the default port of -1 fails.
		 */
		public boolean isValid() {
			return host.length() > 0 && port > 0;
		}

		@Override
		public Object clone() {
			ServerInfo result = new ServerInfo();
			result.host = host;
			result.port = port;
			result.username = username;
			result.secret = secret;
			result.error = (LoginManager)error.clone();
			result.loginResponse = loginResponse;
			result.loggedIn = loggedIn;
			result.retryCount = retryCount;

			return result;
		}
	}

	public boolean login() {

		// Empty credentials return false before result is replaced, so result keeps the last
		// outcome.
		if (user.length() == 0 || password.length() == 0) {
			return false;
		}

		result = new ServerInfo();

		HttpTransport httpTransport = new HttpTransport();
		httpTransport.url = getUrl();
		httpTransport.useGet = true;

		result.error.statusCode = "a1";
		result.error.message = "Corrupted response.";

		if (!httpTransport.connect()) {
			return false;
		}

		result.loginResponse = httpTransport.response.body;

		if (httpTransport.response.errorMessage.length() > 0) {
			result.error.message = httpTransport.response.errorMessage;
		}

		LoginResponse response = null; 
		ErrorXmlParser errorXmlParser; 

		try {
			errorXmlParser = new ErrorXmlParser();
			errorXmlParser.rootTag = "IP30";

			if (errorXmlParser.parse(result.loginResponse)) {

				if (errorXmlParser.hasError) {

					result.error =
							(LoginManager)errorXmlParser.result.clone();

					return false;
				}
			}
			else {
				return false;
			}
			
			response = new LoginResponse();
			// result is handed to LoginResponse as loginInfo, and isValid is checked on that same
			// object after parsing.
			response.loginInfo = result;

			if (!response.parse(httpTransport.response.body)) {
				return false;
			}

			if (!result.isValid()) {
				result.error.message = "Invalid login response.";
				return false;
			}

			// Clears the error set before the request, so a successful result carries no error.
			result.error.clear();

			return true;
		}
		catch (Exception e) {
		}

		return false;
	}

	public String user = "";
	public String password = "";
	public int softwareVersion = 0;
	public ServerInfo result = new ServerInfo();

}
