package com.fenlalio.slavesdk;

/**
 * The app-facing code and localised message that TerminalResultMapper gives for a terminal report.
 */
class OperationResult {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
