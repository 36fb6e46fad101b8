/*
 * Builds the key=value request messages for each payment operation and turns them into bytes. Each
 * static factory creates an empty request and adds the same header fields (PROTOCOL, VERSION,
 * LANG, METHOD) plus the session id, then appends the fields for its operation; addParam can add
 * more afterwards. toBytes writes the fields in insertion order as name=value lines ending in
 * CRLF. toString gives a readable dump in which DATA values are masked.
 */
package com.fenlalio.slavesdk;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

class MposRequest {
    /**
     * Insertion-ordered, so toBytes emits fields in the order the factories add them; adding a
     * name again replaces its value but keeps its original position.
     */
    private Map<String, byte[]> params = new LinkedHashMap<>();
    private String separator = "=";
    private String lineEnd = "\r\n";
    /**
     * Encoded once with the platform default charset by String.getBytes; toBytes reuses these
     * arrays for every field.
     */
    private byte[] separatorBytes = separator.getBytes();
    private byte[] lineEndBytes = lineEnd.getBytes();

    public MposRequest() {
    }

    public static MposRequest activate(byte[] sessionId) {
        MposRequest request = new MposRequest();
        request.addParam("PROTOCOL", "IPP".getBytes());
        request.addParam("VERSION", ProtocolConstants.approvedCode.getBytes());
        // LANG is read from the SDK-wide language setting when each request is built, so a
        // language change only affects requests built afterwards.
        request.addParam("LANG", PaymentSdk.getLanguage().getCountryCode().getBytes());
        request.addParam("METHOD", "ACTIVATE".getBytes());
        request.addParam("SID", sessionId);
        return request;
    }

    /**
     * chainHash is sent as the CREDENTIAL field; a null chainHash throws NullPointerException at
     * getBytes before any request is returned.
     */
    public static MposRequest completeTx(byte[] sessionId, byte[] originalSessionId, String chainHash) {
        MposRequest request = new MposRequest();
        request.addParam("PROTOCOL", "IPP".getBytes());
        request.addParam("VERSION", ProtocolConstants.approvedCode.getBytes());
        request.addParam("LANG", PaymentSdk.getLanguage().getCountryCode().getBytes());
        request.addParam("METHOD", "COMPLETE_TX".getBytes());
        request.addParam("SID", sessionId);
        request.addParam("SID_ORIGINAL", originalSessionId);
        request.addParam("CREDENTIAL", chainHash.getBytes());
        return request;
    }

    public static MposRequest deactivate(byte[] sessionId) {
        MposRequest request = new MposRequest();
        request.addParam("PROTOCOL", "IPP".getBytes());
        request.addParam("VERSION", ProtocolConstants.approvedCode.getBytes());
        request.addParam("LANG", PaymentSdk.getLanguage().getCountryCode().getBytes());
        request.addParam("METHOD", "DEACTIVATE".getBytes());
        request.addParam("SID", sessionId);
        return request;
    }

    public static MposRequest getCertificate(byte[] sessionId, byte[] fingerprint) {
        MposRequest request = new MposRequest();
        request.addParam("PROTOCOL", "IPP".getBytes());
        request.addParam("VERSION", ProtocolConstants.approvedCode.getBytes());
        request.addParam("LANG", PaymentSdk.getLanguage().getCountryCode().getBytes());
        request.addParam("METHOD", "GET_CERTIFICATE".getBytes());
        request.addParam("SID", sessionId);
        request.addParam("FINGERPRINT", fingerprint);
        return request;
    }

    public static MposRequest getStatus(byte[] sessionId) {
        MposRequest request = new MposRequest();
        request.addParam("PROTOCOL", "IPP".getBytes());
        request.addParam("VERSION", ProtocolConstants.approvedCode.getBytes());
        request.addParam("LANG", PaymentSdk.getLanguage().getCountryCode().getBytes());
        request.addParam("METHOD", "GET_STATUS".getBytes());
        request.addParam("SID", sessionId);
        return request;
    }

    /**
     * PREAUTH_CODE is the credential string that PaymentValidator.validatePreauthCode checks for
     * six digits; the builder itself does no checking.
     */
    public static MposRequest cancelPreauth(byte[] sessionId, SessionCredential credential) {
        MposRequest request = new MposRequest();
        request.addParam("PROTOCOL", "IPP".getBytes());
        request.addParam("VERSION", ProtocolConstants.approvedCode.getBytes());
        request.addParam("LANG", PaymentSdk.getLanguage().getCountryCode().getBytes());
        request.addParam("METHOD", "CANCEL_PREAUTH".getBytes());
        request.addParam("SID", sessionId);
        request.addParam("PREAUTH_CODE", credential.getCredential().getBytes());
        return request;
    }

