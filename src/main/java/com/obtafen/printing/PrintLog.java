/*
 * Process-wide singleton, created on the first getInstance() call under a class lock, that writes
 * a start banner to the shared LogWriter once at construction.
 */
package com.obtafen.printing;

import com.obtafen.util.LogWriter;

public final class PrintLog {
	private static PrintLog instance;
	
	private LogWriter logger = null;
	
	private PrintLog() {
		logger = LogWriter.getInstance();
		logger.write("START LOGGING\n");
		logger.write(String.format("Printing library\n") + "\n");
	}

	public static synchronized PrintLog getInstance() {
		if (instance == null) {
			instance = new PrintLog();
		}
		return instance;
	}
	
	public synchronized void logDebug(String message, String devInfo) {
	}
	
	public synchronized void logError(String message, String devInfo) {
	}
}
