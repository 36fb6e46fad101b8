/*
 * Stand-in for the phone's Bluetooth links (test scope): a Robolectric shadow of BluetoothDevice that
 * gives every new RFCOMM socket to the stand-in device paired under that address (Robolectric's own
 * shadow hands every caller one shared socket), so that several stand-in devices can run at once and
 * a device can be connected again after a link was closed.
 */
package com.obtafen.phone;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothDevice.class)
public class BluetoothLink extends ShadowBluetoothDevice {

    /** A stand-in device: it serves one link on the socket's streams (its shadow's) until the link ends. */
    public interface Peer {
        void serve(BluetoothSocket socket);
    }

    static final Map<String, Peer> peers = new ConcurrentHashMap<>();

    @RealObject
    BluetoothDevice device;

    /** Pairs a stand-in device with the phone, under the given address and name. */
    public static BluetoothDevice pair(Application app, String address, String name, Peer peer) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        peers.put(address, peer);
        return device;
    }

    BluetoothSocket link() {
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
        Peer peer = peers.get(device.getAddress());
        if (peer != null) {
            Thread thread = new Thread(() -> peer.serve(socket), "stand-in " + device.getAddress());
            thread.setDaemon(true);
            thread.start();
        }
        return socket;
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        return link();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return link();
    }

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) {
        return link();
    }
}
