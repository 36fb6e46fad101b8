/*
 * Stand-in: the smart terminal's print service (test scope), which answers the print intent
 * com.fenlalio.action.PRINT. It keeps the JSON commands it was sent (target/printer-myPOS.bin) and
 * answers with the broadcast com.fenlalio.broadcast.PRINTING_DONE: printing started, status 0 (ok).
 */
package com.obtafen.phone;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SmartTerminalPrinter extends BroadcastReceiver {

    static StringBuilder received = new StringBuilder();

    public static void attach(Application app) {
        received = new StringBuilder();
        app.registerReceiver(new SmartTerminalPrinter(), new IntentFilter("com.fenlalio.action.PRINT"), Context.RECEIVER_EXPORTED);
    }

    /** The commands received so far, as JSON, one print request a line. */
    public static String received() {
        return received.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.append(intent.getStringExtra("commands")).append('\n');
        try (FileOutputStream file = new FileOutputStream("target/printer-myPOS.bin")) {
            file.write(received.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        context.sendBroadcast(new Intent("com.fenlalio.broadcast.PRINTING_DONE")
                .putExtra("printing_started", true).putExtra("printer_status", 0));
    }

    /** The text lines printed, and a mark for each image. */
    static void show() {
        if (received.length() == 0) return;
        System.out.println("printer myPOS (target/printer-myPOS.bin):");
        for (String request : received.toString().split("\n")) {
            for (JsonElement command : new Gson().fromJson(request, JsonElement.class).getAsJsonArray()) {
                if (command.getAsJsonObject().has("text")) System.out.print(command.getAsJsonObject().get("text").getAsString());
                else System.out.println("[Bild, " + command.getAsJsonObject().get("image").getAsString().length() + " Zeichen PNG]");
            }
        }
    }
}
