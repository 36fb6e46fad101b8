package com.obtafen.printing;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Commands for ESC/POS printers that lack a default of their own.
 */
public class EscPosCommandsCompat {

	/** ESC 3 n: a line spacing of 30 dots, the usual default, set explicitly. */
	public static void setDefaultSpacing(OutputStream os) throws IOException {
		EscPosCommands.writeBytes(os, new byte[]{EscPosCommands.ESC, '3', 30});
	}
}
