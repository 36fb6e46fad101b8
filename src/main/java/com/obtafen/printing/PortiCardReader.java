/*
 * open() only starts a thread that runs read(). That thread connects to the first bonded device
 * whose name equals options.deviceName, publishes the socket under the object's lock, then splits
 * the incoming bytes into frames and reports each one. close() sets closing and closes the socket,
 * which ends the blocked read; closing keeps that deliberate end from being reported as event 7.
 */
package com.obtafen.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obtafen.util.BluetoothConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The magnetic stripe reader of the Bluetooth printer named in options.deviceName. open() connects
 * on a thread of its own and reads the reader's frames until close(). Events: 1 connected, 2 a swipe
 * that gave no tracks, 4 a card (message track 2, detail track 3), 7 no connection or connection lost.
 */
public class PortiCardReader extends PrinterBase {

	private final FieldParsingPrinter protocol = new FieldParsingPrinter();
	private BluetoothSocket socket = null;
	private Thread thread = null;
	private volatile boolean closing = false;

	@Override
	public synchronized boolean open() {
		// A second open() while a reader thread exists does nothing. True only means the thread
		// was started; the connection result arrives later as event 1 or 7.
		if (thread != null) return true;
		closing = false;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				read();
			}
		});
		thread.start();
		return true;
	}

	@Override
	public boolean isConnected() {
		BluetoothSocket s = socket;
		return s != null && s.isConnected();
	}

	@Override
	public synchronized void close() {
		closing = true;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		socket = null;
		thread = null;
	}

	void read() {
		BluetoothSocket s = null;
		try {
			for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
				if (options.deviceName.equals(device.getName())) {
					BluetoothConnector.ConnectOptions connectOptions = new BluetoothConnector.ConnectOptions();
					connectOptions.mode = options.connectionType;
					s = BluetoothConnector.connect(connectOptions, device.getAddress());
					break;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// If close() ran during the connect, it could not see this socket, so the socket is closed
		// here and nothing is reported.
		synchronized (this) {
			if (s == null || closing) {
				if (!closing) report(7, options.deviceName);
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return;
			}
			socket = s;
		}
		report(1, options.deviceName);
		try {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				frame.write(b);
				// A frame ends at the last byte of END_TAG. Everything gathered since the previous
				// frame goes to parseFields, and a null result means a swipe without tracks.
				if (b == FieldParsingPrinter.END_TAG[FieldParsingPrinter.END_TAG.length - 1]) {
					String[] tracks = protocol.parseFields(frame.toByteArray());
					if (tracks == null) report(2, "");
					else reportStatus(4, tracks[1], tracks[2]);
					frame.reset();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when the stream ends or fails.
		if (!closing) report(7, options.deviceName);
	}
}
