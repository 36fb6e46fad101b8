/*
 * Replacement (the smart terminal's SDK is not served): when the terminal prints the receipts of a payment.
 */
package com.fenlalio.smartsdk;

public enum ReceiptPrintMode {
    AUTOMATICALLY
}
