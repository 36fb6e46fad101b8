/*
 * Sends "?V\n", reads a 13-byte reply into version, and compares it with one exact version string.
 */
package com.obtafen.taximeter;

import java.io.IOException;
import java.io.OutputStream;

public class VersionCommand {
    TaximeterLogger log = TaximeterLogger.getInstance();

    String version;

    public static boolean isExpectedVersion(String version) {
        return "VERS 54.03.01".equals(version);
    }

    public String getVersion() {
        return this.version;
    }

    public boolean requestVersion(TimedInputStream in, OutputStream out) throws IOException {
        in.clear();
        byte buf[] = new byte[13]; // Version of form: VERS dd.dd.dd

        byte msg[] = "?V\n".getBytes();

        out.write(msg);
        out.flush();

        log.logDebug("taximeter", String.format("Written command %s", new String(msg)));

        int read = in.read(buf, 0, buf.length);

        // A timed-out read shorter than 13 bytes leaves version unchanged and returns false.
        if (read == buf.length) {
            this.version = new String(buf);
            return true;
        }
        return false;
    }

    /**
     * False until a request has stored a version, since a null version does not equal the literal.
     */
    boolean checkVersion() {
        return isExpectedVersion(this.version);
    }
}
