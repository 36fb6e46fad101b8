/*
 * Queries the device's status with a session UUID and turns the reply into shared SDK state: the
 * approved version string, the terminal and merchant values pushed into LogUtils, the logging and
 * debug flags, AppFlags.socketReady and the printer setting. Depending on the codes it may instead
 * chain another task, either a CompleteTransactionRequest that replays the stored credential or a
 * DeactivationRequest. Other request classes run it as a pre-step and resend themselves from its
 * progress listener, and each new ListenerThread starts one right after connecting.
 */
package com.fenlalio.slavesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

class DeviceDiscovery extends BaseTask {

    /**
     * Created on the first buildRequest and reused by every later call on this instance; a new
     * DeviceDiscovery gets a new one.
     */
    private UUID sessionId = null;
    private byte[] sidOriginal;

    public DeviceDiscovery () {
        requestCode = 0;
    }

    private void sendSidRequest() {
        try {
            java.lang.Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sidOriginal = SecretStore.get("SID_ORIGINAL");
        SharedPreferences preferences = PaymentSdk.getContext().getSharedPreferences("last_tran_credential", Context.MODE_PRIVATE);
        // The credential is looked up under the current TERMINAL_ID in the same preferences file
        // PurchaseRequest writes after a completed purchase; with no entry, an empty string is
        // sent.
        String credential = preferences.getString(new String(SecretStore.get("TERMINAL_ID")), "");
        CompleteTransactionRequest completeTransactionRequest = new CompleteTransactionRequest(sidOriginal, credential);
        completeTransactionRequest.setCallback(this.completionCallback);
        // Success is relayed with this task's requestCode 0 rather than the inner task's code,
        // while errors pass their three codes through unchanged.
        completeTransactionRequest.setProgressListener(new ProgressListener() {
            @Override
            public void onSuccess(int responseCode) {
                if (progressListener != null)
                    progressListener.onSuccess(requestCode);
            }

            @Override
            public void onError(int responseCode, int errorLevel, int errorCode) {
                if (progressListener != null)
                    progressListener.onError(responseCode, errorLevel, errorCode);
            }
        });
        completeTransactionRequest.buildRequest();
    }

    private void startDeactivate() {
        try {
            java.lang.Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The deactivation is started and left to run; its result never reaches this task's
        // listener.
        DeactivationRequest deactivationRequest = new DeactivationRequest();
        deactivationRequest.buildRequest();
    }

    @Override
    public void handleResponse() {
        int status = Integer.parseInt(new String(SecretStore.get("STATUS")));
        int stage = Integer.parseInt(new String(SecretStore.get("STAGE")));
        // Logging and both flags are switched off at the start of every reply, so only the two
        // stage 5 branches that turn logging back on leave it enabled; any other reply ends with
        // logging disabled.
        LogUtils.setLoggingEnabled(false);
        LogUtils.setTraceFlag(false);
        LogUtils.setDebugFlag(false);

        if(stage == 1 && status == 0) {
            // Stage 1 with status 0 or 38 sets approvedCode, preferring CURRENT_VERSION over
            // VERSION when both are stored.
            ProtocolConstants.approvedCode = SecretStore.has("CURRENT_VERSION")? new String(SecretStore.get("CURRENT_VERSION")) : new String(SecretStore.get("VERSION"));
        } else if(stage == 1 && status == 38) {
            ProtocolConstants.approvedCode = SecretStore.has("CURRENT_VERSION")? new String(SecretStore.get("CURRENT_VERSION")) : new String(SecretStore.get("VERSION"));
        } else if(stage == 5 && status == 20) {
            sendSidRequest();
        } else if(stage == 5 && status == 36) {
            startDeactivate();
        } else if(stage == 5 && (status == 0 || status == 34)) {
            sidOriginal = SecretStore.get("SID_ORIGINAL");
            LogUtils.logHeader(new String(SecretStore.get("TERMINAL_ID")));
            LogUtils.logVerbose(new String(SecretStore.get("CURRENCY")));
            LogUtils.logTrace(new String(SecretStore.get("CURRENCY_NAME")));
            LogUtils.logRequest(new String(SecretStore.get("STAN")));
            LogUtils.logPayload(new String(SecretStore.get("MERCHANT_ID")));
            LogUtils.logInfo(new String(SecretStore.get("MERCHANT_AL1")));
            LogUtils.logDebug(new String(SecretStore.get("MERCHANT_AL2")));
            LogUtils.logMessage(new String(SecretStore.get("CUSTOM_ROW1")));
            LogUtils.logEvent(new String(SecretStore.get("CUSTOM_ROW2")));
            LogUtils.logWarning(new String(SecretStore.get("MERCHANT_NAME")));
            LogUtils.logFooter(new String(SecretStore.get("TERMINAL_NAME")));
            LogUtils.logError(new String(SecretStore.get("CONFIG_LOGO")));
            LogUtils.logStatus(new String(SecretStore.get("SN")));
            if(SecretStore.has("LOGO_TYPE")) {
                int logoType = Integer.parseInt(new String(SecretStore.get("LOGO_TYPE")));
                LogUtils.setLogLevel(logoType);
            }
            if(SecretStore.has("LOGO_GUID"))
                LogUtils.logData(new String(SecretStore.get("LOGO_GUID")));
            LogUtils.setLoggingEnabled(true);
            // Status 0 leaves the debug flag off and status 34 turns it on. This branch never
            // touches the trace flag, which stays off from the top of the method.
            LogUtils.setDebugFlag(status == 34);
            // Each new ListenerThread clears socketReady before its first discovery, so
            // notifyCompletion runs once per connection, on the first reply of stage 5 with status
            // 0 or 34.
            if (!AppFlags.socketReady) {
                AppFlags.socketReady = true;
                PaymentSdk.getInstance().notifyCompletion();
            }
            if(progressListener != null)
                progressListener.onSuccess(requestCode);
            if (PaymentSdk.getInstance().getDeviceInfo() != null)
                PaymentSdk.getInstance().getDeviceInfo().onComplete();
        } else if(stage == 5 && status == 26) {
            // Status 26 pushes the same values plus the optional LAST_TX_TYPE and sets the trace
            // flag instead of the debug flag. Unlike the branch above, it leaves socketReady alone
            // and does not call notifyCompletion.
            sidOriginal = SecretStore.get("SID_ORIGINAL");
            LogUtils.logHeader(new String(SecretStore.get("TERMINAL_ID")));
            LogUtils.logVerbose(new String(SecretStore.get("CURRENCY")));
            LogUtils.logTrace(new String(SecretStore.get("CURRENCY_NAME")));
            LogUtils.logRequest(new String(SecretStore.get("STAN")));
            LogUtils.logPayload(new String(SecretStore.get("MERCHANT_ID")));
            LogUtils.logInfo(new String(SecretStore.get("MERCHANT_AL1")));
            LogUtils.logDebug(new String(SecretStore.get("MERCHANT_AL2")));
            LogUtils.logMessage(new String(SecretStore.get("CUSTOM_ROW1")));
            LogUtils.logEvent(new String(SecretStore.get("CUSTOM_ROW2")));
            LogUtils.logWarning(new String(SecretStore.get("MERCHANT_NAME")));
            LogUtils.logFooter(new String(SecretStore.get("TERMINAL_NAME")));
            LogUtils.logError(new String(SecretStore.get("CONFIG_LOGO")));
            LogUtils.logStatus(new String(SecretStore.get("SN")));
            if(SecretStore.has("LOGO_TYPE")) {
                int logoType = Integer.parseInt(new String(SecretStore.get("LOGO_TYPE")));
                LogUtils.setLogLevel(logoType);
            }
            if(SecretStore.has("LOGO_GUID"))
                LogUtils.logData(new String(SecretStore.get("LOGO_GUID")));
            if(SecretStore.has("LAST_TX_TYPE"))
                LogUtils.logResponse(new String(SecretStore.get("LAST_TX_TYPE")));
            LogUtils.setLoggingEnabled(true);
            LogUtils.setTraceFlag(true);
            if(progressListener != null)
                progressListener.onSuccess(requestCode);
            if (PaymentSdk.getInstance().getDeviceInfo() != null)
                PaymentSdk.getInstance().getDeviceInfo().onComplete();
        } else if (status == 25) {
            // Status 25 at any stage still completes the device-info callback, then is handled as
            // unexpected with logging left off.
            LogUtils.setLoggingEnabled(false);
            if (PaymentSdk.getInstance().getDeviceInfo() != null)
                PaymentSdk.getInstance().getDeviceInfo().onComplete();
            handleUnexpected(stage, status);
        } else {
            handleUnexpected(stage, status);
        }

        // This runs after every branch. PRINTER 0 disables both the printer and auto-reconnect and
        // any other number enables them, while a non-numeric value throws inside the try so
        // neither setting changes.
        boolean enabled = true;
        try {
            if (Integer.parseInt(new String(SecretStore.get("PRINTER"))) == 0) {
                enabled = false;
            }
            PrinterSettings.getInstance().printerEnabled = enabled;
            // No USB device on a Bluetooth link: the printer setting above still holds.
            UsbDeviceFilter.getDevice().setAutoReconnect(enabled);
        } catch (Exception e) {
        }

    }

    @Override
    public void buildRequest() {
        super.buildRequest();
        if(sessionId == null) {
            sessionId = UUID.randomUUID();
        }

        sendRequest(MposRequest.getStatus(sessionId.toString().getBytes()));
    }
}
