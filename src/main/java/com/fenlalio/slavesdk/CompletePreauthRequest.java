/*
 * Sends a complete-preauth request built from a ConnectionParams and reports requestCode 10 to its
 * listener and callback. The reply codes are read from SecretStore: stage 1 with status 0 stores
 * ip, port and chain, and stage 1 with status 20 runs a DeviceDiscovery status check and then
 * resends this request. Stage 4 with status 0 starts the COMPLETE_PREAUTH flow, stage 5 with
 * status 0 or 22 is success, and any other pair goes to handleUnexpected.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.util.UUID;

class CompletePreauthRequest extends BaseTask {
    private ConnectionParams request;

    public CompletePreauthRequest (ConnectionParams request) {
        requestCode = 10;
        this.request = request;
    }

    private void runPreauthFlow() {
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
                CompletePreauthRequest.this.buildRequest();
            }

            @Override
            public void onError(int responseCode, int errorLevel, int errorCode) {
                // The discovery's own codes are dropped, so every discovery failure reaches the
                // callback as level 1, code 15.
                if (completionCallback != null)
                    completionCallback.onError(requestCode, 1, 15, new Bundle());
            }
        });
        discovery.buildRequest();
    }

    @Override
    public void handleResponse() {
        // A non-numeric STATUS or STAGE value makes Integer.parseInt throw NumberFormatException,
        // which leaves handleResponse before any branch runs.
        int status = Integer.parseInt(new String(SecretStore.get("STATUS")));
        int stage = Integer.parseInt(new String(SecretStore.get("STAGE")));
        if(stage == 1 && status == 0) {
            //Config flow
            ip = new String(SecretStore.get("IP"));
            port = new String(SecretStore.get("PORT"));
            chain = SecretStore.get("CHAIN");
        } else if(stage == 1 && status == 20) {
            runPreauthFlow();
        } else if(stage == 4 && status == 0) {
            //Request Flow
            startFlow("COMPLETE_PREAUTH");
        } else if(stage == 5 && (status == 0 || status == 22)) {
            //DataFlow
            if(progressListener != null)
                progressListener.onSuccess(requestCode);
        } else {
            handleUnexpected(stage, status);
        }
    }

    @Override
    public void buildRequest() {
        super.buildRequest();

        String transactionId = UUID.randomUUID().toString();

        sendRequest(MposRequest.completePreauth(transactionId.getBytes(), this.request));
    }
}
