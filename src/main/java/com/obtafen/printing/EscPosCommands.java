package com.obtafen.printing;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ESC/POS command helpers shared by the printer protocols.
 */
public class EscPosCommands {

	public static void writeBytes(OutputStream os, byte[] bytes) throws IOException {
		os.write(bytes);
		os.flush();
	}
}
