/*
 * Sends each packet of two lists to the connected device over Bluetooth or USB, one at a time,
 * wrapped with the current session id after a 200 ms pause. sendNext walks firstPackets and then
 * secondPackets with one shared index, and onResponse stores each returned certificate before
 * sending the next. Once both lists are used, finish saves fingerprints for both lists and calls
 * the optional callback.
 */
package com.fenlalio.slavesdk;

import java.util.ArrayList;

class Response {
    private ArrayList<byte[]> firstPackets = new ArrayList<>();
    private ArrayList<byte[]> secondPackets = new ArrayList<>();
    private byte[] sessionId;
    /**
     * Position of the next packet in the current list; after a send it is one past the packet
     * awaiting an answer.
     */
    private int index = 0;
    private boolean firstPhase = true;
    private Callback callback;

    public interface Callback {
        void onDone();
    }

    public Response(ArrayList<byte[]> firstPackets, ArrayList<byte[]> secondPackets, byte[] sessionId) {
        this.sessionId = sessionId;
        this.firstPackets = firstPackets;
        this.secondPackets = secondPackets;
    }

    private void pause() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void finish() {
        CertificateStore.saveFingerprints(true, firstPackets);
        CertificateStore.saveFingerprints(false, secondPackets);
        if (callback != null) {
            callback.onDone();
        }
    }

    private void sendFrame(MposRequest packet) {
        try {
            byte[] data = packet.toBytes();
            // Frame is prefixed with its total length as two big-endian bytes
            byte[] hContent = new byte[data.length + 2];
            // A 10-byte request gives a 12-byte frame whose header is 0x00 0x0C.
            hContent[0] = (byte) (hContent.length >> 8);
            hContent[1] = (byte) (hContent.length);
            System.arraycopy(data, 0, hContent, 2, data.length);
            Logger.logBytes(hContent, hContent.length);
            if (PaymentSdk.getConnectionType().equals(InterfaceType.BLUETOOTH)) {
                PrinterSettings.getInstance().outputStream.write(hContent);
            } else {
                UsbDeviceFilter.getInstance().write(hContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void send(byte[] cet) {
        pause();
        MposRequest hRequest = MposRequest.getCertificate(sessionId, cet);
        sendFrame(hRequest);
    }

    public void sendNext() {
        if (firstPhase) {
            // A finished or empty first list switches phase, resets the index and recurses once,
            // so an empty first list starts directly with secondPackets[0].
            if (firstPackets.size() <= index) {
                firstPhase = false;
                index = 0;
                sendNext();
                return;
            }
            send(firstPackets.get(index));
        }
        else {
            if (secondPackets.size() <= index) {
                finish();
                return;
            }
            send(secondPackets.get(index));
        }
        index++;
    }

    public void onResponse(MposResponse response) {
        sessionId = response.getParam("SID");
        int stage = Integer.parseInt(new String(response.getParam("STAGE")));
        int status = Integer.parseInt(new String(response.getParam("STATUS")));

        // Only stage 5 with status 0 advances; any other answer stores nothing and sends nothing
        // further, although SID was already taken from it.
        if (stage == 0x05 && status == 0) {
            byte cert[] = response.getParam("CERT");
            // After sending firstPackets[2] the index is 3, so the certificate is stored at
            // position 2.
            CertificateStore.saveCertificate(firstPhase, cert, index - 1);
            sendNext();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

}
