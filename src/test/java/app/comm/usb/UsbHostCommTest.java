/*
 * Robolectric tests of UsbHostComm against UsbTerminal's loopback terminal, which sends every
 * message back. Each test therefore sends bytes and expects the same bytes to return. connect()
 * runs before each test: it attaches the terminal to the application, picks the first peer device
 * that UsbHostComm reports and connects to it. UsbTerminal.garble makes the terminal's next
 * answers fail their checksum, which framesWithWrongChecksumAreRejected relies on.
 */
package app.comm.usb;

import android.app.Application;

import com.obtafen.phone.UsbTerminal;
import com.terminal.comm.core.AppInjector.ConnectionState;
import com.terminal.comm.core.Transport.PeerInfo;
import com.terminal.comm.core.error.CommException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UsbHostCommTest {
    UsbHostComm comm;

    @Before
    public void connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbTerminal.attach(app, UsbTerminal::loopback);
        comm = new UsbHostComm(app);
        // The loopback terminal must be listed as connected before the test selects it.
        PeerInfo terminal = comm.getPeerDevices().get(0);
        assertTrue(terminal.isConnected());
        comm.setDevice(terminal.getDevice(), null, 0);
        comm.connect();
    }

    /**
     * Polls recvNonBlocking until count bytes have arrived or five seconds pass, then returns what
     * it has. A missing reply then fails the assertion instead of hanging the test.
     */
    byte[] receive(int count) throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 5000;
        while (received.size() < count && System.currentTimeMillis() < deadline) {
            received.write(comm.recvNonBlocking());
        }
        return received.toByteArray();
    }

    @Test
    public void sendsAndReceivesFramedMessageOverTheTerminal() throws Exception {
        assertEquals(ConnectionState.CONNECTED, comm.getState());
        byte[] message = "\0\u0015METHOD=GET_STATUS\r\n".getBytes("US-ASCII");
        comm.send(message);
        assertArrayEquals(message, receive(message.length));

        comm.disconnect();
        assertEquals(ConnectionState.DISCONNECTED, comm.getState());
        try {
            comm.send(message);
            fail();
        } catch (CommException expected) {
        }
    }

    @Test
    public void longMessagesGoInSeveralFrames() throws Exception {
        // 1200 bytes go out as 508 + 508 + 184 and come back as 507 + 507 + 186; 60 + 4 fill a whole packet.
        for (int length : new int[]{1200, 60}) {
            byte[] message = new byte[length];
            // Seeding Random with the length makes the message bytes the same on every run.
            new Random(length).nextBytes(message);
            comm.send(message);
            assertArrayEquals(message, receive(length));
        }
    }

    @Test
    public void framesWithWrongChecksumAreRejected() throws Exception {
        // Each step tries three times: three bad acknowledgements fail the send.
        UsbTerminal.garble(3);
        try {
            comm.send(new byte[]{1, 2, 3});
            fail();
        } catch (CommException expected) {
        }
        // The terminal took the frame once; three bad status answers give nothing yet, a good one the bytes.
        UsbTerminal.garble(3);
        Thread.sleep(200);
        // recvNonBlocking gives an empty array, not null, while nothing has come.
        assertEquals(0, comm.recvNonBlocking().length);
        assertArrayEquals(new byte[]{1, 2, 3}, receive(3));
    }
}
