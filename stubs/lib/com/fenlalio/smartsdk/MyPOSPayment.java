/*
 * Replacement (the smart terminal's SDK is not served): a payment request for the terminal's payment
 * app, made with its builder. Only the members the app calls.
 */
package com.fenlalio.smartsdk;

public class MyPOSPayment {
    double productAmount;
    Currency currency = Currency.EUR;
    String foreignTransactionId;
    int printCustomerReceipt;
    int printMerchantReceipt;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final MyPOSPayment payment = new MyPOSPayment();

        public Builder productAmount(double amount) {
            payment.productAmount = amount;
            return this;
        }

        public Builder currency(Currency currency) {
            payment.currency = currency;
            return this;
        }

        public Builder foreignTransactionId(String id) {
            payment.foreignTransactionId = id;
            return this;
        }

        public Builder printCustomerReceipt(int mode) {
            payment.printCustomerReceipt = mode;
            return this;
        }

        public Builder printMerchantReceipt(int mode) {
            payment.printMerchantReceipt = mode;
            return this;
        }

        public MyPOSPayment build() {
            return payment;
        }
    }
}
