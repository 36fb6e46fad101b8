package com.fenlalio.slavesdk;

/**
 * The USB terminal link the SDK uses when its connection type is USB: the links themselves
 * (UsbConnector, PaymentDeviceConnection) register here.
 */
class UsbDeviceFilter {
    static PaymentDevice device;

    static void prepare() {
    }

    static PaymentDevice getInstance() {
        return device;
    }

    static PaymentDevice getDevice() {
        return device;
    }
}
