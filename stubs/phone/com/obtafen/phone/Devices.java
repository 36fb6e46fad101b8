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
        BluetoothPrinters.attach(app);
        SmartTerminalPrinter.attach(app);
        SmartTerminalPayment.attach(app);
        Ip30ServiceCp.attach();
        try {
            PaymentServer.start();
            DispatchServer.start();
            DestinationsServer.start();
        } catch (Exception e) {
            System.out.println("(phone) stand-in servers not started: " + e);
        }
        CardReader.attach(app);
        Gps.attach(app);
        try {
            PaymentTerminal.attach(app);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Speech.attach(app);
        Scanner.attach(app);
    }

    /** Runs a command meant for a device stand-in; false when none takes it. */
    static boolean command(List<String> words) {
        if (Taximeter.command(words)) return true;
        if (BluetoothPrinters.command(words)) return true;
        if (CardReader.command(words)) return true;
        if (DispatchServer.command(words)) return true;
        if (DestinationsServer.command(words)) return true;
        if (Gps.command(words)) return true;
        if (PaymentTerminal.command(words)) return true;
        if (Speech.command(words)) return true;
        if (SmartTerminalPayment.command(words)) return true;
        if (Scanner.command(words)) return true;
        if (PaymentServer.command(words)) return true;
        if (Permissions.command(words)) return true;
        return false;
    }
}
