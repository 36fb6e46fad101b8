/*
 * Opens a Bluetooth socket to a paired printer found by its name. GetSocket() and
 * GetSocketWithPattern() look up the device address among the bonded devices, by exact name or by
 * a regular expression matched against the whole name, then create a socket the way
 * DeviceOptions.connectionType selects and call connect(). Type 2 uses the public secure RFCOMM
 * call, type 3 the insecure one through reflection, and any other value tries RFCOMM channels 1 to
 * 3 through reflection. Each path returns null instead of throwing when no device, socket or
 * connection results.
 */
package com.obtafen.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class BluetoothPrinterSocket {
	/**
	 * Creates an insecure RFCOMM socket to the device through reflection.
	 */
	static BluetoothSocket GetBTSocketWorkaround2(BluetoothDevice device){
		Class<?> pr = null;
		BluetoothSocket fallback_socket = null;	
		try {
			pr = Class.forName("android.bluetooth.BluetoothDevice");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		// fallback_socket stays null when the invoke fails, so every failure here ends in a null
		// return.
		try {
			Method m = pr.getDeclaredMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
			fallback_socket =(BluetoothSocket) m.invoke(device, UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return fallback_socket;
	}


	/**
	 * Gets a client socket for communicating with the printer, trying
	 * RFCOMM channels 1 to 3 through reflection. Does not call connect().
	 * @param device A paired Bluetooth device
	 * @return a BluetoothSocket for the given device, or null
	 */
	static BluetoothSocket GetBtSocket(BluetoothDevice device){
		BluetoothSocket socket = null;
	    
		// Each failed channel is logged and the next one tried; the loop stops at the first
		// channel that yields a socket, and null comes back if channels 1, 2 and 3 all fail.
		for(int counter=1; counter <= 3; counter++) {
		    try {
				// createRfcommSocket is not part of the public BluetoothDevice API, hence the
				// lookup by reflection.
				socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[] {int.class}).invoke(device, counter);
				if (socket != null) break;
				
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	    return socket;
	}

	public static String GetFirstMac(String name) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			
			// Returns the first bonded device whose name equals name exactly; which of several
			// same-named devices comes first depends on the set's iteration order.
			for (BluetoothDevice device : pairedDevices) {
				if (device.getName().compareTo(name) == 0) {
					return device.getAddress();
				}
	        }
		}
		return null;
	}

	public static String GetFirstMacWithPattern(String name) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

			Pattern pattern;
			// An invalid regular expression gives null rather than an exception.
			try{
				pattern = Pattern.compile(name);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			for (BluetoothDevice device : pairedDevices) {
				// matches() needs the whole name to fit, so "Printer.*" accepts "Printer01" but
				// not "MyPrinter01".
				if (pattern.matcher(device.getName()).matches()) {
					return device.getAddress();
				}
	        }
		}
		return null;
	}
	
    /**
     * Gets a Client Socket to a bluetooth device given its name.
     * Also calls connect(), essentially opening the connection to the device.
     * @param name The (friendly) name of the paired Bluetooth device
     * @return BluetoothSocket opened by the method, or 'null' if none could be found
     */
    public static BluetoothSocket GetSocket(DeviceOptions dOpt, String name){
    	BluetoothSocket socket = null;
    	String mac = GetFirstMac(name);
    	// Without a paired match, or without an adapter, no socket is made and null is returned.
    	if (mac != null) {
	    	BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
	    	// getRemoteDevice turns the address string back into a device object for socket
	    	// creation.
	    	BluetoothDevice device = bluetooth.getRemoteDevice(mac);
			try {
				if (dOpt.connectionType == 2){
					socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				}else if (dOpt.connectionType == 3){
					socket = GetBTSocketWorkaround2(device);
				}else{
					socket = GetBtSocket(device);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
				socket = null;
			} catch (SecurityException e) {
				e.printStackTrace();
				socket = null;
			}
			// Establish the connection to the Socket from the device.
			if (socket != null) {
	    		try {
	    			socket.connect();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					socket = null;
				}
			}
    	}
    	return socket;
    }
    
    public static BluetoothSocket GetSocketWithPattern(DeviceOptions dOpt, String pattern){
    	BluetoothSocket socket = null;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) return null;
		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		Pattern pattern1;
		try{
			pattern1 = Pattern.compile(pattern);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String mac = null;
		// Stops at the first matching device, like GetFirstMacWithPattern.
		for (BluetoothDevice device : pairedDevices) {
			if (pattern1.matcher(device.getName()).matches()) {
				mac = device.getAddress();
				break;
			}
        }
    	
		if (mac == null) return null;
		
    	BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    	BluetoothDevice device = bluetooth.getRemoteDevice(mac);
		try {
			if (dOpt.connectionType == 2){
				socket = device.createRfcommSocketToServiceRecord(UUID.fromString(""));
			}else if (dOpt.connectionType == 3){
				socket = GetBTSocketWorkaround2(device);
			}else{
				socket = GetBtSocket(device);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			socket = null;
		} catch (IOException e) {
			e.printStackTrace();
			socket = null;
		} catch (SecurityException e) {
			e.printStackTrace();
			socket = null;
		}
		// Establish the connection to the Socket from the device.
		if (socket != null) {
    		try {
    			socket.connect();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				socket = null;
			}
		}
    	return socket;
    }

}
