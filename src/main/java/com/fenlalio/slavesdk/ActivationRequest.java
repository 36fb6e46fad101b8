package com.fenlalio.slavesdk;

import java.util.UUID;

/**
 * Activation task. The constructor sets stage 4, which is the value reported on progress.
 */
class ActivationRequest extends BaseTask {
    {
        stage = 4;
    }


    @Override
    public void handleResponse() {
        int step = Integer.parseInt(new String(response.read("STATUS")));
        int state = Integer.parseInt(new String(response.read("STAGE")));

        // Stage 1 stores the connection details, stage 4 advances with ACTIVATE, and stage 5
        // reports progress. A non-zero STATUS or other stage goes to handleError.
        if (state == 1 && step == 0) {
            ip = new String(response.read("IP"));
            port = new String(response.read("PORT"));
            chain = response.read("CHAIN");
        } else if (state == 4 && step == 0) {
            nextStep("ACTIVATE");
        } else if (state == 5 && step == 0) {
            if (listener != null) {
                listener.onProgress(stage);
            }
        } else {
            handleError(state, step);
        }
    }

    @Override
    public void start() {
        super.start();
        // A fresh random UUID identifies each request.
        byte[] id = UUID.randomUUID().toString().getBytes();
        sendRequest(MposRequest.activate(id));
    }
}
