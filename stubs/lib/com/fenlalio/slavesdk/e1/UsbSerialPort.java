/*
 * Replacement (stubs/lib) for the USB serial driver library's port, which no registry serves: a
 * CDC ACM serial port over Android's USB host API. It claims the device's data interface (class
 * 0x0A) and its bulk endpoints, sets the line coding on the communication interface
 * (SET_LINE_CODING, 0x21/0x20) and moves the bytes by bulk transfers.
 */
package com.fenlalio.slavesdk.e1;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private int controlIndex;
    private UsbEndpoint in, out;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlIndex = usbInterface.getId();
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                dataInterface = usbInterface;
            }
        }
        if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
            throw new IOException("no serial data interface");
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
        }
        if (in == null || out == null) {
            throw new IOException("no bulk endpoints");
        }
        this.connection = connection;
    }

    /** Parity 0 is none; one or two stop bits. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(0x21, 0x20, 0, controlIndex, lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("line coding refused");
        }
    }

    public void write(byte[] data, int timeout) throws IOException {
        for (int offset = 0; offset < data.length; ) {
            int count = connection.bulkTransfer(out, data, offset, data.length - offset, timeout);
            if (count < 0) {
                throw new IOException("write failed");
            }
            offset += count;
        }
    }

    /** The bytes read into buffer, 0 when none came within timeout. */
    int read(byte[] buffer, int timeout) throws IOException {
        if (connection == null) {
            throw new IOException("port closed");
        }
        return Math.max(0, connection.bulkTransfer(in, buffer, buffer.length, timeout));
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("port not open");
        }
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }
}
