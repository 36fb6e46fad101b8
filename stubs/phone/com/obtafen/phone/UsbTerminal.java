/*
 * Stand-in for a USB payment terminal (test scope), the device that the app's USB host link
 * (app.comm.usb.UsbHostComm) talks to: vendor 0x2FB8, product 0x1001, one vendor interface
 * (class 0xFF/0/0) with a bulk OUT and a bulk IN endpoint of 64 bytes, plugged in by UsbLink. It
 * speaks that link's framed protocol v2.00 (set by the control request 0x40/1/0x200): each frame has a
 * 4-byte head, [0] sequence, [1] type, [2..3] length (little-endian), with the check byte
 * (sequence ^ type ^ every byte from [2] to the frame's end) in the high nibbles of [0] and [1]. It
 * acknowledges the host's data frames (type 0) with a 20-byte status frame (type 2), answers a status
 * request (type 2) with the bytes waiting for the host at [12..15], a read request (type 1, the wanted
 * count at [4..5]) with a data frame (type 1) or, with nothing waiting, a status frame. A frame with a
 * wrong check byte goes unanswered. The bytes inside the frames go to a peer, what stands behind the
 * port, whose answers wait for the host: the payment SDK's stand-in terminal (PaymentTerminal), or the
 * loopback (every byte comes back). Plugged in as a USB serial device instead (attachSerial: a CDC ACM
 * device, vendor 0x1209, product 0x0001), its bulk transfers carry the peer's bytes unframed, for the
 * SDK's USB serial link. The device ids and the frame handling stand here alone, for every link that
 * speaks this protocol.
 */
package com.obtafen.phone;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.ArrayDeque;
import java.util.Arrays;

public class UsbTerminal implements UsbLink.Device {
    static final int VENDOR_ID = 0x2FB8;
    static final int PRODUCT_ID = 0x1001;
    /** The serial one's ids: the open test vendor id 0x1209 with its test product 0x0001. */
    static final int SERIAL_VENDOR_ID = 0x1209;
    static final int SERIAL_PRODUCT_ID = 0x0001;
    static final int MAX_PACKET = 64;
    static final int RECEIVE_BUFFER = 4096;

    /** What stands behind the terminal's port: it reads the app's bytes and writes its answers. */
    public interface Peer {
        void serve(InputStream fromApp, OutputStream toApp) throws IOException;
    }

    /** How many of the next frames the terminal sends carry a wrong check byte. */
    static int garbled;

    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    final ByteArrayOutputStream waiting = new ByteArrayOutputStream();
    final ArrayDeque<byte[]> packets = new ArrayDeque<>();
    final OutputStream toPeer;
    final boolean serial;
    int lastData = -1;

    UsbTerminal(OutputStream toPeer, boolean serial) {
        this.toPeer = toPeer;
        this.serial = serial;
    }

