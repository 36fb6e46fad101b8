/*
 * Checks caller-supplied payment parameters before a request is built and reports the first
 * problem as a numeric code plus a localized message from the SDK context. Code 0 with an empty
 * message means valid. Each validator runs its checks in a fixed order and returns on the first
 * failure, so the code reported depends on that order. The amount checks also write normalized
 * amounts back into the passed objects, and the MposRequest builders later send those normalized
 * values.
 */
package com.fenlalio.slavesdk;

public class PaymentValidator {
    /**
     * A null credential makes Integer.parseInt throw NumberFormatException, which gives the format
     * message. Otherwise the value must parse as an int and be exactly six characters: 012345
     * passes, 12a456 gets 43 with the format message, and 12345 gets 43 with the missing message.
     */
    public static ValidationResult validatePreauthCode(SessionCredential sessionCredential) {
        ValidationResult result;
        try {
            Integer.parseInt(sessionCredential.getCredential());
        } catch (NumberFormatException e) {
            return new ValidationResult(43, PaymentSdk.getContext().getString(StringResources.invalid_preauth_code_format));
        }
        if (sessionCredential.getCredential() == null || sessionCredential.getCredential().length() != 6) {
            result = new ValidationResult(43, PaymentSdk.getContext().getString(StringResources.missing_preauth_code));
        } else {
            result = new ValidationResult(0, "");
        }
        return result;
    }

    public static ValidationResult validateCompletePreauth(ConnectionParams parameters) {
        ValidationResult result;
        // The normalized amount is stored back into parameters before it is checked, so the
        // caller's object changes even when validation then fails.
        parameters.setTerminalId(AppFlags.normalizeAmount(parameters.getTerminalId()));
        // If normalization leaves an empty string, the result is code 23 with the format message;
        // text that is not empty but does not parse as a double gets 23 with the missing-amount
        // message.
        if (parameters.getTerminalId().equalsIgnoreCase("")) {
            return new ValidationResult(23, PaymentSdk.getContext().getString(StringResources.invalid_amount_format));
        }
        double amount;
        try {
            amount = Double.valueOf(parameters.getTerminalId());
        } catch (NumberFormatException e) {
            return new ValidationResult(23, PaymentSdk.getContext().getString(StringResources.invalid_missing_amount));
        }
        // Zero and negative amounts are rejected, so 0.00 gives 23.
        if (parameters.getTerminalId() == null || amount <= 0.0) {
            result = new ValidationResult(23, PaymentSdk.getContext().getString(StringResources.invalid_missing_amount));
        } else {
            // The token is checked only after the amount passes, using the same six-character
            // integer rule as validatePreauthCode.
            try {
                Integer.parseInt(parameters.getToken());
            } catch (NumberFormatException e) {
                return new ValidationResult(43, PaymentSdk.getContext().getString(StringResources.invalid_preauth_code_format));
            }
            if (parameters.getToken() == null || parameters.getToken().length() != 6) {
                result = new ValidationResult(43, PaymentSdk.getContext().getString(StringResources.missing_preauth_code));
            } else {
                result = new ValidationResult(0, "");
            }
        }
        return result;
    }

