/*
 * Stand-in: the Bluetooth receipt printers that the app looks for by name (test scope), paired on
 * Robolectric's Bluetooth adapter: "WOOSIM" (BluetoothPrinter, DefaultPrinter), which answers the
 * paper-status request ESC v, and "SPP-R210" (SppR210Printer), which answers DLE EOT 1 with 0x12
 * (online). Each keeps the bytes it was sent and writes them to target/printer-NAME.bin.
 */
package com.obtafen.phone;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;


import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class BluetoothPrinters {

    static final Map<String, BluetoothPrinters> paired = new LinkedHashMap<>();

    final String name;
    final BluetoothDevice device;
    final byte[] request;
    final byte reply;
    final ByteArrayOutputStream received = new ByteArrayOutputStream();

    BluetoothPrinters(Application app, String name, String address, byte[] request, byte reply) {
        this.name = name;
        this.request = request;
        this.reply = reply;
        this.device = BluetoothLink.pair(app, address, name, this::serve);
        paired.put(name, this);
    }

    /** Pairs both printers with the phone, with Bluetooth on. */
    public static void attach(Application app) {
        paired.clear();
        new BluetoothPrinters(app, "WOOSIM", "00:15:0E:00:00:01", new byte[]{0x1B, 'v'}, (byte) 0x00);
        new BluetoothPrinters(app, "SPP-R210", "00:19:01:00:00:02", new byte[]{0x10, 0x04, 0x01}, (byte) 0x12);
    }

    public static void unpair(String name) {
        BluetoothPrinters printer = paired.remove(name);
        if (printer != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
            devices.remove(printer.device);
            shadowOf(adapter).setBondedDevices(devices);
        }
    }

    public static BluetoothPrinters get(String name) {
        return paired.get(name);
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** A connection: the printer reads what the app writes, and answers its status request. */
    void serve(BluetoothSocket socket) {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        byte[] buffer = new byte[4096];
        int matched = 0;
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                keep(buffer, n);
                for (int i = 0; i < n; i++) {
                    matched = buffer[i] == request[matched] ? matched + 1 : (buffer[i] == request[0] ? 1 : 0);
                    if (matched == request.length) {
                        out.write(reply);
                        out.flush();
                        matched = 0;
                    }
                }
            }
        } catch (IOException ended) {
            // the app closed the connection
        }
    }

    synchronized void keep(byte[] bytes, int n) throws IOException {
        received.write(bytes, 0, n);
        try (FileOutputStream file = new FileOutputStream("target/printer-" + name + ".bin")) {
            received.writeTo(file);
        }
    }

    /** The bytes as text: printable characters as they are, others as hex, long runs of them counted. */
    static String show(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        StringBuilder codes = new StringBuilder();
        int count = 0;
        for (int i = 0; i <= bytes.length; i++) {
            int b = i < bytes.length ? bytes[i] & 0xFF : -1;
            if (b == '\n' || (b >= 0x20 && b < 0x7F) || b < 0) {
                if (count > 0) text.append(count > 12 ? "<" + count + " bytes>" : "<" + codes.toString().trim() + ">");
                codes.setLength(0);
                count = 0;
                if (b >= 0) text.append((char) b);
            } else {
                codes.append(String.format(" %02X", b));
                count++;
            }
        }
        return text.toString();
    }

    /** printer show: what each printer was sent; printer unpair NAME. */
    static boolean command(java.util.List<String> words) {
        if (!words.get(0).equals("printer") || words.size() < 2) return false;
        if (words.get(1).equals("unpair")) {
            unpair(words.get(2));
        } else if (words.get(1).equals("show")) {
            for (BluetoothPrinters printer : paired.values()) {
                byte[] bytes = printer.received();
                System.out.println("printer " + printer.name + ": " + bytes.length + " bytes (target/printer-" + printer.name + ".bin)");
                if (bytes.length > 0) System.out.println(show(bytes));
            }
            SmartTerminalPrinter.show();
        } else {
            return false;
        }
        return true;
    }
}
