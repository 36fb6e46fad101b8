/*
 * Sends "?S\n", reads a 5-byte reply and wraps it in Status, which keeps the text only when it has
 * exactly five characters; requestStatus returns true only for such a reply. The accessors on
 * Status read single characters of that text, so callers need isValid() first.
 */
package com.obtafen.taximeter;

import java.io.IOException;
import java.io.OutputStream;

public class StatusCommand {
    TaximeterLogger log = TaximeterLogger.getInstance();

    /**
     * Expected length of a status.
     */
    static final int EXPECTED_LENGTH = 5;

    private Status status;

    public Status getStatus() {
        return status;
    }

    public boolean requestStatus(TimedInputStream in, OutputStream out) throws IOException {
        // Clearing the queue keeps stale bytes from an earlier reply out of this one.
        in.clear();
        byte buf[] = new byte[EXPECTED_LENGTH];

        byte msg[] = "?S\n".getBytes();
        out.write(msg);
        out.flush();

        log.logDebug("taximeter", String.format("Written command %s", new String(msg)));

        int read = in.read(buf, 0, buf.length);
        // A timed-out read returns fewer than five bytes; status then keeps its previous value.
        if (read == buf.length) {
            this.status = new Status(buf);
            return this.status.isValid();
        }
        return false;
    }

    public static class Status implements Cloneable {

        private String text;

        /**
         *
         * @param status string with status as defined in the specification.
         */
        Status(String status) {
            if (status != null && status.length() == EXPECTED_LENGTH) {
                this.text = status;
            }
        }

        Status(byte[] status) {
            if (status == null || status.length != EXPECTED_LENGTH) {
                return;
            }
            String statusStr = new String(status);
            // Decoding with the platform default charset can change the character count, so the
            // length is checked again on the string.
            if (statusStr.length() == EXPECTED_LENGTH) {
                this.text = statusStr;
            }
        }

        public String getText() {
            return text;
        }

        /**
         * isBusy() and getLastDigit() assume isValid(); with null text they throw
         * NullPointerException.
         */
        public boolean isBusy() {
            return text.charAt(1) != '0';
        }

        public boolean isValid() {
            return text != null;
        }

        int getLastDigit() {
            // Gives the character at index 4 as a number, e.g. '7' gives 7; a non-digit gives some
            // other offset from '0'.
            return text.charAt(4) - '0';
        }

        @Override
        public Status clone() {
            try {
                return (Status) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String toString() {
            return this.text != null ? this.text : "null";
        }
    }
}
