package com.fenlalio.slavesdk;

import java.util.ArrayList;

/**
 * Routes terminal responses: certificate traffic goes to the sync task, and everything else goes
 * to the callback.
 */
class RequestHandler {

    private BaseTask callback;
    private MposResponse request;
    private Response syncTask;

    private void syncChains() {
        byte[] primary = this.request.getParam("PRIMARY_CHAIN");
        byte[] secondary = this.request.getParam("SECONDARY_CHAIN");
        ArrayList primaryChain = HexUtils.split(";".getBytes(), primary);
        ArrayList secondaryChain = HexUtils.split(";".getBytes(), secondary);
        // Each chain is split on ';'. A download starts only when the stored fingerprints differ
        // from the ones the terminal reported.
        if (!CertificateStore.verifyFingerprints(primaryChain, secondaryChain)) {
            PaymentSdk.getInstance().onCertificatesDownloading();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.syncTask = new Response(primaryChain, secondaryChain, this.request.getParam("SID"));
            this.syncTask.setCallback(new Response.Callback() {
                @Override
                public void onDone() {
                    RequestHandler.this.onSyncComplete();
                }
            });
            this.syncTask.sendNext();
        }
    }

    private void onSyncComplete() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new DeviceDiscovery().buildRequest();
        PaymentSdk.getInstance().onCertificatesDownloaded();
    }

    public void handleRequest(MposResponse response) {
        this.request = response;
        String method = new String(this.request.getParam("METHOD"));
        // STAGE must be decimal text; anything else throws NumberFormatException before any
        // routing.
        int stage = Integer.parseInt(new String(this.request.getParam("STAGE")));
        if (method.equalsIgnoreCase("GET_STATUS") && stage == 5) {
            syncChains();
        } else if (method.equalsIgnoreCase("GET_CERTIFICATE")) {
            // Needs the syncTask created by an earlier GET_STATUS at stage 5. These responses
            // never reach the callback.
            this.syncTask.onResponse(this.request);
            return;
        }
        if (stage == 5) {
            String terminalId = new String(this.request.getParam("TERMINAL_ID"));
            if (!terminalId.isEmpty()) {
                AppFlags.setTerminalId(terminalId);
            }
        }
        // setCallback must have been called before the first request arrives.
        this.callback.process(this.request);
    }

    public void setCallback(BaseTask callback) {
        this.callback = callback;
    }
}
