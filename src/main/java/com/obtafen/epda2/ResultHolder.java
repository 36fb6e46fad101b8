/*
 * Holds a status text and revenue data, where -700001 in revenue or expiry marks the value as not
 * set. hasRevenue and hasExpiry test for that marker. clear replaces the data with a fresh unset
 * instance and leaves statusText unchanged.
 */
package com.obtafen.epda2;

public class ResultHolder {
    public String statusText;
    public RevenueData data;

    public ResultHolder() {
        data = new RevenueData();
    }

    public void clear() {
        this.data = new RevenueData();
    }

    public static class RevenueData {
        public int revenue;
        public String label;
        public int expiry;
        public boolean closed;
        public boolean reserved;

        public RevenueData() {
            revenue = -700001;
            expiry = -700001;
            closed = false;
            reserved = false;
        }

        public boolean hasRevenue() {
            return (revenue != -700001);
        }

        public boolean hasExpiry() {
            return (expiry != -700001);
        }
    }
}
