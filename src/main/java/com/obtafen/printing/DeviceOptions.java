package com.obtafen.printing;

/**
 * The connection settings a reader or printer is opened with: device is the Bluetooth socket mode
 * (BluetoothConnector.ConnectOptions.mode), delimiter the settings' workaround flag, deviceName the
 * Bluetooth name of the device.
 */
public class DeviceOptions {
	public int device = 2;
	public boolean delimiter = false;
	public String deviceName = "";
}
