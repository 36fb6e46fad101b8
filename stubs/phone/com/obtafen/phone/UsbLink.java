/*
 * Stand-in for the phone's USB host port (test scope): a Robolectric shadow of UsbDeviceConnection
 * that hands the transfers on a connection to the stand-in device plugged in under that device's
 * name (Robolectric's own shadow only records what is written and tells OUT from IN by nothing), so
 * that a device answers what the app sends, as its firmware would.
 */
package com.obtafen.phone;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class UsbLink extends ShadowUsbDeviceConnection {

    /** A stand-in USB device: it takes the host's transfers; each returns a byte count, or -1. */
    public interface Device {
        int control(int requestType, int request, int value, int index);

        int bulkOut(byte[] data, int offset, int length);

        int bulkIn(byte[] buffer, int offset, int length);
    }

    static final Map<String, Device> devices = new ConcurrentHashMap<>();

    @RealObject
    UsbDeviceConnection connection;

    /** Plugs a stand-in device into the phone's USB host port, with the app's permission to use it. */
    public static void plug(Application app, UsbDevice usbDevice, Device device) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
        devices.put(usbDevice.getDeviceName(), device);
    }

    Device device() {
        UsbDevice usbDevice = ReflectionHelpers.getField(connection, "mDevice");
        return devices.get(usbDevice.getDeviceName());
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return device().control(requestType, request, value, index);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return device().bulkOut(buffer, offset, length);
        }
        return device().bulkIn(buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
