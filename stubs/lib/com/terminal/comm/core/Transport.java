/*
 * Replacement (stubs/lib) for the USB host comm library's transport interface, which no registry
 * serves: a link to a payment terminal over Android's USB host API (android.hardware.usb), with the
 * members that app.comm.usb.UsbHostComm implements.
 */
package com.terminal.comm.core;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.terminal.comm.core.error.CommException;

import java.util.ArrayList;

public interface Transport {

    /** A device on the USB host port; connected is true when the transport can speak to it. */
    interface PeerInfo {
        UsbDevice getDevice();

        boolean isConnected();
    }

    ArrayList<PeerInfo> getPeerDevices();

    /** The device to connect to; intf null lets connect pick the interface. */
    void setDevice(UsbDevice device, UsbInterface intf, int endpointType);

    void setNonBlocking(boolean nonBlocking);

    /** Milliseconds that a transfer may take. */
    void setTimeout(int timeout);

    void connect() throws CommException;

    void disconnect();

    void send(byte[] data) throws CommException;

    /** The bytes that have arrived, empty when none have. */
    byte[] recvNonBlocking() throws CommException;

    void cancelRecv();

    /** Drops what waits to be received. */
    void reset();

    AppInjector.ConnectionState getState();
}
