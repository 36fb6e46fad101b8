/*
 * Opens an RFCOMM Bluetooth socket to a device given by its address. connect picks one of three
 * ways to create the socket from ConnectOptions.mode, then calls the blocking connect on it; the
 * two private helpers reach RFCOMM factory methods through reflection. Failures are printed and
 * turned into a null return rather than thrown, so callers test the result for null.
 */
package com.obtafen.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnector {
	
    /**
     * Holds the connection choice: mode 3 selects the insecure service-record socket, 2 the
     * standard secure one, and any other value the reflective channel-number search.
     */
    public static class ConnectOptions implements Cloneable{
  	public int mode = 2;
  	public boolean enabled = false;
  	
        /**
         * Shallow copy of both primitive fields; because the class implements Cloneable,
         * super.clone succeeds and the null branch is not reached.
         */
        @Override
        public ConnectOptions clone() {
            try {
                return (ConnectOptions) super.clone();
            } catch(CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
	
	/**
	 * Looks up createRfcommSocket(int) by reflection and tries channels 1, 2 and 3 in order,
	 * keeping the first non-null socket. A failed attempt is printed and the next channel is
	 * tried, so null comes back only if all three attempts fail.
	 */
	private static BluetoothSocket createReflectiveSocket(BluetoothDevice device){
		Method m;
		BluetoothSocket socket = null;
		for(int i=1; i<=3; i++){
			try{
				m = device.getClass().getMethod("createRfcommSocket", new Class[] { Integer.TYPE });
				socket  = (BluetoothSocket)m.invoke(device, Integer.valueOf(i));
				if(socket != null){
					break;
				}
			}catch(SecurityException e){
				e.printStackTrace();
			}catch(NoSuchMethodException e){
				e.printStackTrace();
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(IllegalAccessException e){
				e.printStackTrace();
			}catch(InvocationTargetException e){
				e.printStackTrace();
			}
		}
		return socket;
	}
	
	/**
	 * Calls createInsecureRfcommSocketToServiceRecord by reflection with a fixed service UUID. It
	 * returns null when the method is absent or any reflective step fails, since mmSocket is set
	 * only after invoke returns.
	 */
	private static BluetoothSocket createInsecureSocket(BluetoothDevice device){
		BluetoothSocket mmSocket = null;
		Class<BluetoothDevice> clazz = null;
		try {
			clazz = (Class<BluetoothDevice>) Class.forName("android.bluetooth.BluetoothDevice");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
		Class<?>[] paramTypes = new Class<?>[] {UUID.class};
		Method m;
		try {
			m = clazz.getDeclaredMethod("createInsecureRfcommSocketToServiceRecord", paramTypes);
			Object[] params = new Object[] {UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")};
			mmSocket = (BluetoothSocket) m.invoke(device, params);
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
		return mmSocket;
	}
	
	/**
	 * Returns null for a null address, and also when no socket could be created or connected.
	 */
	public static BluetoothSocket connect(ConnectOptions options, String printerAddress){

		BluetoothSocket printerSocket = null;
		if(printerAddress != null){
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice printerDevice = bluetoothAdapter.getRemoteDevice(printerAddress); 

			try {
				switch(options.mode){
				case 3:
					printerSocket = createInsecureSocket(printerDevice);
					break;
				case 2:
					String uuid0 = "00001101-0000-1000-8000-00805F9B34FB";
					printerSocket = printerDevice.createRfcommSocketToServiceRecord(UUID.fromString(uuid0));
					break;
				default:
					printerSocket = createReflectiveSocket(printerDevice);
					break;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch(SecurityException e){
				e.printStackTrace();
			}
			
			// connect() blocks until the link is up or fails; on failure the socket is closed
			// before being dropped so the underlying channel is released.
			try {
				if(printerSocket != null){
					printerSocket.connect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					printerSocket.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
				printerSocket = null;
			}
		}
		return printerSocket;
	}
}