    public static MposRequest completePreauth(byte[] sessionId, ConnectionParams params) {
        MposRequest request = new MposRequest();
        request.addParam("PROTOCOL", "IPP".getBytes());
        request.addParam("VERSION", ProtocolConstants.approvedCode.getBytes());
        request.addParam("LANG", PaymentSdk.getLanguage().getCountryCode().getBytes());
        request.addParam("METHOD", "COMPLETE_PREAUTH".getBytes());
        request.addParam("SID", sessionId);
        // COMPLETION_AMOUNT is the params' terminal id value, which
        // PaymentValidator.validateCompletePreauth normalizes in place, so running the validator
        // first changes what is sent here.
        request.addParam("COMPLETION_AMOUNT", String.valueOf(params.getTerminalId()).getBytes());
        request.addParam("PREAUTH_CODE", params.getToken().getBytes());
        return request;
    }

    /**
     * The field set depends on sessionInfo: the MOTO flag chooses between PAN plus EXP_DATE and
     * FIXED_PINPAD, while REFERENCE, TIP_AMOUNT, OPERATOR_CODE, the reference number pair and
     * PASSWORD are added only when their values are present.
     */
    public static MposRequest purchase(byte[] sessionId, SessionInfo sessionInfo) {
        MposRequest request = new MposRequest();
        request.addParam("PROTOCOL", "IPP".getBytes());
        request.addParam("VERSION", ProtocolConstants.approvedCode.getBytes());
        request.addParam("LANG", PaymentSdk.getLanguage().getCountryCode().getBytes());
        request.addParam("METHOD", "PURCHASE".getBytes());
        request.addParam("SID", sessionId);
        request.addParam("AMOUNT", sessionInfo.getPort().getBytes());
        request.addParam("CURRENCY", sessionInfo.getAddress().getBytes());
        // Booleans are sent as the ASCII digits 1 or 0; for example, isDebug true gives
        // PREAUTH_TX=1.
        request.addParam("PREAUTH_TX", (sessionInfo.isDebug() ? "1" : "0").getBytes());
        request.addParam("MOTO_TX", (sessionInfo.isSecure() ? "1" : "0").getBytes());
        // The same isSecure flag that is written as MOTO_TX selects this branch, so a MOTO request
        // carries the card fields and no FIXED_PINPAD, and a non-MOTO request carries the reverse.
        if (sessionInfo.isSecure()) {
            request.addParam("PAN", sessionInfo.getMerchantId().getBytes());
            request.addParam("EXP_DATE", sessionInfo.getTerminalId().getBytes());
        } else {
            request.addParam("FIXED_PINPAD", (sessionInfo.isPrinterEnabled() ? "1" : "0").getBytes());
        }
        // The timeout int is sent as decimal text; for example, 3 becomes PRINT_RECEIPT=3.
        request.addParam("PRINT_RECEIPT", String.valueOf(sessionInfo.getTimeout()).getBytes());
        // An empty chain string is treated like null and omits REFERENCE; TIP_AMOUNT and
        // OPERATOR_CODE below are only null-checked, so an empty string for them is still sent.
        if (sessionInfo.getChain() != null && !sessionInfo.getChain().equalsIgnoreCase("")) {
            request.addParam("REFERENCE", sessionInfo.getChain().getBytes());
        }

        if (sessionInfo.getIp() != null) {
            request.addParam("TIP_AMOUNT", sessionInfo.getIp().getBytes());
        }
        if (sessionInfo.getCurrency() != null) {
            request.addParam("OPERATOR_CODE", sessionInfo.getCurrency().getBytes());
        }
        // Uses the same RangeChecks.isBetween1And4 test as PaymentValidator.validatePurchase, so
        // the reference number is sent exactly when the validator required it to be valid; a type
        // the validator accepts but this test rejects sends neither field.
        if (RangeChecks.isBetween1And4(sessionInfo.getLogoType())) {
            request.addParam("REFERENCE_NUMBER_TYPE", String.valueOf(sessionInfo.getLogoType()).getBytes());
            request.addParam("REFERENCE_NUMBER", sessionInfo.getLastTxType().getBytes());
        }
        if (sessionInfo.getLogoGuid() != null) {
            request.addParam("PASSWORD", sessionInfo.getLogoGuid().getBytes());
        }

        return request;
    }

