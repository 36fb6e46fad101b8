package com.obtafen.printing;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Prints a QR code line on a printer without QR symbols of its own: the code is drawn as a bitmap
 * (the QR code library that MyPosPrinter uses too) and sent as 24-dot bit-image stripes (Bitmap2Mini58).
 */
public class TextPrinterAlt {

	public static void printText(String text, OutputStream os) throws IOException {
		Bitmap qr = i.a.a.a.c.c(text).d(240, 240).b();
		if (qr == null)
			throw new IOException("no QR code for " + text);
		Bitmap2Mini58.Convert(qr, os);
	}
}