    /** Plugs the terminal into the phone, with the peer behind its port. */
    public static UsbDevice attach(Application app, Peer peer) {
        UsbInterface port = new UsbInterface(0, 0, "PAX", 0xFF, 0, 0);
        port.setEndpoints(bulkEndpoints(0x01));
        return plug(app, "/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, peer, false, port);
    }

    /** Plugs in the terminal as a USB serial (CDC ACM) device, whose bulk transfers carry the peer's bytes as they are. */
    public static UsbDevice attachSerial(Application app, Peer peer) {
        UsbInterface control = new UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(bulkEndpoints(0x02));
        return plug(app, "/dev/bus/usb/001/003", SERIAL_VENDOR_ID, SERIAL_PRODUCT_ID, peer, true, control, data);
    }

    static Parcelable[] bulkEndpoints(int out) {
        return new Parcelable[]{new UsbEndpoint(out, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0),
                new UsbEndpoint(0x80 | out, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0)};
    }

    static UsbDevice plug(Application app, String name, int vendor, int product, Peer peer, boolean serial, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 250);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0,
                "PAX", "Terminal", "1.0", new UsbConfiguration[]{configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Default());
        try {
            Pipe pipe = Pipe.open();
            UsbTerminal terminal = new UsbTerminal(Channels.newOutputStream(pipe.sink()), serial);
            OutputStream toApp = new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] data, int offset, int length) {
                    synchronized (terminal) {
                        terminal.waiting.write(data, offset, length);
                        terminal.notifyAll();
                    }
                }
            };
            InputStream fromApp = Channels.newInputStream(pipe.source());
            Thread thread = new Thread(() -> {
                try {
                    peer.serve(fromApp, toApp);
                } catch (IOException e) {
                    // The port is gone: the peer stops.
                }
            }, "stand-in USB terminal");
            thread.setDaemon(true);
            thread.start();
            garbled = 0;
            UsbLink.plug(app, device, terminal);
            return device;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The peer while no payment terminal stands behind the port: every byte goes back to the app. */
    public static void loopback(InputStream fromApp, OutputStream toApp) throws IOException {
        byte[] buffer = new byte[RECEIVE_BUFFER];
        int count;
        while ((count = fromApp.read(buffer)) != -1) {
            toApp.write(buffer, 0, count);
        }
    }

    /** The next frames the terminal sends carry a wrong check byte. */
    public static synchronized void garble(int frames) {
        garbled = frames;
    }

    @Override
    public int control(int requestType, int request, int value, int index) {
        // The serial one takes its line coding (SET_LINE_CODING, 0x21/0x20).
        return serial ? (requestType == 0x21 && request == 0x20 ? 0 : -1) : requestType == 0x40 && request == 1 && value == 0x200 ? 0 : -1;
    }

    @Override
    public synchronized int bulkOut(byte[] data, int offset, int length) {
        if (serial) {
            try {
                toPeer.write(data, offset, length);
                return length;
            } catch (IOException e) {
                return -1;
            }
        }
        received.write(data, offset, length);
        byte[] frame = received.toByteArray();
        if (frame.length >= 4 && frame.length >= 4 + length(frame)) {
            received.reset();
            answer(Arrays.copyOf(frame, 4 + length(frame)));
        }
        return length;
    }

    @Override
    public synchronized int bulkIn(byte[] buffer, int offset, int length) {
        if (serial) {
            // A read waits a little for the peer, as a transfer waits for its timeout.
            try {
                if (waiting.size() == 0) wait(100);
            } catch (InterruptedException e) {
                return -1;
            }
            byte[] bytes = take(length);
            System.arraycopy(bytes, 0, buffer, offset, bytes.length);
            return bytes.length;
        }
        byte[] packet = packets.poll();
        if (packet == null) {
            return -1;
        }
        int count = Math.min(packet.length, length);
        System.arraycopy(packet, 0, buffer, offset, count);
        return count;
    }

    void answer(byte[] frame) {
        if (check(frame) != ((frame[0] & 0xF0) | (frame[1] >> 4 & 0x0F))) {
            return;
        }
        int sequence = frame[0] & 0x0F;
        int type = frame[1] & 0x0F;
        if (type == 0) {
            // A data frame sent again under the same sequence (its acknowledgement was lost) goes on once.
            if (sequence != lastData) {
                try {
                    toPeer.write(frame, 4, length(frame));
                } catch (IOException e) {
                    return;
                }
            }
            lastData = sequence;
            send(status(sequence));
            return;
        }
        lastData = -1;
        if (type == 1) {
            byte[] bytes = take((frame[4] & 0xFF) | (frame[5] & 0xFF) << 8);
            send(bytes.length == 0 ? status(sequence) : frame(sequence, 1, bytes));
        } else if (type == 2) {
            send(status(sequence));
        }
    }

    /** Takes up to count of the bytes waiting for the host. */
    byte[] take(int count) {
        byte[] all = waiting.toByteArray();
        count = Math.min(all.length, count);
        waiting.reset();
        waiting.write(all, count, all.length - count);
        return Arrays.copyOf(all, count);
    }

    byte[] status(int sequence) {
        byte[] body = new byte[16];
        int[] values = {waiting.size(), RECEIVE_BUFFER};
        for (int i = 0; i < 8; i++) {
            body[8 + i] = (byte) (values[i / 4] >> (8 * (i % 4)));
        }
        return frame(sequence, 2, body);
    }

    static byte[] frame(int sequence, int type, byte[] body) {
        byte[] frame = new byte[4 + body.length];
        frame[0] = (byte) sequence;
        frame[1] = (byte) type;
        frame[2] = (byte) body.length;
        frame[3] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, frame, 4, body.length);
        int check = check(frame);
        frame[0] |= check & 0xF0;
        frame[1] |= check << 4 & 0xF0;
        synchronized (UsbTerminal.class) {
            if (garbled > 0) {
                garbled--;
                frame[0] ^= 0x10;
            }
        }
        return frame;
    }

    static int length(byte[] frame) {
        return (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
    }

    static int check(byte[] frame) {
        int check = (frame[0] ^ frame[1]) & 0x0F;
        for (int i = 2; i < 4 + length(frame); i++) {
            check ^= frame[i];
        }
        return check & 0xFF;
    }

    /** Queues a frame for the host in packets; one that fills its last packet is ended by an empty one. */
    void send(byte[] frame) {
        for (int offset = 0; offset < frame.length; offset += MAX_PACKET) {
            packets.add(Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + MAX_PACKET)));
        }
        if (frame.length % MAX_PACKET == 0) {
            packets.add(new byte[0]);
        }
    }
}