    /**
     * Mirrors purchase without PREAUTH_TX, TIP_AMOUNT, OPERATOR_CODE or the reference number pair,
     * with isEnabled playing the MOTO role.
     */
    public static MposRequest refund(byte[] sessionId, RefundRequest transactionRequest) {
        MposRequest request = new MposRequest();
        request.addParam("PROTOCOL", "IPP".getBytes());
        request.addParam("VERSION", ProtocolConstants.approvedCode.getBytes());
        request.addParam("LANG", PaymentSdk.getLanguage().getCountryCode().getBytes());
        request.addParam("METHOD", "REFUND".getBytes());
        request.addParam("SID", sessionId);
        request.addParam("AMOUNT", String.valueOf(transactionRequest.getReference()).getBytes());
        request.addParam("CURRENCY", transactionRequest.getNote().getBytes());
        request.addParam("MOTO_TX", (transactionRequest.isEnabled() ? "1" : "0").getBytes());
        if (transactionRequest.isEnabled()) {
            request.addParam("PAN", transactionRequest.getCurrency().getBytes());
            request.addParam("EXP_DATE", transactionRequest.getOperator().getBytes());
        } else {
            request.addParam("FIXED_PINPAD", (transactionRequest.isActive() ? "1" : "0").getBytes());
        }
        request.addParam("PRINT_RECEIPT", String.valueOf(transactionRequest.getCount()).getBytes());
        if (transactionRequest.getDescription() != null && !transactionRequest.getDescription().equalsIgnoreCase("")) {
            request.addParam("REFERENCE", transactionRequest.getDescription().getBytes());
        }
        if (transactionRequest.getLabel() != null) {
            request.addParam("PASSWORD", transactionRequest.getLabel().getBytes());
        }

        return request;
    }

    public static MposRequest update(byte[] sessionId) {
        MposRequest request = new MposRequest();
        request.addParam("PROTOCOL", "IPP".getBytes());
        request.addParam("VERSION", ProtocolConstants.approvedCode.getBytes());
        request.addParam("LANG", PaymentSdk.getLanguage().getCountryCode().getBytes());
        request.addParam("METHOD", "UPDATE".getBytes());
        request.addParam("SID", sessionId);
        return request;
    }

    public void addParam(String paramName, byte[] paramValue) {
        this.params.put(paramName, paramValue);
    }

    /**
     * Each field becomes its name bytes, '=', the raw value bytes and CRLF, with no escaping. For
     * example, METHOD with value UPDATE yields METHOD=UPDATE followed by CRLF. A value containing
     * CR, LF or '=' is written unchanged, and a null value throws NullPointerException.
     */
    public byte[] toBytes() {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        for (Map.Entry<String, byte[]> param : params.entrySet()
                ) {
            byte[] name = param.getKey().getBytes();
            stream.write(name, 0, name.length);

            stream.write(separatorBytes, 0, separatorBytes.length);

            stream.write(param.getValue(), 0, param.getValue().length);

            // The fixed count 2 matches the two bytes of the CRLF in lineEnd; changing lineEnd
            // would also require changing this count.
            stream.write(lineEndBytes, 0, 2);

        }

        return stream.toByteArray();
    }

    /**
     * Diagnostic dump with one Key/Value line per field in insertion order. A DATA field in any
     * letter case is shown as Crypt Data instead of its bytes; other values are decoded with the
     * default charset.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("MPOSResponse\r\n");
        stringBuilder.append("{\r\n");
        for (Map.Entry<String, byte[]> param : params.entrySet()
                ) {
            stringBuilder.append("\tKey = ");
            stringBuilder.append(param.getKey());
            if (!param.getKey().equalsIgnoreCase("DATA")) {
                stringBuilder.append(", Value = ");
                stringBuilder.append(new String(param.getValue()));
            } else {
                stringBuilder.append(", Value = Crypt Data");
            }

            stringBuilder.append(";\r\n");
        }
        stringBuilder.append("}\r\n");
        return stringBuilder.toString();
    }
}
