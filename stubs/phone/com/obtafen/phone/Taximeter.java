/*
 * Stand-in for the Bluetooth taximeter box (test scope), which the app's taximeter client talks to.
 * It is a paired device named "EaSS-Sue 01" on Robolectric's Bluetooth shadows; a thread of its own
 * answers the client's commands on the device's socket from the meter's state: ?V its version,
 * ?S its status (seat contact, the busy contact, alarm, ignition, number of trip records waiting; the
 * busy contact reads 0 while busy, as the settings' default reversed busy switch expects), ?T up to
 * three waiting trip records (22 bytes each, zero-filled to 66), ?F 4000 bytes of history (the trips
 * given so far). The meter's keys are shell commands of the start:
 *   taximeter busy | taximeter free | taximeter trip FARE_CENTS METERS   (a trip ends: the meter is free)
 */
package com.obtafen.phone;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Taximeter {
    static final String NAME = "EaSS-Sue 01";
    static final String ADDRESS = "00:11:22:33:44:55";

    static boolean busy;
    static long busySince;
    static int counter;
    static int total;
    static final List<byte[]> waiting = new ArrayList<>();
    static final ByteArrayOutputStream history = new ByteArrayOutputStream();

    /** Pairs the meter and starts answering on its socket. */
    public static synchronized void attach(Application app) {
        busy = false;
        counter = 0;
        total = 0;
        waiting.clear();
        history.reset();
        BluetoothLink.pair(app, ADDRESS, NAME, Taximeter::serve);
    }

    static void serve(BluetoothSocket link) {
        ShadowBluetoothSocket socket = shadowOf(link);
        try {
            BufferedReader commands = new BufferedReader(new InputStreamReader(socket.getOutputStreamSink(), "US-ASCII"));
            OutputStream replies = socket.getInputStreamFeeder();
            String command;
            while ((command = commands.readLine()) != null) {
                replies.write(answer(command.trim()));
                replies.flush();
            }
        } catch (IOException e) {
            // The client's link has gone: the meter stops answering.
        }
    }

    static synchronized byte[] answer(String command) {
        switch (command) {
            case "?V":
                return "VERS 54.03.01".getBytes();
            case "?S":
                String flag = busy ? "1" : "0";
                return (flag + (busy ? "0" : "1") + "01" + Math.min(waiting.size(), 9)).getBytes();
            case "?T":
                byte[] blocks = new byte[66];
                for (int i = 0; i < 3 && !waiting.isEmpty(); i++) {
                    System.arraycopy(waiting.remove(0), 0, blocks, i * 22, 22);
                }
                return blocks;
            case "?F":
                byte[] dump = new byte[4000];
                byte[] trips = history.toByteArray();
                int length = Math.min(trips.length, dump.length / 22 * 22);
                System.arraycopy(trips, trips.length - length, dump, 0, length);
                return dump;
            default:
                return new byte[0];
        }
    }

    /** The meter's keys: false when the command is not the meter's. */
    public static synchronized boolean command(List<String> words) {
        if (!words.get(0).equals("taximeter") || words.size() < 2) return false;
        switch (words.get(1)) {
            case "busy":
                busy = true;
                busySince = System.currentTimeMillis();
                break;
            case "free":
                busy = false;
                break;
            case "trip":
                byte[] record = trip(Integer.parseInt(words.get(2)), Integer.parseInt(words.get(3)));
                waiting.add(record);
                history.write(record, 0, record.length);
                break;
            default:
                return false;
        }
        System.out.println("(taximeter) " + (busy ? "busy" : "free") + ", " + waiting.size() + " trip record(s) waiting");
        return true;
    }

    /** Ends a trip: its 22-byte record, and the meter is free again. */
    static byte[] trip(int fare, int meters) {
        long millis = busy ? System.currentTimeMillis() - busySince : 0;
        busy = false;
        total = (total + fare) % 1048575;
        Calendar now = Calendar.getInstance();
        byte[] record = new byte[22];
        record[0] = 0x04;
        record[1] = 0x0B;
        record[2] = (byte) counter++;
        put(record, 5, 3, meters / 100);
        record[8] = (byte) now.get(Calendar.HOUR_OF_DAY);
        record[9] = (byte) now.get(Calendar.MINUTE);
        put(record, 10, 3, (int) (millis / 100));
        put(record, 13, 3, total);
        put(record, 18, 2, fare);
        for (int i = 0; i < 21; i++) record[21] ^= record[i];
        return record;
    }

    static void put(byte[] record, int offset, int length, int value) {
        for (int i = length - 1; i >= 0; i--, value >>= 8) record[offset + i] = (byte) value;
    }
}
