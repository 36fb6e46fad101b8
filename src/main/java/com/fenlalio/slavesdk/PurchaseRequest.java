/*
 * Sends a purchase request built from a SessionInfo and reports requestCode 1. On a stage 5 reply
 * with status 0 or 22 it saves the transaction credential to the "last_tran_credential"
 * preferences, sends a CompleteTransactionRequest with the device's SID, and reports success.
 * Stage 1 with status 20 runs a DeviceDiscovery status check and then resends the purchase. The
 * SID step reports through PaymentSdk.notifyProgress rather than through this task's listener.
 */
package com.fenlalio.slavesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

class PurchaseRequest extends TransactionBase {
    private SessionInfo sessionInfo;

    public PurchaseRequest (SessionInfo sessionInfo) {
        requestCode = 1;
        this.sessionInfo = sessionInfo;
        // The caller's SessionInfo is changed here. A timeout of 4 sets sidRequired and is
        // rewritten to 3 before the request is built, while any other timeout, say 3, leaves
        // sidRequired false and the value as given.
        this.sidRequired = (sessionInfo.getTimeout() == 4);
        if(sidRequired) {
            sessionInfo.setTimeout(3);
        }
    }

    private void sendSid() {
        try {
            java.lang.Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] sid = SecretStore.get("SID");

        // credential is the inherited TransactionBase field, the same value just saved to
        // preferences.
        CompleteTransactionRequest completeTransactionRequest = new CompleteTransactionRequest(sid, credential);
        completeTransactionRequest.setProgressListener(new ProgressListener() {
            @Override
            public void onSuccess(int responseCode) {
                // Success maps to progress 0, while an error is mapped from its three codes by
                // TerminalResultMapper.
                PaymentSdk.getInstance().notifyProgress(0);
            }

            @Override
            public void onError(int responseCode, int errorLevel, int errorCode) {
                PaymentSdk.getInstance().notifyProgress(TerminalResultMapper.resolveResult(responseCode, errorLevel, errorCode).getCode());
            }
        });
        completeTransactionRequest.buildRequest();
    }

    private void startSidFlow() {
        try {
            java.lang.Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DeviceDiscovery discovery = new DeviceDiscovery();
        discovery.setProgressListener(new ProgressListener() {
            @Override
            public void onSuccess(int responseCode) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                PurchaseRequest.this.buildRequest();
            }

            @Override
            public void onError(int responseCode, int errorLevel, int errorCode) {
                if (completionCallback != null)
                    completionCallback.onError(requestCode, 1, 15, new Bundle());
            }
        });
        discovery.buildRequest();
    }

    @Override
    public void handleResponse() {
        int status = Integer.parseInt(new String(SecretStore.get("STATUS")));
        int stage = Integer.parseInt(new String(SecretStore.get("STAGE")));
        if (stage == 1 && status == 0) {
            //Config flow
            ip = new String(SecretStore.get("IP"));
            port = new String(SecretStore.get("PORT"));
            chain = SecretStore.get("CHAIN");
        } else if (stage == 1 && status == 20) {
            startSidFlow();
        } else if (stage == 4 && status == 0) {
            //Request Flow
            startFlow("PURCHASE");
        } else if (stage == 5 && (status == 0 || status == 22)) {
            //DataFlow
            SharedPreferences preferences = PaymentSdk.getContext().getSharedPreferences("last_tran_credential", Context.MODE_PRIVATE);
            // The credential is stored under AppFlags.getCredentialKey(). DeviceDiscovery later
            // reads this file by TERMINAL_ID when it replays a transaction.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(AppFlags.getCredentialKey(), credential);

            editor.apply();
            sendSid();
            // The progress listener hears of success only after sendSid returns, including its 200
            // ms pause.
            if (progressListener != null)
                progressListener.onSuccess(requestCode);
        } else {
            handleUnexpected(stage, status);
        }
    }

    @Override
    public void buildRequest() {
        super.buildRequest();

        String transactionId = UUID.randomUUID().toString();

        sendRequest(MposRequest.purchase(transactionId.getBytes(), this.sessionInfo));
    }
}
