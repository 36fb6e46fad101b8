/*
 * Replacement (stubs/lib) for the USB serial driver library's driver type, which no registry
 * serves: a USB device and the serial ports it offers.
 */
package com.fenlalio.slavesdk.e1;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
