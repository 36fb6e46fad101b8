/*
 * Holds refund values built through a nested builder: build() sets the description default and
 * passes the builder to the private constructor, which copies every field across. Of the builder's
 * fields only count and reference have setters, so the rest arrive as null, false or 0, apart from
 * description. After building, note, count and reference can still be changed on the request
 * itself.
 */
package com.fenlalio.slavesdk;

public class RefundRequest {

    private String note;
    private String reference;
    private boolean enabled;
    private String currency;
    private String operator;
    private String label;
    private boolean active;
    private int count;
    private String description;

    /**
     * Copies each builder field once, so later calls on the same builder do not change this
     * request.
     */
    private RefundRequest(Builder builder) {
        reference = builder.reference;
        enabled = builder.enabled;
        currency = builder.currency;
        operator = builder.operator;
        count = builder.count;
        description = builder.description;
        note = builder.note;
        label = builder.label;
        active = builder.active;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getNote() {
        return note;
    }

    public String getOperator() {
        return operator;
    }

    public String getCurrency() {
        return currency;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public String getReference() {
        return reference;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Changes this instance in place and returns it, so every holder of this request sees the new
     * note.
     */
    public RefundRequest withNote(String note) {
        this.note = note;
        return this;
    }

    public RefundRequest withCount(int count) {
        this.count = count;
        return this;
    }

    public RefundRequest withReference(String reference) {
        this.reference = reference;
        return this;
    }

    public static final class Builder {
        private String note;
        private String reference;
        private boolean enabled;
        private String currency;
        private String operator;
        private String label;
        private boolean active;
        private int count;
        private String description;

        public Builder() {
        }

        public RefundRequest build() {
            // A null description becomes an empty string, so getDescription on a built request
            // never returns null; no other string field gets such a default.
            if (this.description==null) {
                this.description = "";
            }
            return new RefundRequest(this);
        }


        public Builder withCount(int count) {
            this.count = count;
            return this;
        }

        public Builder withReference(String reference) {
            this.reference = reference;
            return this;
        }
    }
}
