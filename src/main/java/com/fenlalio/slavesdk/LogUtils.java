/*
 * Static logging entry points for each severity, for protocol parts such as requests, responses,
 * payloads, headers and footers, and for switching level, debug and trace.
 */
package com.fenlalio.slavesdk;

/**
 * Logging hooks; every method is a no-op.
 */
public class LogUtils {

    /**
     * None of these methods keeps state, so they can be called from any thread and in any order
     * without effect.
     */
    public static void setLoggingEnabled(boolean enabled) {
    }

    public static void logInfo(String message) {
    }

    public static void logDebug(String message) {
    }

    public static void logWarning(String message) {
    }

    public static void logError(String message) {
    }

    public static void logVerbose(String message) {
    }

    public static void logTrace(String message) {
    }

    public static void logMessage(String message) {
    }

    public static void logEvent(String message) {
    }

    public static void logRequest(String message) {
    }

    public static void logResponse(String message) {
    }

    public static void logData(String message) {
    }

    public static void setLogLevel(int level) {
    }

    public static void logPayload(String message) {
    }

    public static void logStatus(String message) {
    }

    public static void logHeader(String message) {
    }

    public static void logFooter(String message) {
    }

    public static void setDebugFlag(boolean debug) {
    }

    public static void setTraceFlag(boolean trace) {
    }
}
