/*
 * Replacement (the smart terminal's SDK is not served): one command of a print request, sent to the
 * terminal's print service as JSON (Gson). An image travels as a PNG, Base64-encoded.
 */
package com.fenlalio.smartsdk.print;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class PrinterCommand {

    public enum CommandType { TEXT, IMAGE }

    public CommandType type;
    public String text;
    public int fontSize;
    public String image;

    public PrinterCommand(CommandType type, String text, int fontSize) {
        this.type = type;
        this.text = text;
        this.fontSize = fontSize;
    }

    public PrinterCommand(CommandType type, Bitmap bitmap) {
        this.type = type;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        this.image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
