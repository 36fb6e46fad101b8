/*
 * Runs an update exchange as a task with request code 6. buildRequest sends the update request,
 * and each handleResponse reads STAGE and STATUS from SecretStore to pick the next step. Stage 1
 * supplies the ip, port and chain that sendUpdateData uses later. At stage 4 the DATA bytes go
 * through a SocketConnectTask whose reply is passed on with the SID, and one socket is reused
 * across calls. Stage 5 with status 0 closes that socket and reports success.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.net.Socket;
import java.util.ArrayList;
import java.util.UUID;

class SocketUpdateHandler extends BaseTask {
    private Socket socket;
    /**
     * Set true by status 32 and false by status 31 or at the end of the exchange; sendUpdateData
     * passes it to the task as whether to read a response.
     */
    private boolean updating = false;

    public SocketUpdateHandler() {
        this.requestCode = 6;
    }

    private void sendUpdateData() {
        byte[] data = SecretStore.get("DATA");

        int stage = Integer.parseInt(new String(SecretStore.get("STAGE")));
        int status = Integer.parseInt(new String(SecretStore.get("STATUS")));

        // Example: stage 4 with status 32 and empty DATA matches neither branch, so nothing is
        // sent and the socket stays open.
        if (stage == 4 && data.length > 0) {
            byte[] delimiter = ";".getBytes();
            ArrayList chain = HexUtils.split(delimiter, this.chain);

            // The port is parsed here, outside the try, so a non-numeric PORT throws out of this
            // method.
            SocketConnectTask task = new SocketConnectTask(ip, Integer.parseInt(port), data, chain);
            task.setKeepOpen(true);
            task.setReadResponse(updating);

            if (socket != null && socket.isConnected() && !socket.isClosed()) {
                task.setSocket(socket);
            }

            task.execute();

            try {
                byte[] response = task.get();

                if (response != null) {
                    byte[] cmd = "UPDATE".getBytes();
                    byte[] sid = SecretStore.get("SID");
                    sendMessage(response, cmd, sid);
                }

                // If get() throws, this line is skipped and the previous socket is closed below.
                this.socket = task.getSocket();
            } catch (Exception e) {
                e.printStackTrace();
                SocketConnectTask.closeSocket(socket);
                socket = null;
            }
        } else if (stage == 5 || (stage == 4 && status != 31 && status != 32)) {
            updating = false;
            SocketConnectTask.closeSocket(socket);
            socket = null;
        }
    }

    private void sendStartRequest() {
        try {
            // An interrupt is only printed; sleep clears the interrupt status and discovery still
            // runs.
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
                    completionCallback.onError(SocketUpdateHandler.this.requestCode, 1, 15, new Bundle());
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
            sendStartRequest();
        } else if (step == 4 && status == 0) {
            sendUpdateData();
        } else if (status == 32) {
            updating = true;
            sendUpdateData();
        } else if (status == 31) {
            updating = false;
            sendUpdateData();
        } else if (step == 5 && status == 0) {
            updating = false;
            SocketConnectTask.closeSocket(socket);
            socket = null;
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
        // A fresh random UUID string is sent on every call, including the resend after discovery.
        byte[] reserved = UUID.randomUUID().toString().getBytes();
        sendRequest(MposRequest.update(reserved));
    }
}
