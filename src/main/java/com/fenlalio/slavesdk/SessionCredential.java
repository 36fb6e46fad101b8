/*
 * Holds one credential string, taken from the nested Builder's value when build() runs. The built
 * object exposes it read-only, and it is null if setValue was never called.
 */
package com.fenlalio.slavesdk;

public class SessionCredential {
    private String credential;

    SessionCredential(Builder builder) {
        this.credential = builder.value;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getCredential() {
        return credential;
    }

    public static class Builder {
        private String value;

        public Builder() {}

        public SessionCredential build() {
            return new SessionCredential(this);
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }
    }
}
