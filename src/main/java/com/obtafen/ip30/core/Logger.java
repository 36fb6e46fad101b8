/*
 * Process-wide singleton around the shared LogWriter; the first getInstance call builds it, and
 * the constructor writes two start-of-log lines, so they appear once per process.
 */
package com.obtafen.ip30.core;

import com.obtafen.util.LogWriter;

public class Logger {

    private LogWriter log = null;
    private static Logger instance;
    private Logger() {
        log = LogWriter.getInstance();
        log.write("Main app, START LOGGING\n");
        log.write(String.format("ip30core library\n") + "\n");
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null, build two instances
     * and write the start lines twice.
     */
    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public synchronized void logInfo(String source, String message) {
    }

    public synchronized void logWarning(String source, String message) {
    }

    public synchronized void logError(String source, String message) {
    }


}
