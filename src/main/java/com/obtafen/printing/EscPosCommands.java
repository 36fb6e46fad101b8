package com.obtafen.printing;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * ESC/POS commands for the receipt printers.
 */
public class EscPosCommands {
	static final byte ESC = 0x1B;
	static final byte GS = 0x1D;

	public static void writeBytes(OutputStream os, byte[] bytes) throws IOException {
		os.write(bytes);
	}

	/** GS ! n: character height and width, 1 to 8 times. */
	public static void setSpacing(OutputStream os, int height, int width) throws IOException {
		int h = Math.max(1, Math.min(height, 8)) - 1;
		int w = Math.max(1, Math.min(width, 8)) - 1;
		writeBytes(os, new byte[]{GS, '!', (byte) (w << 4 | h)});
	}

	/** ESC - n: underline off (0), one dot (1) or two dots (2) thick. */
	public static void setUnderline(OutputStream os, int n) throws IOException {
		writeBytes(os, new byte[]{ESC, '-', (byte) Math.min(n, 2)});
	}

	/** ESC a n: 0 left, 1 centre, 2 right. */
	public static void setAlignment(OutputStream os, int n) throws IOException {
		writeBytes(os, new byte[]{ESC, 'a', (byte) n});
	}

	public static void alignLeft(OutputStream os) throws IOException {
		setAlignment(os, 0);
	}

	/** ESC 2: the default line spacing. */
	public static void setDefaultSpacing(OutputStream os) throws IOException {
		writeBytes(os, new byte[]{ESC, '2'});
	}

	/** ESC R 0: the default international character set, which printLine switches to Germany's for umlauts. */
	public static void setDefaultInternationalCharset(OutputStream os) throws IOException {
		writeBytes(os, new byte[]{ESC, 'R', 0});
	}

	/** ESC t 0: code page PC437, in which writeLine encodes its text. */
	public static void setDefaultCodePage(OutputStream os) throws IOException {
		writeBytes(os, new byte[]{ESC, 't', 0});
	}

	public static void writeLine(OutputStream os, String line) throws IOException {
		writeBytes(os, (line + "\n").getBytes(Charset.forName("IBM437")));
	}

	/** A block of NUL bytes, which the printer skips: it wakes the link before the first command. */
	public static void writeEmptyBlock(OutputStream os) throws IOException {
		writeBytes(os, new byte[16]);
	}
}
