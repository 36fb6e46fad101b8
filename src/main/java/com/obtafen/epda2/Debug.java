/*
 * A lazily created singleton around LogWriter. The first getInstance writes a start banner with
 * the library version to the log, and flush shuts the writer down. The three log methods accept a
 * tag and message and write nothing.
 */
package com.obtafen.epda2;

import com.obtafen.util.LogWriter;

public class Debug {
	private static Debug instance;

	private LogWriter logger = null;

	/**
	 * Synchronized so concurrent first calls create one instance and write one banner.
	 */
	public synchronized static Debug getInstance() {
		if (instance == null) instance = new Debug();
		return instance;
	}

	private Debug() {
		logger = LogWriter.getInstance();
		logger.write("Main app, START LOGGING\n");
		logger.write(String.format("library AVC %d Version name %s\n",237,"0.3.237")+"\n");
	}

	public void flush() {
		logger.shutdown();
	}

	public synchronized void logDebug(String tag, String message) {
	}
	public synchronized void logInfo(String tag, String message) {
	}
	public synchronized void logError(String tag, String message) {
	}
}
