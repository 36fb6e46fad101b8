package com.obtafen.printing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Prints a QR code line on a printer without QR symbols of its own: the code is drawn as a bitmap
 * and sent as 24-dot bit-image stripes (Bitmap2Mini58).
 */
public class TextPrinterAlt {

	static Bitmap drawQrCode(String text, int size) throws IOException {
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		} catch (WriterException e) {
			throw new IOException(e);
		}
		int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
	}

	public static void printText(String text, OutputStream os) throws IOException {
		Bitmap2Mini58.Convert(drawQrCode(text, 240), os);
	}
}