    /**
     * Checks run in this order: tip, then amount, then (for MOTO) PAN, expiry and password, then
     * operator code, and finally the reference type and number.
     */
    public static ValidationResult validatePurchase(SessionInfo sessionInfo) {
        ValidationResult result;
        if (sessionInfo.getIp() != null) {
            double tipAmount;
            sessionInfo.setIp(AppFlags.normalizeAmount(sessionInfo.getIp()));
            if (sessionInfo.getIp().equalsIgnoreCase("")) {
                return new ValidationResult(58, PaymentSdk.getContext().getString(StringResources.invalid_tip_amount_format));
            } else if (sessionInfo.isDebug()) {
                return new ValidationResult(66, PaymentSdk.getContext().getString(StringResources.preauth_donesnt_support_tips));
            } else {
                try {
                    tipAmount = Double.valueOf(sessionInfo.getIp());
                } catch (NumberFormatException e) {
                    return new ValidationResult(58, PaymentSdk.getContext().getString(StringResources.invalid_tip_amount));
                }
                if (tipAmount <= 0.0) {
                    return new ValidationResult(58, PaymentSdk.getContext().getString(StringResources.invalid_tip_amount));
                }
            }
        }
        sessionInfo.setPort(AppFlags.normalizeAmount(sessionInfo.getPort()));
        if (sessionInfo.getPort().equalsIgnoreCase("")) {
            return new ValidationResult(23, PaymentSdk.getContext().getString(StringResources.invalid_amount_format));
        }

        double amount;
        try {
            amount = Double.valueOf(sessionInfo.getPort());
        } catch (NumberFormatException e) {
            return new ValidationResult(23, PaymentSdk.getContext().getString(StringResources.invalid_missing_amount));
        }
        if (sessionInfo.getPort() == null || amount <= 0.0) {
            return new ValidationResult(23, PaymentSdk.getContext().getString(StringResources.invalid_missing_amount));
        }

        // MOTO purchases, flagged by isSecure, need card data; the merchant id is the PAN, which
        // must parse as a long and have 11 to 19 characters, or else the result is code 46.
        if (sessionInfo.isSecure()) {
            try {
                Long.parseLong(sessionInfo.getMerchantId());
            } catch (NumberFormatException e) {
                return new ValidationResult(46, PaymentSdk.getContext().getString(StringResources.invalid_missing_pan));
            }
            if (sessionInfo.getMerchantId() == null || sessionInfo.getMerchantId().length() < 11 || sessionInfo.getMerchantId().length() > 19) {
                return new ValidationResult(46, PaymentSdk.getContext().getString(StringResources.invalid_missing_pan));
            } else {
                int m = -1;
                // PANs accepted by AppFlags.isTestPan skip the expiry check. Otherwise the first
                // two characters must form a month from 1 to 12 and the value must have at least
                // four characters: 1226 passes, while 1326 gives m = 13 and code 47. A null or
                // one-character value makes substring throw, which leaves m at -1 and also gives
                // 47.
                if (!AppFlags.isTestPan(sessionInfo.getMerchantId())) {
                    try {
                        m = Integer.parseInt(sessionInfo.getTerminalId().substring(0, 2));
                    } catch (Exception ignored) {
                    }
                    if (sessionInfo.getTerminalId() == null || sessionInfo.getTerminalId().length() < 4 || m < 1 || m > 12) {
                        return new ValidationResult(47, PaymentSdk.getContext().getString(StringResources.invalid_missing_exp_date));
                    }
                }
                // A password, if given, must be 4 to 8 characters, or else the result is 59; in
                // purchases this is checked only on the MOTO path.
                if (!(sessionInfo.getLogoGuid() == null || (sessionInfo.getLogoGuid().length() >= 4 && sessionInfo.getLogoGuid().length() <= 8))) {
                    return new ValidationResult(59, PaymentSdk.getContext().getString(StringResources.invalid_password_length));
                }
            }
        }
        // An operator code is refused for preauthorization (66); otherwise it must be 1 to 4
        // characters that parse to a non-negative int, so 0042 passes while 12345 and -1 give 63.
        if (sessionInfo.getCurrency() != null) {
            boolean ok;
            if (sessionInfo.isDebug()) {
                return new ValidationResult(66, PaymentSdk.getContext().getString(StringResources.preauth_doesnt_support_operation_code));
            }
            if (sessionInfo.getCurrency().length() > 4 || sessionInfo.getCurrency().isEmpty()) {
                ok = false;
            } else {
                try {
                    ok = Integer.parseInt(sessionInfo.getCurrency()) >= 0;
                } catch (NumberFormatException e) {
                    ok = false;
                }
            }
            if (!ok) {
                return new ValidationResult(63, PaymentSdk.getContext().getString(StringResources.invalid_operator_code));
            }
        }
        // A type rejected by RangeChecks.isBetween0And4 gives 64. A type accepted by
        // isBetween1And4 also needs a reference number that AppFlags.isValidReferenceNumber
        // accepts, or else 65.
        if (RangeChecks.isBetween0And4(sessionInfo.getLogoType())) {
            if (RangeChecks.isBetween1And4(sessionInfo.getLogoType()) && !AppFlags.isValidReferenceNumber(sessionInfo.getLastTxType())) {
                result = new ValidationResult(65, PaymentSdk.getContext().getString(StringResources.invalid_reference_number));
            } else {
                result = new ValidationResult(0, "");
            }
        } else {
            result = new ValidationResult(64, PaymentSdk.getContext().getString(StringResources.reference_type_out_of_bound));
        }
        return result;
    }

    /**
     * Uses the same amount, PAN and expiry rules as validatePurchase, with isEnabled as the MOTO
     * flag, the reference as the amount (written back via withReference), the currency as the PAN
     * and the operator as the expiry; there are no tip, operator code or reference checks.
     */
    public static ValidationResult validateRefund(RefundRequest transactionRequest) {

        ValidationResult result;
        transactionRequest.withReference(AppFlags.normalizeAmount(transactionRequest.getReference()));
        if (transactionRequest.getReference().equalsIgnoreCase("")) {
            return new ValidationResult(23, PaymentSdk.getContext().getString(StringResources.invalid_amount_format));
        }
        double amount;
        try {
            amount = Double.valueOf(transactionRequest.getReference());
        } catch (NumberFormatException e) {
            return new ValidationResult(23, PaymentSdk.getContext().getString(StringResources.invalid_missing_amount));
        }

        if (transactionRequest.getReference() == null || amount <= 0.0) {
            return new ValidationResult(23, PaymentSdk.getContext().getString(StringResources.invalid_missing_amount));
        }

        if (transactionRequest.isEnabled()) {
            try {
                Long.parseLong(transactionRequest.getCurrency());
            } catch (NumberFormatException e) {
                return new ValidationResult(46, PaymentSdk.getContext().getString(StringResources.invalid_missing_pan));
            }
            if (transactionRequest.getCurrency() == null || transactionRequest.getCurrency().length() < 11 || transactionRequest.getCurrency().length() > 19) {
                return new ValidationResult(46, PaymentSdk.getContext().getString(StringResources.invalid_missing_pan));
            }

            int m = -1;
            if (!AppFlags.isTestPan(transactionRequest.getCurrency())) {
                try {
                    m = Integer.parseInt(transactionRequest.getOperator().substring(0, 2));
                } catch (Exception ignored) {
                }
                if (transactionRequest.getOperator() == null || transactionRequest.getOperator().length() < 4 || m < 1 || m > 12) {
                    return new ValidationResult(47, PaymentSdk.getContext().getString(StringResources.invalid_missing_exp_date));
                }
            }
        }
        // Unlike in purchases, the 4-to-8 password length rule applies to every refund, whether
        // MOTO or not.
        if (transactionRequest.getLabel() == null || (transactionRequest.getLabel().length() >= 4 && transactionRequest.getLabel().length() <= 8)) {
            result = new ValidationResult(0, "");
        } else {
            result = new ValidationResult(59, PaymentSdk.getContext().getString(StringResources.invalid_password_length));
        }
        return result;
    }

    /**
     * Immutable code and message pair; the validators use code 0 with an empty message for success
     * and a nonzero code for the first failed check.
     */
    public static class ValidationResult {
        private int code;
        private String message;

        public ValidationResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }
    }
}
