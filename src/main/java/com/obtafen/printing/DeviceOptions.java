package com.obtafen.printing;

/**
 * How a printer or reader reaches its Bluetooth device. connectionType is the Bluetooth API of the
 * settings (BtApi): 2 a secure socket, 3 an insecure one, any other value a socket on a fixed RFCOMM
 * channel. delimiter is the settings' Bluetooth workaround (BtWorkaround1).
 */
public class DeviceOptions implements Cloneable {
	public String deviceName = "";
	public String printerName = "";
	public int connectionType = 2;
	public boolean delimiter = false;

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
}
