package com.fenlalio.slavesdk;

import android.util.Patterns;

import java.util.Locale;

/**
 * Process-wide SDK state (link ready, transaction running, terminal id) and the amount and input
 * rules the validator and the screens share. Amounts have two decimals unless the currency has none.
 */
class AppFlags {
    static boolean socketReady = false;
    static boolean transactionActive = false;
    private static boolean decimals = true;
    private static String terminalId = "";

    static void setEnabled(boolean flag) {
        decimals = flag;
    }

    static void setTerminalId(String id) {
        terminalId = id;
    }

    /** The e-receipt credential of the last transaction is kept under the terminal's id. */
    static String getCredentialKey() {
        return terminalId;
    }

    static String formatAmount(String amount) {
        return String.format(Locale.US, decimals ? "%.2f" : "%.0f", Double.parseDouble(amount));
    }

    /** The amount in its sent form, or "" when it is no amount, negative, or has decimals it may not have. */
    static String normalizeAmount(String amount) {
        try {
            double value = Double.parseDouble(amount.trim().replace(',', '.'));
            if (value < 0 || Double.isNaN(value) || Double.isInfinite(value) || (!decimals && value != Math.floor(value))) {
                return "";
            }
            return formatAmount(String.valueOf(value));
        } catch (Exception e) {
            return "";
        }
    }

    static boolean isTestPan(String pan) {
        return "4111111111111111".equals(pan);
    }

    static boolean isValidReferenceNumber(String reference) {
        return reference != null && reference.matches("[A-Za-z0-9]{1,20}");
    }

    /** An e-mail address or a phone number for the e-receipt. */
    static boolean isValidCredentials(String credential) {
        return Patterns.EMAIL_ADDRESS.matcher(credential).matches() || Patterns.PHONE.matcher(credential).matches();
    }
}
