/*
 * Runs the activation exchange with the terminal. buildRequest sends an activate message tagged
 * with a fresh random UUID, and handleResponse reads STATUS and STAGE from SecretStore. At stage 1
 * it stores the connection details, at stage 4 it starts the ACTIVATE flow, and at stage 5 it
 * reports success.
 */
package com.fenlalio.slavesdk;

import java.util.UUID;

class ActivationRequest extends BaseTask {
    {
        requestCode = 4;
    }


    @Override
    public void handleResponse() {
        // Both values are parsed as decimal integers, so a non-numeric entry throws
        // NumberFormatException before any branch runs.
        int step = Integer.parseInt(new String(SecretStore.get("STATUS")));
        int state = Integer.parseInt(new String(SecretStore.get("STAGE")));

        if (state == 1 && step == 0) {
            ip = new String(SecretStore.get("IP"));
            port = new String(SecretStore.get("PORT"));
            chain = SecretStore.get("CHAIN");
        } else if (state == 4 && step == 0) {
            startFlow("ACTIVATE");
        } else if (state == 5 && step == 0) {
            if (progressListener != null) {
                progressListener.onSuccess(requestCode);
            }
        } else {
            handleUnexpected(state, step);
        }
    }

    @Override
    public void buildRequest() {
        super.buildRequest();
        byte[] id = UUID.randomUUID().toString().getBytes();
        sendRequest(MposRequest.activate(id));
    }
}
