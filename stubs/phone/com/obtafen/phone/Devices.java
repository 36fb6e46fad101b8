/*
 * Stand-in: the devices and servers that the phone stand-in attaches to the app (the stand-ins in
 * stubs/ that later parts add), and the shell commands that drive them.
 */
package com.obtafen.phone;

import android.app.Application;

import java.util.List;

class Devices {

    /** Attaches every device and server stand-in before the app starts. */
    static void attach(Application app) {
        Taximeter.attach(app);
        try {
            PaymentTerminal.attach(app);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a command meant for a device stand-in; false when none takes it. */
    static boolean command(List<String> words) {
        if (Taximeter.command(words)) return true;
        if (PaymentTerminal.command(words)) return true;
        return false;
    }
}
