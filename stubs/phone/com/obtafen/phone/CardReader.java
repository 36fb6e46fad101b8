/*
 * Stand-in for the magnetic stripe reader of the Bluetooth printer (test scope), on Robolectric's
 * Bluetooth shadows: a bonded device named as the settings' default printer (PORTI-SC30), whose
 * RFCOMM socket carries each swipe in the reader's frame (a 6-byte begin tag, tracks 1 to 3 each
 * ended by 0x1C, the end tag 0x03), on the app's newest link to it (BluetoothLink). Commands: `reader swipe TRACK1 TRACK2 [TRACK3]` ("-" for an empty track) and, in the place of the
 * main screen, `reader start KEYHEX IVHEX`, which starts ReaderService with that AES key and IV and
 * prints its broadcasts with the tracks decrypted.
 */
package com.obtafen.phone;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obtafen.epda2.ReaderService;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class CardReader {

    public static final String NAME = "PORTI-SC30";
    static volatile BluetoothSocket socket;
    static BroadcastReceiver receiver;
    static Application app;

    public static void attach(Application app) {
        CardReader.app = app;
        BluetoothLink.pair(app, "00:12:6F:00:00:01", NAME, link -> socket = link);
    }

    /** Sends one swipe over the connection the app holds. */
    public static void swipe(String track1, String track2, String track3) throws IOException {
        BluetoothSocket socket = CardReader.socket;
        if (socket == null || !socket.isConnected()) throw new IOException("no connection to the card reader");
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{0x1B, 'T', 'R', 'A', 'C', 0x02});
        for (String track : new String[]{track1, track2, track3}) {
            frame.write(track.getBytes(StandardCharsets.US_ASCII));
            frame.write(0x1C);
        }
        frame.write(0x03);
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(frame.toByteArray());
        feeder.flush();
    }

    static boolean command(java.util.List<String> words) {
        if (words.size() < 2 || !words.get(0).equals("reader")) return false;
        if (words.get(1).equals("swipe")) {
            String[] tracks = {"", "", ""};
            for (int i = 2; i < words.size() && i < 5; i++) tracks[i - 2] = words.get(i).equals("-") ? "" : words.get(i);
            try {
                swipe(tracks[0], tracks[1], tracks[2]);
            } catch (IOException e) {
                System.out.println("(reader) " + e.getMessage());
            }
        } else if (words.get(1).equals("start")) {
            byte[] key = hex(words.get(2)), iv = hex(words.get(3));
            if (receiver != null) app.unregisterReceiver(receiver);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra("EventName")) {
                        System.out.println("(reader) event " + intent.getIntExtra("EventName", 0) + " argument " + intent.getIntExtra("EventArgument", 0));
                    }
                    if (intent.hasExtra("ServiceFinished")) {
                        String[] tracks = ReaderService.getTracks(intent, new SecretKeySpec(key, "AES"), iv);
                        System.out.println("(reader) finished: Success=" + intent.getBooleanExtra("Success", false)
                                + " encrypted=" + intent.hasExtra("Track2E") + " Track2=" + tracks[1] + " Track3=" + tracks[2]);
                    }
                }
            };
            app.registerReceiver(receiver, new IntentFilter("com.obtafen.epda2.readerService"), Context.RECEIVER_NOT_EXPORTED);
            app.startService(new Intent().setClassName(app, "com.obtafen.epda2.ReaderService")
                    .putExtra("Action", 1).putExtra("Key", key).putExtra("IV", iv));
        } else {
            return false;
        }
        return true;
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
