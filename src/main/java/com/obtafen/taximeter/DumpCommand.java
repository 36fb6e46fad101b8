/*
 * Sends the "?F\n" command and collects a fixed 4000-byte reply from a TimedInputStream, keeping
 * it in data only when every byte arrives; a short first read gets one retry after a five-second
 * pause.
 */
package com.obtafen.taximeter;

import java.io.IOException;
import java.io.OutputStream;

public class DumpCommand {
    TaximeterLogger log = TaximeterLogger.getInstance();

    byte[] data = null;

    public byte[] getData() {
        return data;
    }

    public boolean requestDump(TimedInputStream in, OutputStream out) throws IOException, InterruptedException {
        final int expectedLength = 4000;
        // Drops bytes queued before the command so they are not taken as part of the reply.
        in.clear();
        byte buf[] = new byte[expectedLength];

        byte msg[] = "?F\n".getBytes();
        out.write(msg);
        out.flush();

        log.logDebug("taximeter", String.format("Written command %s", new String(msg)));

        int read = in.read(buf, 0, buf.length);
        if (read == buf.length) {
            this.data = buf;
            return true;
        } else {
            // Probably the timeout finished,
            // wait a bit and check if we can read the missing bits.
            Thread.sleep(5 * 1000);
            // A first read of 3000 bytes, for example, leaves 1000 missing, which are read into
            // buf starting at offset 3000.
            int missing = expectedLength - read;
            int missingRead = in.read(buf, read, missing);
            log.logError("taximeter", String.format("Read additionaly %d from expected missing %d bytes from %d",
                    missingRead, missing, expectedLength));
            if (read + missingRead == buf.length) {
                this.data = buf;
                return true;
            }
        }
        return false;
    }
}
