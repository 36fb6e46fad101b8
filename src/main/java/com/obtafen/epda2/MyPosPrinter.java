/*
 * Turns a parsed receipt into a list of printer commands, serialises the list to JSON with Gson
 * and puts it into a print-action intent, which is passed on together with the context. It then
 * listens for the printing-done broadcast to report the result. open() needs setContext to have
 * been called and the inherited receipt to be set already. It registers the result receiver once,
 * and stopPrint() unregisters it. The inner receiver maps the broadcast's started flag and status
 * number to notifyStatus or notifyState calls on the base printer.
 */
package com.obtafen.epda2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.fenlalio.smartsdk.print.PrinterCommand;
import com.google.gson.Gson;
import com.obtafen.printing.BasePrinter;
import com.obtafen.printing.Receipt;

import java.util.ArrayList;
import java.util.List;

public class MyPosPrinter extends BasePrinter {
    private Context context = null;
    private BroadcastReceiver resultReceiver = null;

    public MyPosPrinter() {
    }

    /**
     * Appends exactly one command per receipt item: an image for QR items when a bitmap could be
     * made, otherwise a text line. The size argument is the larger scale times 24, so widthScale 2
     * and heightScale 1 give 48.
     */
    public static void addReceiptCommands(List<PrinterCommand> commands, Receipt.ReceiptItem r) {
        int w = r.widthScale;
        int h = r.heightScale;
        PrinterCommand cmd;

        switch ( r.fontType ){
            case QR_M:
                Bitmap qr = createQrBitmap(r.text);
                if( qr!=null ){
                    commands.add( new PrinterCommand(PrinterCommand.CommandType.IMAGE, qr) );
                } else {
                    // fall back to plain text when the QR code could not be rendered
                    cmd = new PrinterCommand(PrinterCommand.CommandType.TEXT, r.text+"\n", Math.max(w*24, h*24));
                    commands.add(cmd);
                }
                break;
            default:
                cmd = new PrinterCommand(PrinterCommand.CommandType.TEXT, r.text+"\n", Math.max(w*24, h*24));
                commands.add(cmd);
                break;
        }
    }

    static public Bitmap createQrBitmap(String text) {
        i.a.a.a.c qr = i.a.a.a.c.c(text);
        // Texts under 200 characters get a size of 255 and longer ones 600, passed as both width
        // and height so the result is square.
        int size = text.length()<200 ? 255 : 600;
        qr.d(size, size);

        return qr.b();
    }

    @Override
    public boolean open() {
        if( context == null )
            return false;

        Intent intent = new Intent("com.fenlalio.action.PRINT");
        List<PrinterCommand> commands = new ArrayList<>();

        for( Receipt.ReceiptItem r : receipt.items ){
            addReceiptCommands(commands, r);
        }

        String query = new Gson().toJson(commands);

        // The receiver is created and registered only on the first open, so repeated prints reuse
        // it until stopPrint clears the field.
        if( resultReceiver==null ){
            resultReceiver = new PrinterResultBroadcastReceiver();
            IntentFilter filter = new IntentFilter("com.fenlalio.broadcast.PRINTING_DONE");
            context.registerReceiver(resultReceiver, filter);
        }

        intent.putExtra("commands", query);
        notifyState(1, "");

        com.fenlalio.smartsdk.a.b(context, intent);

        return true;
    }

    @Override
    public void stopPrint() {
        if( context!=null && resultReceiver!=null ){
            context.unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public class PrinterResultBroadcastReceiver extends BroadcastReceiver {
        @SuppressLint("DefaultLocale")
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean started = intent.getBooleanExtra("printing_started", false);
            int status = intent.getIntExtra("printer_status", -1);

            // Only started printing with status 0 reports 3 and 0, the pair
            // PrintingService2.update counts as success. Status 240 reports state 2 instead. Every
            // other case, including a missing status (-1) or printing not started, reports 3 and
            // 1.
            if (started) {
                if( status == 0 ){
                    notifyStatus( 3, 0);
                } else if( status == 2 ) {
                    notifyStatus( 3, 1);
                } else if( status == 240 ) {
                    notifyState( 2, "");
                } else {
                    notifyStatus( 3, 1);
                }
            } else {
                notifyStatus( 3, 1);
            }
        }

    }
}
