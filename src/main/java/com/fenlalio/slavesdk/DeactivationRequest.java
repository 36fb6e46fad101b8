/*
 * Asks the device to deactivate, tagging the packet with a random UUID and reporting requestCode
 * 5, and routes each reply by the stage and status codes read from SecretStore. Its branches match
 * the preauth requests except that stage 5 counts as success only with status 0, so status 22
 * there goes to handleUnexpected.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.util.UUID;

class DeactivationRequest extends BaseTask {

    public DeactivationRequest () {
        requestCode = 5;
    }

    private void startConfigFlow() {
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
                DeactivationRequest.this.buildRequest();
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
        // When DeviceDiscovery starts this task it sets no listener or callback, so both null
        // checks skip and the result of that run is not reported.
        int status = Integer.parseInt(new String(SecretStore.get("STATUS")));
        int stage = Integer.parseInt(new String(SecretStore.get("STAGE")));
        if(stage == 1 && status == 0) {
            //Config flow
            ip = new String(SecretStore.get("IP"));
            port = new String(SecretStore.get("PORT"));
            chain = SecretStore.get("CHAIN");
        } else if(stage == 4 && status == 0) {
            //Request Flow
            startFlow("DEACTIVATE");
        } else if(stage == 5 && status == 0) {
            //DataFlow
            if(progressListener != null)
                progressListener.onSuccess(requestCode);
        }  else if(stage == 1 && status == 20) {
            // Stage 1 with status 20 runs a status check and, on its success, resends with a new
            // identifier.
            startConfigFlow();
        } else {
            handleUnexpected(stage, status);
        }
    }

    @Override
    public void buildRequest() {
        super.buildRequest();

        String deactivationIdentifier = UUID.randomUUID().toString();

        sendRequest(MposRequest.deactivate(deactivationIdentifier.getBytes()));
    }
}
