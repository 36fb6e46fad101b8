package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.util.UUID;

/**
 * The request engine. A task frames its request ([2-byte big-endian length counting itself] then
 * NAME=VALUE lines), sends it over the terminal link and registers itself for the answers. Each
 * answer is put into SecretStore and handed to the task's handleResponse. At STAGE 4 the terminal's
 * DATA is relayed over TLS to the host it named at STAGE 1 and the host's reply goes back to the
 * terminal. The final answer of an operation reaches the completion callback.
 */
abstract class BaseTask {

    /** Where an operation's outcome goes (PaymentSdk). */
    interface CompletionCallback {
        void onResult(TransactionData result);

        void onStatus(ResultListener status);

        void onError(int operationType, int stage, int status, Bundle details);
    }

    /** The operation type that TerminalResultMapper reads: 0 status, 1 purchase, 2 refund, 4 activation ... */
    int requestCode;
    /** The host and its certificate fingerprints, from the terminal's STAGE 1 answer. */
    String ip;
    String port;
    byte[] chain;
    ProgressListener progressListener;
    CompletionCallback completionCallback;

    public abstract void handleResponse();

    public void setCallback(CompletionCallback callback) {
        this.completionCallback = callback;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /** Subclasses send their request after this; an operation holds the SDK until its end. */
    public void buildRequest() {
        if (requestCode != 0) {
            AppFlags.transactionActive = true;
        }
    }

    /** The result an operation hands the app; none but a transaction's. */
    TransactionData buildResult() {
        return null;
    }

    /** A transaction waits here for the app's e-receipt address before it is completed. */
    void awaitCredential() {
    }

    void sendRequest(MposRequest request) {
        try {
            byte[] data = request.toBytes();
            byte[] frame = new byte[data.length + 2];
            frame[0] = (byte) (frame.length >> 8);
            frame[1] = (byte) frame.length;
            System.arraycopy(data, 0, frame, 2, data.length);
            Logger.logBytes(frame, frame.length);
            if (PaymentSdk.getConnectionType().equals(InterfaceType.BLUETOOTH)) {
                PrinterSettings.getInstance().getHandler().setCallback(this);
                PrinterSettings.getInstance().outputStream.write(frame);
            } else {
                UsbDeviceFilter.getInstance().getHandler().setCallback(this);
                UsbDeviceFilter.getInstance().write(frame);
            }
        } catch (Exception e) {
            Logger.log("Error", " No terminal link: " + e);
            handleUnexpected(1, 15);
        }
    }

    /** Called by RequestHandler with each answer the terminal sends to this task. */
    void process(MposResponse response) {
        SecretStore.current = response;
        int stage = Integer.parseInt(new String(response.getParam("STAGE")));
        int status = Integer.parseInt(new String(response.getParam("STATUS")));
        if (stage == 5 && (status == 0 || status == 22) && requestCode != 0) {
            AppFlags.transactionActive = false;
            TransactionData result = buildResult();
            if (completionCallback != null) {
                if (result != null) {
                    completionCallback.onResult(result);
                }
                completionCallback.onError(requestCode, stage, status, new Bundle());
            }
            awaitCredential();
        }
        handleResponse();
    }

    /** A notice or an error of the terminal; any STATUS but 0 ends the operation. */
    void handleUnexpected(int stage, int status) {
        if (status != 0 && requestCode != 0) {
            AppFlags.transactionActive = false;
        }
        if (progressListener != null) {
            progressListener.onError(requestCode, stage, status);
        }
        if (completionCallback != null) {
            completionCallback.onError(requestCode, stage, status, new Bundle());
        }
    }

    /** Relays the terminal's DATA to the host and the host's reply back to the terminal under method. */
    void startFlow(String method) {
        SocketConnectTask task = new SocketConnectTask(ip, Integer.parseInt(port), SecretStore.get("DATA"), HexUtils.split(";".getBytes(), chain));
        task.execute();
        try {
            byte[] reply = task.get();
            if (reply != null) {
                sendMessage(reply, method.getBytes(), SecretStore.get("SID"));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        handleUnexpected(4, 15);
    }

    void sendMessage(byte[] data, byte[] method, byte[] sid) {
        MposRequest request = new MposRequest();
        request.addParam("PROTOCOL", "IPP".getBytes());
        request.addParam("VERSION", ProtocolConstants.approvedCode.getBytes());
        request.addParam("LANG", PaymentSdk.getLanguage().getCountryCode().getBytes());
        request.addParam("METHOD", method);
        request.addParam("SID", sid.length > 0 ? sid : UUID.randomUUID().toString().getBytes());
        request.addParam("DATA", data);
        sendRequest(request);
    }
}
