/*
 * Replacement (stubs/lib) for the USB serial driver library's CDC ACM driver, which no registry
 * serves: a device with one serial port.
 */
package com.fenlalio.slavesdk.e1;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbDeviceDriver implements UsbDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    public UsbDeviceDriver(UsbDevice device) {
        this.device = device;
        port = new UsbSerialPort(device);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }
}
