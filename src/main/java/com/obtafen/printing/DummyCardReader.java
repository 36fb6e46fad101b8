package com.obtafen.printing;

/**
 * The reader of a device without a Bluetooth card reader: it never connects and reads nothing.
 */
public class DummyCardReader extends PrinterBase {

	@Override
	public boolean open() {
		return false;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void close() {
	}
}
