/*
 * Sends a complete-transaction message carrying the session key and label, then acts on the
 * terminal's STATUS and STAGE values from SecretStore. Stage 1 stores connection details, and
 * stage 4 starts the COMPLETE_TX flow. Stage 5 clears the saved credential from the
 * last_tran_credential preferences and reports success; with status 100 it then starts a
 * DeviceDiscovery request after a short pause. Any other pair goes to handleUnexpected.
 */
package com.fenlalio.slavesdk;

import android.content.SharedPreferences;

import java.util.UUID;

class CompleteTransactionRequest extends BaseTask {
    private byte[] sessionKey;
    private String label;

    public CompleteTransactionRequest(byte[] sessionKey, String label) {
        requestCode = 0;
        this.sessionKey = sessionKey;
        // A null label becomes an empty string, so completeTx always receives a non-null label.
        this.label = label == null ? "" : label;
    }

    private void scheduleNextStep() {
        try {
            // Blocks the calling thread for 200 ms before the follow-up request; an interrupt is
            // only logged, and the follow-up still starts.
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        DeviceDiscovery task = new DeviceDiscovery();
        task.buildRequest();
    }

    @Override
    public void handleResponse() {
        int step = Integer.parseInt(new String(SecretStore.get("STATUS")));
        int state = Integer.parseInt(new String(SecretStore.get("STAGE")));
        if (state == 1 && step == 0) {
            ip = new String(SecretStore.get("IP"));
            port = new String(SecretStore.get("PORT"));
            chain = SecretStore.get("CHAIN");
        } else if (state == 4 && step == 0) {
            startFlow("COMPLETE_TX");
        } else if (state == 5 && step == 0) {
            SharedPreferences prefs = PaymentSdk.getContext().getSharedPreferences("last_tran_credential", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(AppFlags.getCredentialKey());
            editor.apply();
            if (progressListener != null) {
                progressListener.onSuccess(requestCode);
            }
            // socketReady acts as a one-time latch: only a completion seen while it is false calls
            // notifyCompletion, and later ones skip it.
            if (!AppFlags.socketReady) {
                AppFlags.socketReady = true;
                PaymentSdk.getInstance().notifyCompletion();
            }
        } else if (state == 5 && step == 100) {
            // Completed, but the terminal asks for a follow-up dynamic data request
            SharedPreferences prefs = PaymentSdk.getContext().getSharedPreferences("last_tran_credential", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(AppFlags.getCredentialKey());
            editor.apply();
            if (progressListener != null) {
                progressListener.onSuccess(requestCode);
            }
            scheduleNextStep();
        } else {
            handleUnexpected(state, step);
        }
    }

    @Override
    public void buildRequest() {
        super.buildRequest();
        byte[] id = UUID.randomUUID().toString().getBytes();
        sendRequest(MposRequest.completeTx(id, sessionKey, label));
    }
}
