/*
 * Carries a terminal id and a token, which are set on the nested Builder and copied once by
 * build(). After that only the terminal id can change, through setTerminalId, which changes this
 * instance and returns it for chaining.
 */
package com.fenlalio.slavesdk;

public class ConnectionParams {
    private String terminalId;
    private String token;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Any field left unset on the builder stays null here.
     */
    ConnectionParams(Builder builder) {
        this.terminalId = builder.terminalId;
        this.token = builder.token;
    }

    public String getToken() {
        return token;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public ConnectionParams setTerminalId(String terminalId) {
        this.terminalId = terminalId;
        return this;
    }

    public static class Builder {
        private String terminalId;
        private String token;

        public Builder() {}

        public ConnectionParams build() {
            return new ConnectionParams(this);
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setTerminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }
    }
}
