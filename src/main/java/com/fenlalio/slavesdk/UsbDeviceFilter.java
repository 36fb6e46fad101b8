package com.fenlalio.slavesdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * The USB terminal link the SDK uses when its connection type is USB: prepare picks the link for
 * the terminal plugged in, the serial one (UsbConnector) for a USB serial device, else the USB
 * host one (PaymentDeviceConnection).
 */
class UsbDeviceFilter {
    static PaymentDevice device;

    static void prepare() {
        UsbManager manager = (UsbManager) PaymentSdk.getContext().getSystemService(Context.USB_SERVICE);
        device = PaymentDeviceConnection.getInstance();
        for (UsbDevice usbDevice : manager.getDeviceList().values()) {
            if (isSupported(usbDevice)) {
                device = UsbConnector.getInstance();
            }
        }
    }

    static PaymentDevice getInstance() {
        return device;
    }

    static PaymentDevice getDevice() {
        return device;
    }

    /** A USB serial (CDC) device: one with a CDC data interface, which the serial driver opens. */
    static boolean isSupported(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }
}
