/*
 * Runs one receipt print as a started service. The start intent carries an action, the receipt XML
 * and a debug flag, and the XML is parsed and handed to the printer chosen at creation from the
 * saved printer name. Progress flows back through the observer callback and is rebroadcast to the
 * app's package. A status event with code 3 ends the service, and onDestroy then sends a final
 * broadcast saying whether a code 3 event carried argument 0. Action 2 stops printing and the
 * service at once.
 */
package com.obtafen.epda2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsStore;
import com.obtafen.printing.BasePrinter;
import com.obtafen.printing.BluetoothPrinter;
import com.obtafen.printing.DefaultPrinter;
import com.obtafen.printing.NullPrinter;
import com.obtafen.printing.ReceiptXml;
import com.obtafen.printing.SppR210Printer;

import java.util.Observable;
import java.util.Observer;

public class PrintingService2 extends Service implements Observer {
    private BasePrinter printer = null;
    private Boolean success = false;

    public PrintingService2(){
    }

    /**
     * The debug flag travels under the Copy key, which onStartCommand reads back and printReceipt
     * passes to setDebugMode.
     */
    static public Intent createPrintIntent(Context context, String xmlReceipt, boolean debugMode ){
        Intent intent = new Intent( context, PrintingService2.class);
        intent.putExtra("Action", 1);
        intent.putExtra("XmlReceipt", xmlReceipt);
        intent.putExtra("Copy", debugMode);
        return intent;
    }

    static public Intent createIntent(Context context){
        return new Intent(context, PrintingService2.class);
    }

    void broadcastPid(){
        Intent intent = new Intent();
        intent.setPackage("com.obtafen.epda2");
        intent.setAction("com.obtafen.epda2.printer2");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("Pid", android.os.Process.myPid());
        sendBroadcast(intent);
    }

    void initBluetooth(){
        BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns false without touching the options when the XML does not parse. Settings are
     * reloaded on every call, so connection type, delimiter and device name follow the current
     * saved values.
     */
    public boolean printReceipt( boolean filePrint, String xmlReceipt ){
        printer.setDebugMode(filePrint);
        ReceiptXml receiptXml = new ReceiptXml();
        if( !receiptXml.parseXml(xmlReceipt))
            return false;

        printer.setReceipt(receiptXml.receipt);

        Settings.Data settings = new SettingsStore(this).loadSettings();
        printer.options.connectionType = settings.btApi;
        printer.options.delimiter = settings.btWorkaround1;
        printer.options.deviceName = settings.printerName;
        return printer.open();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any receipt is parsed, so SAX lookups that read the org.xml.sax.driver
        // property get the XmlPull-based driver.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        initBluetooth();
        Settings.Data settings = new SettingsStore(this).loadSettings();

        // Unknown printer names fall through to DefaultPrinter, so printer is never null after
        // onCreate.
        if ( settings.printerName.equals("CILICO-CM550") ) {
            printer = new NullPrinter();
        } else if ( settings.printerName.equals("MINI-Thermal-Printer-58mm") ) {
            printer = new BluetoothPrinter();
        } else if ( settings.printerName.equals("SPP-R210") ) {
            printer = new SppR210Printer();
        } else if ( settings.printerName.equals("myPOS") ) {
            MyPosPrinter mpPrinter = new MyPosPrinter();
            mpPrinter.setContext( getApplicationContext() );
            printer = mpPrinter;
        } else {
            printer = new DefaultPrinter();
        }

        printer.addObserver(this);
    }

    @Override
    public void onDestroy() {
        // Success is reset at each start and set only by update, so a service stopped after a
        // failed parse or an empty receipt reports false.
        Intent intent = new Intent();
        intent.setPackage("com.obtafen.epda2");
        intent.setAction("com.obtafen.epda2.printer2");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("ServiceFinished", true);
        intent.putExtra("Success", success);
        sendBroadcast(intent);
        // stopPrint runs after the broadcast; for MyPosPrinter this unregisters its result
        // receiver.
        printer.stopPrint();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent nothing is printed; the method just returns the redelivery start mode.
        if(intent==null)
            return Service.START_REDELIVER_INTENT;

        success = false;
        broadcastPid();
        int r = super.onStartCommand(intent, flags, startId);

        int action = intent.getIntExtra("Action", 0);
        switch(action){
            case 1: {
                String xmlReceipt = intent.getStringExtra("XmlReceipt");
                boolean debugMode = intent.getBooleanExtra("Copy", false);
                // If the XML is missing, empty or fails to print, the service stops right away;
                // otherwise it stays alive until update sees code 3.
                if( xmlReceipt != null && xmlReceipt.length()>0 && printReceipt(debugMode, xmlReceipt) ){
                    break;
                }
                stopSelf();
                break;
            }
            case 2:
                printer.stopPrint();
                stopSelf();
                break;
        }

        return r;
    }

    @Override
    public boolean stopService(Intent name) {
        printer.stopPrint();
        return super.stopService(name);
    }

    @Override
    public void update(Observable o, Object arg) {
        final int STATUS = 3;

        // Events from any other observable are ignored.
        if( o != printer )
            return;

        BasePrinter.StatusEvent result = (BasePrinter.StatusEvent)arg;

        // Codes 1 to 6 are forwarded as EventName and EventArgument; any other code is neither
        // broadcast nor able to stop the service.
        if( result.code == 1
                || result.code == 2
                || result.code == STATUS
                || result.code == 5
                || result.code == 4
                || result.code == 6 ) {
            Intent intent = new Intent();
            intent.setPackage("com.obtafen.epda2");
            intent.setAction("com.obtafen.epda2.printer2");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("EventName", result.code);
            intent.putExtra("EventArgument", result.arg);
            if( result.code == STATUS && result.arg == 0 ){
                success = true;
            }
            sendBroadcast(intent);
        }

        if( result.code == STATUS ){
            stopSelf();
        }
    }
}
