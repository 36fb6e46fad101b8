/*
 * Holds the connection and terminal settings for a session, built once through SessionInfoBuilder
 * and then read through getters. Address, port, timeout and ip can still be changed after
 * building, through chainable setters that alter this same object; PurchaseRequest relies on that
 * when it rewrites the timeout. The constructor copies each builder field once, so later builder
 * changes do not reach an already built SessionInfo.
 */
package com.fenlalio.slavesdk;

public class SessionInfo {

    private String address;
    private String ip;
    private String chain;
    private String port;
    private int timeout;
    private boolean secure;
    private String merchantId;
    private String terminalId;
    private boolean printerEnabled;
    private int logoType;
    private String logoGuid;
    private boolean debug;
    private String currency;
    private String lastTxType;

    SessionInfo(SessionInfoBuilder builder) {

        this.port = builder.portValue;
        this.address = builder.address;
        this.ip = builder.ip;
        this.secure = builder.secure;
        this.merchantId = builder.merchantId;
        this.terminalId = builder.terminalId;
        this.debug = builder.debug;
        this.timeout = builder.timeout;
        this.chain = builder.port;
        this.currency = builder.currency;
        this.lastTxType = builder.lastTxType;
        this.logoType = builder.logoType;
        this.logoGuid = builder.logoGuid;
        this.printerEnabled = builder.printerEnabled;
    }

    /**
     * Each call returns a new, empty builder.
     */
    public static SessionInfoBuilder newBuilder () {
        return new SessionInfoBuilder();
    }

    public String getAddress() {
        return address;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getLogoGuid() {
        return logoGuid;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getLastTxType() {
        return lastTxType;
    }

    public int getLogoType() {
        return logoType;
    }

    public String getIp() {
        return ip;
    }

    public String getChain() {
        return chain;
    }

    public boolean isPrinterEnabled() {
        return printerEnabled;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * These setters mutate this instance and return it, so calls can be chained. Any holder of the
     * same reference sees the change.
     */
    public SessionInfo setAddress(String address) {
        this.address = address;
        return this;
    }

    public SessionInfo setPort(String port) {
        this.port = port;
        return this;
    }

    public SessionInfo setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public SessionInfo setIp(String ip) {
        this.ip = ip;
        return this;
    }

    /**
     * Collects values through chainable setters, each returning this builder. build can be called
     * more than once, and each call gives a separate SessionInfo.
     */
    public static class SessionInfoBuilder {
        private String address;
        private String port;
        private int timeout;
        private String ip;
        private String terminalId;
        private String merchantId;
        private String portValue;
        private boolean secure;
        private boolean printerEnabled;
        private String currency;
        private int logoType;
        private String logoGuid;
        private boolean debug;
        private String lastTxType;

        public SessionInfoBuilder() {

        }

        /**
         * Unset fields stay null, 0 or false.
         */
        public SessionInfo build() {
            return new SessionInfo(this);
        }

        public SessionInfoBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Stored in portValue, not in the port field; the SessionInfo constructor reads portValue
         * for the session's port.
         */
        public SessionInfoBuilder setPort(String port) {
            this.portValue = port;
            return this;
        }

        public SessionInfoBuilder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public SessionInfoBuilder setIp(String ip) {
            this.ip = ip;
            return this;
        }

    }

}
