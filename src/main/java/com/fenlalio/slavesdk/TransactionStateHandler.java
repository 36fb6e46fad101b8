/*
 * Runs a refund as a task with request code 2. It sends MposRequest.refund with the caller's
 * RefundRequest and reacts to each STAGE and STATUS pair read from SecretStore. Stage 1 with
 * status 0 saves ip, port and chain. Stage 1 with status 20 runs a DeviceDiscovery and then
 * resends. Stage 4 with status 0 starts the REFUND flow. Stage 5 with status 0 or 22 stores the
 * credential, sends a completion request carrying the SID, and reports success.
 */
package com.fenlalio.slavesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

class TransactionStateHandler extends TransactionBase {
    private RefundRequest request;

    public TransactionStateHandler(RefundRequest request) {
        this.requestCode = 2;
        this.request = request;
        // A count of 4 is lowered to 3 on the caller's request object itself, so the caller sees 3
        // afterwards. sidRequired records that the change happened.
        this.sidRequired = request.getCount() == 4;

        if (sidRequired) {
            request.withCount(3);
        }
    }

    /**
     * Waits 200 ms, then sends the stored SID together with credential. If the wait is interrupted, the
     * request is still sent.
     */
    private void sendSidRequest() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] sid = SecretStore.get("SID");
        CompleteTransactionRequest completeRequest = new CompleteTransactionRequest(sid, credential);
        // The completion result goes only to PaymentSdk.notifyProgress, as 0 on success or as a
        // code mapped from cmd, status and stage on error; this task's own listeners never hear of
        // it.
        completeRequest.setProgressListener(new ProgressListener(){
            @Override
            public void onSuccess(int stage) {
                PaymentSdk.getInstance().notifyProgress(0);
            }

            @Override
            public void onError(int cmd, int status, int stage) {
                OperationResult result = TerminalResultMapper.resolveResult(cmd, status, stage);
                PaymentSdk.getInstance().notifyProgress(result.getCode());
            }
        });

        completeRequest.buildRequest();
    }

    /**
     * After a 200 ms pause a DeviceDiscovery runs. On success this task's request is built and
     * sent again; on error completionCallback gets request code 2 with 1 and 15.
     */
    private void requestAcknowledgement() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        DeviceDiscovery dynamicRequest = new DeviceDiscovery();
        dynamicRequest.setProgressListener(new ProgressListener(){
            @Override
            public void onSuccess(int stage) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                buildRequest();
            }

            @Override
            public void onError(int cmd, int status, int stage) {
                if (completionCallback != null) {
                    completionCallback.onError(TransactionStateHandler.this.requestCode, 1, 15, new Bundle());
                }
            }
        });

        dynamicRequest.buildRequest();
    }

    @Override
    public void handleResponse() {
        int status = Integer.parseInt(new String(SecretStore.get("STATUS")));
        int step = Integer.parseInt(new String(SecretStore.get("STAGE")));

        if (step == 1 && status == 0) {
            ip = new String(SecretStore.get("IP"));
            port = new String(SecretStore.get("PORT"));
            chain = SecretStore.get("CHAIN");
        } else if (step == 1 && status == 20) {
            requestAcknowledgement();
        } else if (step == 4 && status == 0) {
            startFlow("REFUND");
        } else if (step == 5 && (status == 0 || status == 22)) {
            SharedPreferences prefs = PaymentSdk.getContext().getSharedPreferences("last_tran_credential", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // The credential is saved before the SID request goes out. apply() writes in the
            // background.
            ed.putString(AppFlags.getCredentialKey(), credential);
            ed.apply();
            // sendSidRequest first sleeps 200 ms on this thread, so the success report below waits
            // for that pause unless the sleep is interrupted.
            sendSidRequest();
            if (progressListener != null) {
                progressListener.onSuccess(requestCode);
            }
        } else {
            handleUnexpected(step, status);
        }
    }

    @Override
    public void buildRequest() {
        super.buildRequest();
        byte[] reserved = UUID.randomUUID().toString().getBytes();
        // A new random UUID goes out on every call, including the resend after discovery, and the
        // request carries any count already lowered to 3.
        sendRequest(MposRequest.refund(reserved, request));
    }
}
