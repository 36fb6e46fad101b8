/*
 * Keeps a single logger, created on the first getInstance call under the class lock. Construction
 * writes a start banner and the getBlob detection result to the LogWriter instance.
 */
package com.obtafen.taximeter;

import com.obtafen.util.LogWriter;

/**
 * Logger for Telematyka logging purpose.
 * 
 */
public final class TaximeterLogger {

	private LogWriter log = null;

	private TaximeterLogger() {
		log = LogWriter.getInstance();
		log.write("START LOGGING\n");
		log.write(String.format("taximeter library\n") + "\n");
		if(BlobSupport.isBlobSupported()){
			log.write("getBlob supported\n");
		}else{
			log.write("getBlob NOT supported\n");
		}
	}

	private static TaximeterLogger instance;

	/** return instance of logger */
	public synchronized static TaximeterLogger getInstance() {
		// The synchronized method guards this lazy creation, so concurrent first calls still build
		// only one instance.
		if (instance == null) {
			instance = new TaximeterLogger();
		}
		return instance;
	}

	public synchronized void logDebug(String tag, String msg) {
	}

	public synchronized void logWarning(String tag, String msg) {
	}

	public synchronized void logError(String tag, String msg) {
	}
}
