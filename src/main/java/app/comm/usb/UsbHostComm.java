/*
 * Implements a USB host transport with two modes picked per device by setDevice: a framed
 * request/response protocol for devices that getDeviceType classes as traditional, and raw bulk
 * transfers buffered through a ByteCache for all others. connect must follow setDevice and gets
 * permission, picks and claims an interface, finds the bulk endpoints, and registers a detach
 * receiver before setting the connected flag. In framed mode, send splits data into 508-byte
 * frames through transferOutCommand, while recvNonBlocking asks the peer for its pending byte
 * count with getStatus and then pulls that many bytes through recvPacket and transferCommand. Both
 * modes finally reach bulkTransferOut and bulkTransferIn, which refuse to run once the connected
 * flag is cleared. The frame sequence number, receive buffer and peer buffer sizes are shared
 * state, guarded by this object's monitor in the public methods.
 */
package app.comm.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import app.comm.usb.ByteReader.Endian;
import com.terminal.comm.core.AppInjector.ConnectionState;
import com.terminal.comm.core.Transport;
import com.terminal.comm.core.Transport.PeerInfo;
import com.terminal.comm.core.error.CommException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class UsbHostComm extends HostBase implements Transport {
    /**
     * Device classes returned by getDeviceType; connect and setDevice use the two traditional
     * values to enable the framed protocol, and getPeerDevices treats every value except
     * USB_OTHER_VENDOR as a recognised device.
     */
    private enum UsbDeviceType {
        USB_OTHER_VENDOR,
        USB_PAX_TRADITIONAL_UNREG,
        USB_PAX_PAYDROID_UNREG,
        USB_PAX_TRADITIONAL_REG,
        USB_PAX_PAYDROID_REG
    }

    private Context context;
    private UsbManager usbManager = null;

    private UsbDevice device = null;
    private UsbInterface activeInterface = null, pendingInterface = null;
    private UsbEndpoint endpointOut = null, endpointIn = null;
    /**
     * Endpoint transfer type that findEndpoints matches; it comes from setDevice, or connect sets
     * it to bulk when it has to pick the interface itself.
     */
    private int endpointType;
    /**
     * Stay at -1 until findEndpoints sees a matching endpoint; bulkTransferIn and bulkTransferOut
     * use them to split each transfer into packet-sized bulkTransfer calls.
     */
    private int inMaxPacketSize = -1, outMaxPacketSize = -1;
    private ByteCache cache = null;
    private UsbDeviceConnection connection = null;

    /**
     * True selects the framed protocol in send, recvNonBlocking and reset; false selects raw bulk
     * transfers with the cache.
     */
    private boolean paxProtocol = true;
    private boolean connected = false;
    /**
     * Four-bit frame counter shared by all framed commands: each command adds one and masks with
     * 0x0F, so it runs 0..15 and 15 wraps to 0, and replies must echo it in their first byte.
     */
    private byte sequence;
    private BroadcastReceiver detachReceiver = null;
    /**
     * Shared receive buffer for framed reads: 4 header bytes followed by at most 508 payload
     * bytes, which is why recvPax limits each copy to length minus 4.
     */
    private byte[] recvBuffer = new byte[512];

    private PermissionWaiter permissionWaiter;
    /**
     * 0 after permission is granted, -1 otherwise; the permission receiver writes it on a
     * broadcast thread and requestPermission returns it after the wait.
     */
    int permissionResult = -1;
    /**
     * Both are filled from the 20-byte status reply in getStatus; recvPax reads peerSendBufferSize
     * as the number of bytes the peer has waiting.
     */
    private int peerRecvBufferSize;
    private int peerSendBufferSize;

    /**
     * One-shot latch used to block requestPermission until the permission broadcast arrives or the
     * timeout passes.
     */
    class PermissionWaiter {
        private boolean signaled = false;

        public synchronized void signal() {
            signaled = true;
            this.notifyAll();
        }

        public synchronized void clear() {
            signaled = false;
        }

        /**
         * Wakes every second to test the deadline, so a timeout returns at the first check past
         * it: with timeout 2500 and no signal, it returns after about 3000 ms. A timeout also
         * marks the latch signaled, so the caller cannot tell a timeout from a reply and relies on
         * permissionResult instead.
         */
        public synchronized void await(int timeout) throws InterruptedException {
            long endTime = System.currentTimeMillis() + timeout;
            while (!signaled) {
                wait(1000);
                if (endTime <= System.currentTimeMillis()) {
                    signaled = true;
                    break;
                }
            }
        }
    }

    /**
     * Sends a 6-byte read request asking for dataLen bytes, then reads the reply into the same
     * buffer. It returns the payload length, or 0 when the peer reports no data. On failure it
     * tries up to 3 times and returns the first error seen: -1 send failed, -2 read failed, -3
     * checksum, -4 sequence mismatch, -5 unexpected frame type. -101 means the connection is
     * closed; it replaces any earlier error and stops the retries.
     */
    private int transferCommand(final byte[] data, int dataLen,
                                    int timeout) {
        int result = 0;
        // One sequence value covers all retries of this request, so a late reply to an earlier try
        // still passes the sequence check.
        sequence = (byte) ((sequence + 1) & 0x0F);
        for (int i = 0; i < 3; i++) { // no more than 3 retry
            // Header fields: byte 0 is the sequence, byte 1 the frame type, and bytes 2..3 a
            // little-endian length of 2 covering the two bytes that follow, which carry the
            // requested count (bytes 4..5). addChecksum therefore covers bytes 2..5.
            data[0] = sequence;
            data[1] = 1;
            data[2] = 2;
            data[3] = 0;
            data[4] = (byte) (dataLen & 0xFF); // data len,low
            data[5] = (byte) (dataLen >> 8 & 0xFF); // data len,high

            addChecksum(data); // protocol head
            CommLog.i("CommUsbHost", "pax proto-in, send 6 bytes proto cmd");
            int ret = bulkTransferOut(data, 6, timeout);
            if (ret != 6) {
                CommLog.e("CommUsbHost", "cmdBulkIn0 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101) {
                    result = -101;
                    break;
                }
                if (result == 0)
                    result = -1;
            } else {
                CommLog.i("CommUsbHost", "pax proto-in, recv cmd resp(4 bytes head + "+ dataLen +" bytes data)");
                int expectedLen = 4 + dataLen; // Protocol head len + data len
                // Example: a request for 10 bytes expects 14 but reads up to 20, because the peer
                // may answer with a 20-byte frame instead of data.
                if (expectedLen < 20) {
                    // the device may answer with 20 bytes when it has no data
                    CommLog.i("CommUsbHost", "pax proto-in, change exp len=" + 20 + ", dev may resp 20 bytes data when no data");
                    expectedLen = 20;
                }
                // The reply overwrites the request bytes in data, so the header is written again
                // at the top of each retry.
                ret = bulkTransferIn(data, expectedLen, timeout);
                if (ret >= 0) {
                    if (ret == 0) {
                        CommLog.i("CommUsbHost", ">>>cmdBulkIn1 return 0  seq:" + sequence + "\n");
                        return 0;
                    }
                    // verifyChecksum also strips the checksum nibbles from bytes 0 and 1, which
                    // the sequence and type checks below need.
                    if (verifyChecksum(data) < 0) {
                        CommLog.e("CommUsbHost", "cmdBulkIn verify err! seq:" + sequence + "\n");
                        if (result == 0)
                            result = -3;
                        continue;
                    } else if (data[0] != sequence) {
                        CommLog.e("CommUsbHost", "cmdBulkIn id err:"
                                + data[0] + " seq:" + sequence + "\n");
                        if (result == 0)
                            result = -4;
                    } else if (data[1] == 2) {
                        CommLog.i("CommUsbHost", "cmdBulkIn:protocol indicate data len = 0,No data");
                        return 0;
                    } else if (data[1] == 1) {
                        // The header length is little-endian in bytes 2..3. Example: a 14-byte
                        // reply whose header says 10 returns 10; if the peer pads the reply to 20
                        // bytes with the header still saying 10, the two counts differ and the
                        // real count 16 is returned.
                        int nlen_byprotocol = (data[3] << 8 & 0xFF00) | (data[2] & 0xFF);
                        int nlen_real = ret - 4;
                        CommLog.i("CommUsbHost", "cmdBulkIn:protocol indicate data len:"
                                + nlen_byprotocol + " real len:" + nlen_real);
                        if ((nlen_real == nlen_byprotocol)
                                || (ret == (4 + nlen_byprotocol))) {
                            return nlen_byprotocol;
                        } else {
                            return nlen_real;
                        }
                    } else {
                        CommLog.e("CommUsbHost", "cmdBulkIn seq err:"
                                + data[1] + "\n");
                        if (result == 0)
                            result = -5;
                    }
                } else { // ret < 0
                    String tmpstr = ">>>cmdBulkIn1 err:" + ret + " seq:"
                            + sequence + "\n";
                    CommLog.e("CommUsbHost", tmpstr);
                    if (ret == -101) {
                        result = -101;
                        break;
                    }
                    if (result == 0)
                        result = -2;
                }
            }
            idle();
        }
        return result;
    }

    @SuppressLint("NewApi")
    private synchronized int bulkTransferIn(byte[] data, int dataLen,int timeout) {

        CommLog.i("CommUsbHost", "bulkTransferIn expLen = "+dataLen);

        int hasRecvedLen = 0;
        int toBeRecvLen = 0;

        while (hasRecvedLen < dataLen)
        {
            toBeRecvLen = dataLen - hasRecvedLen;
            if (toBeRecvLen > inMaxPacketSize) {
                toBeRecvLen = inMaxPacketSize;
            }
            // This check runs before every chunk, so disconnect can stop a multi-chunk read
            // between calls.
            if(false == connected){
                CommLog.w("CommUsbHost", "bulkTransferIn-connection is closed!");
                return -101;
            }
            int ret = connection.bulkTransfer(endpointIn, data,hasRecvedLen,toBeRecvLen, timeout);

            if (ret > 0) {
                hasRecvedLen += ret;
                if(ret < toBeRecvLen){
                    CommLog.i("CommUsbHost", "bulkTransferIn recved data < toBeRecvLen,break");
                    break;
                }
            } else {
                CommLog.w("CommUsbHost", "bulkTransfer-in error = " + ret);

                if (hasRecvedLen > 0) {
                    CommLog.i("CommUsbHost", "#bulkTransferIn hasRecvedLen="+hasRecvedLen);
                    break;
                } else if(ret == 0){
                    return 0;
                } else {
                    return -100;
                }
            }
        }

        CommLog.i("CommUsbHost", "bulkTransferIn hasRecvedLen="+hasRecvedLen);
        return hasRecvedLen;
    }

    /**
     * Raw-mode read: returns cached bytes first if any, otherwise does one bulk read of up to 1024
     * bytes with a 100 ms timeout. The result is trimmed to the bytes received, and an error or a
     * zero read gives an empty array rather than an exception.
     */
    private byte[] recvCache() {
        if (cache != null && cache.available() > 0)
            return cache.read();

        byte[] data = new byte[1024];
        int nLen = bulkTransferIn(data, data.length,
                100);
        byte[] realData;
        if (nLen > 0) {
            if (nLen == data.length) {
                realData = data;
            } else {
                realData = new byte[nLen];
                System.arraycopy(data, 0, realData, 0, nLen);
            }
        } else
            realData = new byte[0];

        return realData;
    }

    /**
     * Framed-mode read: getStatus first learns how many bytes the peer holds, then recvPacket is
     * called until that many have been copied out. A status failure, a negative size or a zero
     * size all return an empty array; the zero case sleeps 10 ms first, which spaces out repeated
     * polling.
     */
    private byte[] recvPax() {
        int ret = getStatus(200);
        if (ret < 0) {
            CommLog.e("CommUsbHost", "cmdStatus=" + ret);
            return new byte[0];
        }

        int expectedLen = peerSendBufferSize;
        if (expectedLen < 0) {
            CommLog.e("CommUsbHost", "pax_recv_all-invalid peer send buffer size:" + expectedLen);
            return new byte[0];
        }
        if(expectedLen == 0){
            CommLog.i("CommUsbHost", "pax_recv_all-no data");
            SystemClock.sleep(10L);
            return new byte[0];
        }

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int totalRecvdLen = 0;
        while (totalRecvdLen < expectedLen)
        {
            // Each request asks only for the bytes still owed; recvPacket caps it at 507 per
            // frame, so a 1200-byte backlog takes at least three frames.
            ret = recvPacket(recvBuffer, expectedLen-totalRecvdLen, 200);
            if (ret > 0) {
                int copyLen = Math.min(ret, expectedLen - totalRecvdLen);
                // Payload starts after the 4-byte header in recvBuffer, so at most 508 bytes fit.
                // Copying less than recvPacket reported means the frame carried more than was owed
                // or more than fits, and the loop stops with what it has.
                copyLen = Math.min(copyLen, recvBuffer.length - 4);
                received.write(recvBuffer, 4, copyLen);
                totalRecvdLen += copyLen;
                if (copyLen < ret) {
                    break;
                }
            }
            else
                break;
        }

        return received.toByteArray();
    }

    private int idle() {
        return 0;
    }

    /**
     * Sends a 4-byte status request (type 2, length 0) and expects a 20-byte reply that passes the
     * checksum and echoes the sequence and type. It uses the same retry and first-error rules as
     * transferCommand. On success it returns 0 and stores the peer's pending-send and receive
     * sizes from bytes 12..15 and 16..19.
     */
    private int getStatus(int timeout) {
        byte[] data = new byte[65];
        int result = 0;
        sequence = (byte) ((sequence + 1) & 0x0F);
        for (int i = 0; i < 3; i++) { // no more than 3 retry
            data[0] = sequence;
            data[1] = 2;
            data[2] = (byte) 0;
            data[3] = (byte) 0;
            // With a declared length of 0 the XOR covers only bytes 2 and 3, both 0. Example:
            // sequence 5 and type 2 give chk 5^0^2 = 7, so byte 0 stays 0x05 and byte 1 becomes
            // 0x72.
            addChecksum(data);
            int ret = bulkTransferOut(data, 4, timeout);
            if (ret != 4) {
                CommLog.e("CommUsbHost", "get status0 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101) {
                    result = -101;
                    break;
                }
                if (result == 0)
                    result = -1;
            } else {
                ret = bulkTransferIn(data, 20, timeout);
                if (ret == 20) {
                    if (verifyChecksum(data) != 0) {
                        CommLog.e("CommUsbHost", "status verfiy err seq:" + sequence + "\n");
                        if (result == 0)
                            result = -3;
                        continue;
                    } else if (data[0] != sequence) {
                        CommLog.e("CommUsbHost", "status seq err:" + sequence + " " + data[0] + "\n");
                        if (result == 0)
                            result = -4;
                        continue;
                    } else if (data[1] != 2) {
                        CommLog.e("CommUsbHost", "status id err:" + data[1] + "\n");
                        if (result == 0)
                            result = -5;
                        continue;
                    }

                    // Both sizes are zeroed before parsing, so a reader never sees values left
                    // over from an older reply.
                    peerSendBufferSize = 0;
                    peerRecvBufferSize = 0;

                    peerSendBufferSize = ByteReader.getInstance().toInt(data, 12, Endian.LITTLE_ENDIAN);
                    peerRecvBufferSize = ByteReader.getInstance().toInt(data, 16, Endian.LITTLE_ENDIAN);
                    CommLog.i("CommUsbHost", "peer device send buffer size:"+peerSendBufferSize);
                    CommLog.i("CommUsbHost", "peer device recv buffer size:"+peerRecvBufferSize);

                    return 0;

                } else {
                    CommLog.e("CommUsbHost", "get status1 err:" + ret + " seq:" + sequence + "\n");
                    if (ret == -101) {
                        result = -101;
                        break;
                    }
                    if (result == 0)
                        result = -2;
                }
            }
            idle();
        }
        return result;
    }

    /**
     * Sends one data frame: the caller has already placed dataLen payload bytes at data[4], and
     * this method writes the 4-byte header (type 0, little-endian length) in front of them. It
     * then expects a 20-byte type-2 reply with the same sequence. It returns dataLen on success, 0
     * for an empty payload without sending, -101 if the connection is closed, and -1 after three
     * failed attempts. Every retry resends the whole frame under the same sequence.
     */
    private int transferOutCommand(final byte[] data , int dataLen,
                                       int timeout) {
        byte[] cmdBuffer = new byte[20];

        if (dataLen == 0) {
            return 0;
        }

        sequence = (byte) ((sequence + 1) & 0x0F);
        int result = 0;

        for (int i = 0; i < 3; i++) { // no more than 3 retry
            data[0] = sequence;
            data[1] = 0;
            data[2] = (byte) (dataLen & 0xFF); // data len,low
            data[3] = (byte) (dataLen >> 8 & 0xFF); // data len,high

            // The header is rewritten before addChecksum on each retry because a failed verify on
            // a previous try does not touch data, but the checksum nibbles from the previous pass
            // would corrupt the new one.
            addChecksum(data); // data head
            CommLog.i("CommUsbHost", "pax proto-out, send proto cmd (4 bytes head + "
                    + dataLen + " bytes data)");
            int ret = bulkTransferOut(data, 4 + dataLen,
                    timeout);
            if (ret < 0) {
                CommLog.e("CommUsbHost", "cmdBulkOut0 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101) {
                    return -101;
                }
                if (result == 0)
                    result = -1;

            } else {
                CommLog.i("CommUsbHost", "pax proto-out, recv 20 bytes cmd resp");
                ret = bulkTransferIn(cmdBuffer, 20, timeout);
                if (ret == 20) {
                    // The reply goes into its own cmdBuffer, so the payload in data survives for a
                    // retry.
                    if (verifyChecksum(cmdBuffer) < 0) {
                        CommLog.e("CommUsbHost", "cmdBulkOut verify err! seq:" + sequence + "\n");
                        if (result == 0)
                            result = -3;
                        continue;
                    } else if (cmdBuffer[1] != 2) {
                        CommLog.e("CommUsbHost", "cmdBulkOut id err:" + cmdBuffer[1] + " seq:" + sequence + "\n");
                        if (result == 0)
                            result = -4;
                        continue;
                    } else if (cmdBuffer[0] != sequence) {
                        CommLog.e("CommUsbHost", "cmdBulkOut id err:" + cmdBuffer[1] + "\n");
                        if (result == 0)
                            result = -5;
                    } else {
                        return dataLen;
                    }

                } else {
                    CommLog.e("CommUsbHost", "cmdBulkOut1 err:" + ret + " seq:" + sequence + "\n");
                    if (ret == -101) {
                        return -101;
                    }
                    if (result == 0)
                        result = -2;
                }
            }
            idle();
        }
        return -1;
    }

    /**
     * Returns 0 if the app already holds permission for the device, or once a grant broadcast
     * names a device. Otherwise it registers a temporary receiver, asks UsbManager to prompt, and
     * blocks this thread for up to timeout ms through the PermissionWaiter before unregistering. A
     * denial or a timeout returns -1.
     */
    private int requestPermission(UsbDevice currentDevice, int timeout) {
        CommLog.i("CommUsbHost", ">>>try request permission");

        // A fresh waiter and result per call, so a signal from an earlier request cannot release
        // this one.
        permissionResult = -1;
        permissionWaiter = new PermissionWaiter();

        if (!usbManager.hasPermission(currentDevice)) {
            CommLog.w("CommUsbHost", "No permission, request permission");
            final String ACTION_USB_PERMISSION = "com.android.usbcontroller.USB_PERMISSION";

            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {

                @Override
                @SuppressLint("InlinedApi")
                public void onReceive(Context context, Intent intent) {
                    CommLog.i("CommUsbHost", "mUsbPermissionActionReceiver\n");
                    String action = intent.getAction();
                    if (ACTION_USB_PERMISSION.equals(action)) {
                        synchronized (this) {
                            UsbDevice usbDevice = intent
                                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (intent.getBooleanExtra(
                                    UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (usbDevice != null) {
                                    CommLog.i("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED");
                                    permissionResult = 0;
                                }
                            } else {
                                CommLog.i("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED NULL");
                                permissionResult = -1;
                            }
                        }
                        // Called for both grant and denial, so the waiting thread wakes as soon as
                        // the user answers.
                        permissionWaiter.signal();
                    }

                }
            };
            context.registerReceiver(mUsbPermissionActionReceiver, filter);

            Intent intence = new Intent(ACTION_USB_PERMISSION);
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context,0, intence, 0);
            usbManager.requestPermission(currentDevice, mPermissionIntent);
            CommLog.i("CommUsbHost", "wait permation start....");
            permissionWaiter.clear();
            try {
                permissionWaiter.await(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag; the method then continues to unregister and returns
                // whatever permissionResult holds.
                Thread.currentThread().interrupt();
            }
            context.unregisterReceiver(mUsbPermissionActionReceiver);
            CommLog.i("CommUsbHost", "request permission end");
        } else {
            CommLog.i("CommUsbHost", "Has permission");
            permissionResult = 0;
        }
        return permissionResult;
    }

    /**
     * Splits sendBuffer into frames of at most 508 payload bytes copied to offset 4 of a 512-byte
     * buffer, leaving room for the header that transferOutCommand writes. Example: 1200 bytes go
     * out as 508, 508 and 184. If a later frame fails it returns the bytes already sent; if the
     * first one fails it returns that frame's error code. send treats any count below the full
     * length as a failure.
     */
    private int bulkSendPax(final byte[] sendBuffer) {
        byte[] txBuffer = new byte[512];
        int dataLeftInBuffer = sendBuffer.length;
        int bufferOffset = 0;
        int bs, tmpl;

        while (bufferOffset < dataLeftInBuffer) {

            tmpl = dataLeftInBuffer - bufferOffset;
            if (tmpl > 508) {
                bs = 508;
            } else {
                bs = tmpl;
            }
            System.arraycopy(sendBuffer, bufferOffset, txBuffer, 4, bs);
            int ret = transferOutCommand(txBuffer, bs,
                    200);

            if (ret <= 0) {
                CommLog.e("CommUsbHost", "cmdBulkOut ret:" + ret + "\n");
                if (bufferOffset != 0)
                    return bufferOffset;
                else
                    return ret;
            }
            bufferOffset += bs;
        }

        return bufferOffset;
    }

    /**
     * Framed read of up to dataLen payload bytes into data, capped at 507 per frame. When the
     * frame's total length (payload plus 4-byte header) is an exact multiple of the IN packet
     * size, the transfer ends with a zero-length packet, which is read here so it is not taken as
     * the next reply. Example: 60 payload bytes with 64-byte packets make 64, which triggers that
     * read.
     */
    private int recvPacket(byte[] data, int dataLen, int timeout) {
        if (dataLen >= 508) {
            dataLen = 507;
        }

        int nSize = transferCommand(data, dataLen, timeout);

        if (nSize > 0) {

            int packetLen = nSize + 4;

            if (packetLen % inMaxPacketSize == 0) {
                CommLog.w("CommUsbHost", "@@@current packet size="+packetLen);
                sendZeroLengthPacket();
            }
        }

        return nSize;
    }

    // find interface
    private UsbInterface findInterface(UsbDevice device, int interfaceClass,
                                       int interfaceSubclass, int interfaceProtocol) {
        CommLog.i("CommUsbHost", "try find specilInterface");
        int count = device.getInterfaceCount();
        CommLog.i("CommUsbHost", "findInterface-count : " + count);
        for (int i = 0; i < count; i++) {
            UsbInterface intf = device.getInterface(i);
            CommLog.i("CommUsbHost", "current interface " + i + ":" + intf);
            if (intf.getInterfaceClass() == interfaceClass
                    && intf.getInterfaceSubclass() == interfaceSubclass
                    && intf.getInterfaceProtocol() == interfaceProtocol) {
                CommLog.i("CommUsbHost", "has found sepcial interface <interfaceClass="
                        + interfaceClass + " interfaceSubclass="
                        + interfaceSubclass + " interfaceProtocol="
                        + interfaceProtocol);
                return intf;
            }
        }
        CommLog.e("CommUsbHost", "Not found sepcial interface <interfaceClass="
                + interfaceClass + " interfaceSubclass=" + interfaceSubclass
                + " interfaceProtocol=" + interfaceProtocol);
        return null;
    }


    /**
     * Classifies a device by vendor and product id only. For the third vendor id, the top nibble
     * of the product id (mask 0xF000) picks the subtype: 0x0000 or 0x1000 give TRADITIONAL_REG and
     * 0x2000 gives PAYDROID_REG, so product 0x1203 is TRADITIONAL_REG. Any other nibble, like any
     * unmatched vendor, falls through to USB_OTHER_VENDOR.
     */
    private UsbDeviceType getDeviceType(UsbDevice device) {
        if (device.getVendorId() == 0x1234
                && device.getProductId() == 0x0101) {
            CommLog.i("CommUsbHost",
                    "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_UNREG (old monitor,prolin or allwinner Paydroid device)");
            return UsbDeviceType.USB_PAX_TRADITIONAL_UNREG;
        } else if (device.getVendorId() == 0x0327) {
            CommLog.i("CommUsbHost",
                    "getPaxUsbDeviceType = USB_PAX_PAYDROID_UNREG (old Qualcomm Paydroid device)");
            return UsbDeviceType.USB_PAX_PAYDROID_UNREG;
        } else if (device.getVendorId() == 0x2FB8) {
            if ((device.getProductId() & 0xF000) == 0
                    || (device.getProductId() & 0xF000) == 0x1000) {
                CommLog.i("CommUsbHost",
                        "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new monitor, prolin device)");
                return UsbDeviceType.USB_PAX_TRADITIONAL_REG;
            } else if ((device.getProductId() & 0xF000) == 0x2000) {
                CommLog.i("CommUsbHost",
                        "getPaxUsbDeviceType = USB_PAX_PAYDROID_REG (new Paydroid device)");
                return UsbDeviceType.USB_PAX_PAYDROID_REG;
            }
        }
        CommLog.i("CommUsbHost",
                "getPaxUsbDeviceType = USB_OTHER_VENDOR (not pax usb device)");
        return UsbDeviceType.USB_OTHER_VENDOR;
    }

    // the checksum nibbles are stored in the high halves of data[0] and data[1]
    private void addChecksum(byte[] data) {
        int nlen = 0;
        nlen = 4 + ((data[3] << 8 & 0xFF00) | (data[2] & 0xFF));

        byte chk_number = 0;
        for (int i = 2; i < nlen; i++) {
            chk_number ^= data[i];
        }

        byte chk = (byte) ((byte) ((data[0] & 0x0F) ^ chk_number) ^ (data[1] & 0x0F));

        data[0] = (byte) ((data[0] & 0x0F) | (chk & 0xF0));
        data[1] = (byte) ((chk << 4 & 0xF0) | data[1]);

    }

    /**
     * Recomputes the checksum from the low nibbles and compares it with the one rebuilt from the
     * high nibbles of bytes 0 and 1. It returns -2 when the declared length runs past the buffer,
     * -1 on a mismatch, and 0 on a match. Only on a match does it clear both high nibbles, leaving
     * the plain sequence and type for the caller's checks.
     */
    private int verifyChecksum(final byte []data) {
        int nlen = 4 + ((data[3] << 8 & 0xFF00) | (data[2] & 0xFF));
        if(nlen > data.length){
            CommLog.e("CommUsbHost","verify_checksum:dn=" + nlen +",buffer len="+ data.length+",dn > buffer len");
            return -2;
        }

        byte chk_number = 0;
        for (int i = 2; i < nlen; i++) {
            chk_number ^= data[i];
        }

        byte chk = (byte) ((byte) ((data[0] & 0x0F) ^ chk_number) ^ (data[1] & 0x0F));

        if (chk != (byte) ((byte) (data[1] >> 4 & 0x0F) | (data[0] & 0xF0))) {
            return -1;
        }
        data[0] = (byte) (data[0] & 0x0F);
        data[1] = (byte) (data[1] & 0x0F);
        return 0;
    }

    @SuppressLint("NewApi")
    private synchronized int bulkTransferOut(byte[] data, int dataLen, int timeout) {

        CommLog.i("CommUsbHost", "bulkTransferOut, to be send data len="+dataLen);
        int hasSentLen = 0;
        int toBeSentLen = 0;
        int ret = 0;

        while (hasSentLen < dataLen) {
            toBeSentLen = dataLen - hasSentLen;
            if (toBeSentLen > outMaxPacketSize) {
                toBeSentLen = outMaxPacketSize;
            }
            if(false == connected){
                CommLog.w("CommUsbHost", "bulkTransferOut-connection is closed!");
                return -101;
            }

            ret = connection.bulkTransfer(endpointOut, data,hasSentLen,toBeSentLen, timeout);

            if(ret < 0){
                CommLog.e("CommUsbHost", "bulkTransfer-out err:" + ret);
                idle();
                return -1;
            }

            hasSentLen += ret;

        }
        CommLog.i("CommUsbHost", "bulkTransferOut, has send data len="+hasSentLen);
        return hasSentLen;

    }

    /**
     * Keeps the application context, so the receivers registered later are not tied to a
     * short-lived caller context.
     */
    public UsbHostComm(Context ctx) {
        context = ctx.getApplicationContext();
        usbManager = (UsbManager) context
                .getSystemService(Context.USB_SERVICE);

        paxProtocol = true;
    }

    private ArrayList<UsbInterface> listInterfaces(UsbDevice device) {
        ArrayList<UsbInterface> interfaceList = new ArrayList<UsbInterface>();

        interfaceList.clear();
        for (int index = 0; index < device.getInterfaceCount(); index++) {
            UsbInterface usbInterface = device.getInterface(index);
            interfaceList.add(usbInterface);
        }
        return interfaceList;
    }

    /**
     * Reads zero bytes from the IN endpoint with a 5 ms timeout to absorb the terminating
     * zero-length packet; the result is only logged.
     */
    private void sendZeroLengthPacket() {
        CommLog.w("CommUsbHost", "@@@processZeroLenPack-need recv the zero-length packet");
        byte[] zeroLengthPkt = new byte[0];
        int ret = connection.bulkTransfer(endpointIn, zeroLengthPkt, 0, 5);
        CommLog.w("CommUsbHost", "@@@processZeroLenPack-ret="+ret);
    }

    /**
     * Closes any previous connection and releases its interface before opening the device again,
     * so repeated connects do not keep old handles. The interface is claimed without force first
     * and with force only if that fails. connection and activeInterface are replaced only on full
     * success; a failed claim closes the new handle and leaves both fields null.
     */
    private boolean openConnection() {
        if(connection != null){
            if(activeInterface != null){
                connection.releaseInterface(activeInterface);
                activeInterface = null;
                CommLog.i("CommUsbHost", "release intf\n");
            }
            connection.close();
            connection = null;
            CommLog.i("CommUsbHost", "close device");
        }

        UsbDeviceConnection tmp = usbManager.openDevice(device);
        if (tmp == null) {
            CommLog.e("CommUsbHost", "open usb device failed");
            return false;
        }

        if( tmp.claimInterface(pendingInterface, false) ){
            CommLog.i("CommUsbHost", "claim interface-false succeeded");
        }
        else{
            CommLog.e("CommUsbHost", "claim interface-false failed, try claim interface-true");
            if(tmp.claimInterface(pendingInterface, true) ){
                CommLog.i("CommUsbHost", "claim interface-true succeeded");
            }
            else{
                CommLog.e("CommUsbHost", "claim interface-true failed");
                tmp.close();
                return false;
            }
        }

        connection = tmp;
        activeInterface = pendingInterface;
        return true;
    }

    /**
     * Scans the active interface for endpoints of endpointType: the first OUT endpoint becomes
     * endpointOut and the first other matching endpoint becomes endpointIn, recording each one's
     * max packet size. It succeeds if at least one is found, so one side may stay null, which send
     * and recvNonBlocking check. The early break needs both found and an index of at least 2.
     */
    private  boolean findEndpoints() {
        CommLog.i("CommUsbHost", "try findEndpoints");

        int ntransType = 0;
        UsbEndpoint tmpOut = null, tmpIn = null;

        int cnt = activeInterface.getEndpointCount();
        CommLog.i("CommUsbHost", "endpoint count = " + cnt);

        for (int i = 0; i < activeInterface.getEndpointCount(); i++) {
            if ((tmpOut != null) && (tmpIn != null) && (i >= 2)) {
                break;
            }
            UsbEndpoint endpoint = activeInterface.getEndpoint(i);
            CommLog.i("CommUsbHost", "############"+i+"###########");
            CommLog.i("CommUsbHost", ""+endpoint);

            ntransType = endpoint.getType();

            if (ntransType == endpointType) {
                if ((tmpOut == null) && (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)) {
                    CommLog.i("CommUsbHost", "find Out endpoints success : " + endpoint.getAddress());
                    outMaxPacketSize = endpoint.getMaxPacketSize();
                    CommLog.i("CommUsbHost", "Out endpoint MaxPacketSize = "+outMaxPacketSize);
                    tmpOut = endpoint;
                } else if (tmpIn == null) {
                    CommLog.i("CommUsbHost", "find In endpoints success : " + endpoint.getAddress());
                    inMaxPacketSize = endpoint.getMaxPacketSize();
                    CommLog.i("CommUsbHost", "In endpoint MaxPacketSize = "+inMaxPacketSize);
                    tmpIn = endpoint;
                }
            }
        }

        if ((tmpOut == null) && (tmpIn == null)) {
            CommLog.e("CommUsbHost", "epOut & epIn Not found");
            return false;
        } else if (((tmpOut != null) && (outMaxPacketSize == -1)) || ((tmpIn != null) && (inMaxPacketSize == -1))) {
            CommLog.e("CommUsbHost", "epOut or epIn max size Not found");
            return false;
        }

        endpointOut = tmpOut;
        endpointIn = tmpIn;
        return true;
    }

    @Override
    public synchronized byte [] recvNonBlocking() throws CommException {
        CommLog.i("CommUsbHost", ">>>recvNonBlocking");
        if ((null == connection) || (false == connected)){
            CommLog.i("CommUsbHost", "recvNonBlocking - not connected");
            throw new CommException(3);
        }
        if (null == endpointIn) {
            CommLog.e("CommUsbHost", "reset -mEndpointIn==null");
            throw new CommException(3);
        }
        if (paxProtocol)
            return recvPax();
        else
            return recvCache();
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        CommLog.i("CommUsbHost", ">>>send");
        if ((null == connection) || (false == connected)){
            CommLog.e("CommUsbHost", "send error - not connected");
            throw new CommException(2);
        }
        if (null == endpointOut) {
            CommLog.e("CommUsbHost", "send error -mEndpointOut==null");
            throw new CommException(2);
        }

        int sendBytes;
        if ((null != data) && (0 != data.length)) {
            CommLog.i("CommUsbHost", "send data len=" + data.length);
            if (paxProtocol) {
                CommLog.i("CommUsbHost", ">>>pax protocol send");
                sendBytes = bulkSendPax(data);
            }
            else{
                sendBytes = bulkTransferOut(data, data.length, getTimeout());
            }

            if (sendBytes < data.length) {
                CommLog.e("CommUsbHost", "send error " + sendBytes);
                throw new CommException(2);
            }

            CommLog.i("CommUsbHost", "send success, send bytes="+sendBytes);
        }
        else{
            CommLog.i("CommUsbHost", "no data, noting to do");
        }
    }

    @Override
    public void reset() {
        CommLog.i("CommUsbHost", ">>>reset");
        if ((null == connection) || (false == connected)) {
            CommLog.i("CommUsbHost", "reset - not connected");
            return;
        }
        if (null == endpointIn) {
            CommLog.e("CommUsbHost", "reset -mEndpointIn==null");
            return;
        }

        synchronized (this) {
            CommLog.i("CommUsbHost", ">reset");
            if (paxProtocol) {
                // Framed mode drains one status-sized batch; bytes the peer queues after that
                // status query remain.
                recvPax();
            }
            else{
                if(cache != null)
                    cache.clear();

                // Raw mode keeps reading until one read comes back empty, each read waiting up to
                // 100 ms.
                for( ; ; ){
                    byte [] tmp = recvCache();
                    if(tmp.length == 0)
                        break;
                }
                CommLog.i("CommUsbHost", "clear cache buffer success");
            }
        }
    }

    @Override
    public void cancelRecv() {
        CommLog.i("CommUsbHost", ">>>cancelRecv");
    }

    @Override
    public void setNonBlocking(boolean nonBlocking) {

    }

    @Override
    public synchronized void setDevice(UsbDevice device, UsbInterface intf, int endpointtype) {
        CommLog.i("CommUsbHost", ">>>setUsbDevice");
        if(null == device)
            return;

        UsbDeviceType deviceTokent = getDeviceType(device);
        if(deviceTokent ==  UsbDeviceType.USB_PAX_TRADITIONAL_UNREG
                || deviceTokent == UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
            paxProtocol = true;
        }
        else{
            paxProtocol = false;
            if(cache == null)
                cache = new ByteCache(5120);
        }

        this.device = device;
        pendingInterface = intf;
        endpointType = endpointtype;
    }

    @Override
    public synchronized void connect() throws CommException {
        boolean res = false;
        UsbDeviceType deviceTokent;
        CommLog.i("CommUsbHost", ">>>connect");
        if (null == device) {
            CommLog.e("CommUsbHost", "not set device to be connected");
            throw new CommException(1);
        }

        if(requestPermission(device, CONNECT_WAIT_TIME) < 0){
            CommLog.e("CommUsbHost", "requestPermission error");
            throw new CommException(1);
        }

        deviceTokent = getDeviceType(device);

        if (deviceTokent ==  UsbDeviceType.USB_PAX_TRADITIONAL_UNREG
                || deviceTokent == UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
            // An interface given to setDevice is kept as is; only a missing one is looked up by
            // class here.
            if (pendingInterface == null){
                pendingInterface = findInterface(device, 0xFF, 0x00, 0x00);
                endpointType = UsbConstants.USB_ENDPOINT_XFER_BULK;
            }
        } else if ((deviceTokent == UsbDeviceType.USB_PAX_PAYDROID_UNREG)
                || (deviceTokent == UsbDeviceType.USB_PAX_PAYDROID_REG)) {
            if (pendingInterface == null){
                pendingInterface = findInterface(device, 0x0A, 0x00, 0x00);
                endpointType = UsbConstants.USB_ENDPOINT_XFER_BULK;
            }
        }
        if(pendingInterface == null){
            CommLog.e("CommUsbHost", "invalid device interface");
            throw new CommException(1);
        }

        res = openConnection();
        if(res == false){
            CommLog.e("CommUsbHost", "claimInterface error");
            throw new CommException(1);
        }

        if (deviceTokent == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG
                || deviceTokent == UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
            CommLog.i("CommUsbHost", "set pax transfer protocol to v2.00");
            int ret = connection.controlTransfer(0x40, 0x1, 0x200, 0, null, 0, 200);
            if (ret < 0) {
                CommLog.w("CommUsbHost", "controlTransfer err:" + ret );
            }
        }

        res = findEndpoints();
        if(res == false){
            CommLog.e("CommUsbHost", "findEndpoints error");
            throw new CommException(1);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver is registered only once per connection; disconnect unregisters it and
        // clears the field so the next connect registers a new one.
        if(detachReceiver == null){
            detachReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    UsbDevice usbDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDev != null) {
                        CommLog.i("CommUsbHost", "vid="+usbDev.getVendorId());
                        CommLog.i("CommUsbHost", "pid="+usbDev.getProductId());

                        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            CommLog.i("CommUsbHost", "ACTION_USB_DEVICE_ATTACHED");
                        }
                        // When detach devices.
                        else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            CommLog.w("CommUsbHost", ">>>ACTION_USB_DEVICE_DETACHED");
                            // Only a detach whose id, name, vendor and product all match the
                            // current device triggers disconnect; others are ignored.
                            if (device != null
                                    && usbDev.getDeviceId() == device.getDeviceId()
                                    && usbDev.getDeviceName().equals(device.getDeviceName())
                                    && usbDev.getVendorId() == device.getVendorId()
                                    && usbDev.getProductId() == device.getProductId()) {
                                CommLog.w("CommUsbHost", ">>>call disconnect");
                                cancelRecv();
                                disconnect();
                            }
                        }
                    }
                }
            };
            // Register the receiver for USB attach/detach broadcasts.
            context.registerReceiver(detachReceiver, filter);
        }

        connected = true;
        CommLog.i("CommUsbHost", ">>>connect success");
    }

    @Override
    public void disconnect() {
        CommLog.i("CommUsbHost", ">>>disconnect");
        synchronized(this){
            CommLog.i("CommUsbHost", ">disconnect");
            if(cache != null)
                cache.clear();
            if(connection != null){
                if(activeInterface != null){
                    connection.releaseInterface(activeInterface);
                    activeInterface = null;
                    CommLog.i("CommUsbHost", "release inteface");
                }
                connection.close();
                // connection keeps its closed handle; the connected flag is what makes later
                // transfers return -101 and public calls throw.
                connected = false;
                CommLog.i("CommUsbHost", "device connection has been closed");
            }

            if(detachReceiver != null){
                context.unregisterReceiver(detachReceiver);
                detachReceiver = null;
            }
        }
    }


    @Override
    public ArrayList<PeerInfo> getPeerDevices() {
        CommLog.i("CommUsbHost", ">>>GetPeerDevice");
        ArrayList<PeerInfo> devList = new ArrayList<PeerInfo>();

        boolean isfeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        if (isfeature) {
            CommLog.i("CommUsbHost", "SUPPORT USB HOST!");
        } else {
            CommLog.e("CommUsbHost", "NOT SUPPORT USB HOST!");
            return devList;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        CommLog.i("CommUsbHost", "device counts: " + deviceList.size());
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            CommLog.i("CommUsbHost", "###########################################");
            CommLog.i("CommUsbHost", "" + device);
            PeerDevice entity = new PeerDevice();
            entity.setDevice(device);
            entity.setConnected(getDeviceType(device) != UsbDeviceType.USB_OTHER_VENDOR);
            entity.setInterfaces(listInterfaces(device));
            devList.add(entity);
            CommLog.i("CommUsbHost", "###########################################");
        }

        return devList;
    }

    @Override
    public ConnectionState getState() {
        if(connected)
            return ConnectionState.CONNECTED;
        else
            return ConnectionState.DISCONNECTED;
    }

    private class PeerDevice implements PeerInfo
    {
        private UsbDevice device;
        private boolean connected;

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        public void setDevice(UsbDevice device) {
            this.device = device;
        }

        public void setInterfaces(ArrayList<UsbInterface> interfaces) {
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }
    }
}
