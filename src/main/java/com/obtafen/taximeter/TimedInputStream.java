package com.obtafen.taximeter;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Input stream with timeout.
 */
public class TimedInputStream extends InputStream {

    /**
     * Copies the wrapped stream into the queue one byte at a time so that reads can time out. It
     * stops at end of stream, on IOException or on interrupt; later reads then throw.
     */
    class ReaderThread extends Thread {

        InputStream in;

        public ReaderThread(InputStream in) {
            super("reading input thread");
            this.in = in;
        }

        @Override
        public void run() {
            TaximeterLogger log = TaximeterLogger.getInstance();
            int c;
            String tag = "taximeter";
            String id = String.format( "Taximeter Reading thread %d. ", getId());

            while(true) {
                try {
                    c = in.read();
                    if (c < 0) {break;}
                    // The queue is unbounded, so put never waits for space.
                    queue.put((byte)(0xFF & c));
                    log.logDebug(tag, String.format(id + "read 0xFF %02X, full byte %08X.", (0xFF & c), c));
                } catch (IOException e) {
                    log.logWarning(tag, e.toString());
                    return;
                } catch (InterruptedException e) {
                    log.logWarning(tag, e.toString());
                    log.logWarning(tag, id + "Exiting.");
                    return;
                }
            }
            log.logDebug(tag, id + "End of stream, reading thread exiting");
        }
    }

    /**
     * Queue for reading data from.
     */
    LinkedBlockingQueue<Byte> queue;

    ReaderThread reader;

    long timeout;

    /**
     * Reading starts at once. timeout is in milliseconds and bounds a whole read(buf, off, len)
     * call, not each byte.
     */
    public TimedInputStream(InputStream in, long timeout) {
        super();
        this.timeout = timeout;
        queue = new LinkedBlockingQueue<>();
        this.reader = new ReaderThread(in);
        this.reader.start();
    }

    /**
     * Drops only bytes already queued. Bytes that arrive afterwards are still delivered.
     */
    public void clear() {
        queue.clear();
    }

    /**
     * Single byte reads are not supported.
     *
     * @return always 0.
     */
    public int read() {
        // Returns 0 without consuming anything, so single-byte callers see a zero byte, never -1.
        return 0;
    }

    @Override
    public int available() {
        return queue.size();
    }

    /**
     * Reads up to len bytes of data from the input stream into an array of bytes.
     * An attempt is made to read as many as len bytes, but a smaller number may be
     * read. The number of bytes actually read is returned as an integer.
     *
     * @return the total number of bytes read into the buffer
     */
    @Override
    public int read(byte buf[], int off, int len) throws IOException {
        // Once the thread has ended this throws, even if bytes are still queued.
        if (!reader.isAlive()) {
            throw new IOException("Reading thread is dead.");
        }
        int readNow = 0;
        long started = System.currentTimeMillis();
        long readTimeout = this.timeout;

        // Ends when len bytes are read or the total timeout is used up. It may return 0 and never
        // returns -1. E.g. timeout 1000 with the first byte at 300 ms: the next poll waits at most
        // 700 ms.
        while (len > 0 && readTimeout > 0 && readNow < len) {
            try {
                Byte b = queue.poll(readTimeout, TimeUnit.MILLISECONDS);
                if (b != null) {
                    buf[off + readNow] = b;
                    readNow++;
                }
            } catch (InterruptedException e) {
                // The interrupt is swallowed and reading goes on until the timeout.
                e.printStackTrace();
                // continue
            }
            long waited = System.currentTimeMillis() - started;
            readTimeout = this.timeout - waited;
        }
        return readNow;
    }
}
