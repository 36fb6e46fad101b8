package com.obtafen.printing;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Prints a QR code with the ESC/POS printer's own QR symbols (GS ( k, function 165 to 181).
 */
public class QrCodePrinter {

	static void function(OutputStream os, int fn, byte... parameters) throws IOException {
		int length = parameters.length + 2;
		EscPosCommands.writeBytes(os, new byte[]{EscPosCommands.GS, '(', 'k', (byte) length, (byte) (length >> 8), '1', (byte) fn});
		EscPosCommands.writeBytes(os, parameters);
	}

	public static void printQrCode(String text, OutputStream os) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		function(os, 'A', (byte) '2', (byte) 0);	// model 2
		function(os, 'C', (byte) 6);				// module size in dots
		function(os, 'E', (byte) '0');				// error correction L
		byte[] store = new byte[data.length + 1];
		store[0] = '0';
		System.arraycopy(data, 0, store, 1, data.length);
		function(os, 'P', store);					// store the data
		function(os, 'Q', (byte) '0');				// print it
		EscPosCommands.writeBytes(os, new byte[]{'\n'});
	}
}
