package com.obtafen.epda2;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.obtafen.epda2.settings.SettingsContract;
import com.obtafen.phone.BluetoothPrinters;
import com.obtafen.phone.SmartTerminalPrinter;
import com.obtafen.printing.BluetoothPrinter;
import com.obtafen.printing.ReceiptXml;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintingService2Test {
    static final String RECEIPT = "<ePay><Print><Line Align=\"C\">Fahrpreis 12,50 EUR</Line>"
            + "<Line Restriction=\"CopyOnly\">Belegkopie</Line><Line Restriction=\"OriginalOnly\">Original</Line>"
            + "<Line Appearance=\"QRM\">R-4711</Line></Print></ePay>";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void attach() {
        SmartTerminalPrinter.attach(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.obtafen.epda2.printer2"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** Prints on the printer named in settings; returns the done event's argument, or -1 when none came. */
    int print(String printerName, boolean copy) {
        return print(printerName, 0, copy);
    }

    /** btApi: the Bluetooth API of the settings, 0 a socket on an RFCOMM channel, 2 the standard socket. */
    int print(String printerName, int btApi, boolean copy) {
        BluetoothPrinters.attach(app);
        ContentValues values = new ContentValues();
        values.put("PrinterName", printerName);
        values.put("BtApi", btApi);
        app.getContentResolver().update(SettingsContract.CONTENT_URI, values, null, null);
        broadcasts.clear();
        ServiceController<PrintingService2> service = Robolectric.buildService(PrintingService2.class,
                PrintingService2.createPrintIntent(app, RECEIPT, copy)).create().startCommand(0, 1);
        waitFor(() -> done() >= 0 || shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        return done();
    }

    int done() {
        for (Intent intent : broadcasts)
            if (intent.getIntExtra("EventName", 0) == 3) return intent.getIntExtra("EventArgument", -1);
        return -1;
    }

    boolean finishedWith(boolean success) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        return last.getBooleanExtra("ServiceFinished", false) && last.getBooleanExtra("Success", !success) == success;
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String received(String printer) {
        waitFor(() -> new String(BluetoothPrinters.get(printer).received(), StandardCharsets.ISO_8859_1).endsWith("\n\n"));
        return new String(BluetoothPrinters.get(printer).received(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void printsTheReceiptOnThePrinterChosenInSettings() {
        for (String name : new String[]{"PORTI-SC30", "MINI-Thermal-Printer-58mm"}) {
            assertEquals(name, 0, print(name, name.startsWith("MINI") ? 2 : 0, false));
            String woosim = received("WOOSIM");
            assertTrue(woosim.startsWith("\u001Bv\u0004"));
            assertTrue(woosim.contains("\u001Ba\u0001Fahrpreis 12,50 EUR\n"));
            assertTrue(woosim.contains("Original\n"));
            assertFalse(woosim.contains("Belegkopie"));
            assertTrue("QR code as bit image", woosim.contains("\u001B*!"));
            assertTrue(finishedWith(true));
        }

        assertEquals(0, print("SPP-R210", false));
        String spp = received("SPP-R210");
        assertTrue(spp.startsWith("\u0010\u0004\u0001"));
        assertTrue(spp.contains("Fahrpreis 12,50 EUR\n") && spp.contains("Original\n") && !spp.contains("Belegkopie"));
        assertTrue("QR code symbol", spp.contains("\u001D(k\u0009\u00001P0R-4711"));

        assertEquals(0, print("myPOS", false));
        String terminal = SmartTerminalPrinter.received();
        assertTrue("the terminal prints every line", terminal.contains("Fahrpreis 12,50 EUR\\n") && terminal.contains("Original\\n")
                && terminal.contains("Belegkopie\\n"));
        assertTrue(terminal.contains("\"type\":\"IMAGE\""));
        assertTrue(finishedWith(true));
    }

    @Test
    public void aCopyPrintsTheCopyLinesInsteadOfTheOriginalOnes() {
        assertEquals(0, print("SPP-R210", true));
        String spp = received("SPP-R210");
        assertTrue(spp.contains("Belegkopie\n"));
        assertFalse(spp.contains("Original"));
    }

    @Test
    public void printsOnThePairedPrinterOfTheNameInTheDeviceOptions() {
        BluetoothPrinters.attach(app);
        BluetoothPrinter printer = new BluetoothPrinter();
        printer.options.printerName = "SPP-R210";
        ReceiptXml xml = new ReceiptXml();
        xml.parseXml(RECEIPT);
        printer.setReceipt(xml.receipt);
        assertTrue(printer.startPrint());
        waitFor(() -> BluetoothPrinters.get("SPP-R210").received().length > 0);
        assertTrue(new String(BluetoothPrinters.get("SPP-R210").received(), StandardCharsets.ISO_8859_1).startsWith("\u001Bv"));
        assertEquals(0, BluetoothPrinters.get("WOOSIM").received().length);
    }

    @Test
    public void reportsTheFailureWhenNoPrinterCanPrint() {
        BluetoothPrinters.attach(app);
        BluetoothPrinters.unpair("WOOSIM");
        broadcasts.clear();
        ServiceController<PrintingService2> service = Robolectric.buildService(PrintingService2.class,
                PrintingService2.createPrintIntent(app, RECEIPT, false)).create().startCommand(0, 1);
        waitFor(() -> done() >= 0);
        assertEquals(1, done());
        service.destroy();
        assertTrue(finishedWith(false));

        assertEquals("nothing prints on the terminal with no printer", -1, print("CILICO-CM550", false));
        assertTrue(finishedWith(false));
    }
}
