/*
 * Routes each terminal message to the current task and holds back a queued operation until the
 * connection handshake succeeds. A status message at stage 5 triggers a check of the certificate
 * chains the terminal names. If those chains are already in place, the task processes the message
 * and then the queued operation starts. Otherwise a download sequence runs, certificate replies go
 * to it directly, and when it ends a new DeviceDiscovery request is built. startWhenConnected and
 * onConnected share the waiting slot under the object's lock, so a task stored while the
 * connection completes still runs exactly once.
 */
package com.fenlalio.slavesdk;

import java.util.ArrayList;

class RequestHandler {

    /**
     * Task that receives every message except certificate replies.
     */
    private BaseTask callback;
    private MposResponse request;
    /**
     * Active certificate download, created only when the chains do not match.
     */
    private Response syncTask;
    /** The terminal has answered its status with its certificates in place: the SDK has connected. */
    volatile boolean connected;
    /** An operation asked for before then, started once connected. */
    private BaseTask waiting;

    /** Returns whether the certificates the terminal names are in place; false while they are downloaded. */
    private boolean syncChains() {
        byte[] primary = this.request.getParam("PRIMARY_CHAIN");
        byte[] secondary = this.request.getParam("SECONDARY_CHAIN");
        // Each chain parameter is a ";"-separated list, split into its entries before the
        // fingerprints are compared.
        ArrayList primaryChain = HexUtils.split(";".getBytes(), primary);
        ArrayList secondaryChain = HexUtils.split(";".getBytes(), secondary);
        if (!CertificateStore.verifyFingerprints(primaryChain, secondaryChain)) {
            PaymentSdk.getInstance().onCertificatesDownloading();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The download uses both chain lists and the session id from the status message, and
            // it reports completion through onDone.
            this.syncTask = new Response(primaryChain, secondaryChain, this.request.getParam("SID"));
            this.syncTask.setCallback(new Response.Callback() {
                @Override
                public void onDone() {
                    RequestHandler.this.onSyncComplete();
                }
            });
            this.syncTask.sendNext();
            // Returning false keeps handleRequest from starting the waiting operation until a
            // later status message passes the check.
            return false;
        }
        return true;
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

    /** Starts the operation once the SDK has connected; until then it waits, and the SDK is busy. */
    synchronized void startWhenConnected(BaseTask task) {
        // A second call before connecting replaces the earlier waiting task.
        waiting = task;
        AppFlags.transactionActive = true;
        if (connected) {
            onConnected();
        }
    }

    private synchronized void onConnected() {
        connected = true;
        if (waiting != null) {
            // The slot is cleared after building, so a later onConnected does not run the same
            // task twice.
            waiting.buildRequest();
            waiting = null;
        }
    }

    public void handleRequest(MposResponse response) {
        this.request = response;
        boolean statusRead = false;
        String method = new String(this.request.getParam("METHOD"));
        // STAGE must be a decimal number, or parseInt throws NumberFormatException before any
        // routing.
        int stage = Integer.parseInt(new String(this.request.getParam("STAGE")));
        if (method.equalsIgnoreCase("GET_STATUS") && stage == 5) {
            statusRead = syncChains();
        } else if (method.equalsIgnoreCase("GET_CERTIFICATE")) {
            // Certificate replies feed the download and skip the task callback and the terminal id
            // update.
            this.syncTask.onResponse(this.request);
            return;
        }
        if (stage == 5) {
            String terminalId = new String(this.request.getParam("TERMINAL_ID"));
            // An empty TERMINAL_ID leaves the previously stored id in place.
            if (!terminalId.isEmpty()) {
                AppFlags.setTerminalId(terminalId);
            }
        }
        this.callback.process(this.request);
        // The task sees the status message before the waiting operation is started.
        if (statusRead) {
            onConnected();
        }
    }

    public void setCallback(BaseTask callback) {
        this.callback = callback;
    }
}
