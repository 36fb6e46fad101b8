/*
 * Unit checks of the payment rules beneath the UI: amount and code validation, the mapping from
 * three result values to an error code, the NAME=value line format of terminal frames, and
 * reassembly of length-prefixed frames read from a Bluetooth socket. configure() sets the SDK's
 * application context and currency before each test.
 */
package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    @Before
    public void configure() {
        PaymentSdk.setContext(RuntimeEnvironment.getApplication());
        PaymentSdk.setCurrency(CurrencyCode.EUR);
    }

    @Test
    public void validatorChecksAmountsTipsAndPreauthCodes() {
        SessionInfo purchase = SessionInfo.newBuilder().setPort("7,5").build();
        assertEquals(0, PaymentValidator.validatePurchase(purchase).getCode());
        // Validation rewrites the amount in place: the comma is read as the decimal separator and
        // two decimals are added, so "7,5" becomes "7.50".
        assertEquals("7.50", purchase.getPort());
        assertEquals(23, PaymentValidator.validatePurchase(SessionInfo.newBuilder().setPort("abc").build()).getCode());
        // setDebug(true) combined with a value set through setIp is refused with 66; the variable
        // name calls this a preauthorisation with a tip.
        SessionInfo preauthWithTip = SessionInfo.newBuilder().setPort("5").setDebug(true).build();
        preauthWithTip.setIp("1");
        assertEquals(66, PaymentValidator.validatePurchase(preauthWithTip).getCode());
        // A five-character code is refused by validatePreauthCode with 43.
        assertEquals(43, PaymentValidator.validatePreauthCode(SessionCredential.builder().setValue("12345").build()).getCode());
        assertEquals(23, PaymentValidator.validateCompletePreauth(ConnectionParams.builder().setTerminalId("0").setToken("123456").build()).getCode());
    }

    @Test
    public void mapperGivesOperationCodesAndFirstMatchWins() {
        assertEquals(34, TerminalResultMapper.resolveResult(1, 5, 0).getCode());
        assertEquals(10, TerminalResultMapper.resolveResult(1, 1, 25).getCode());
        // With the same first two arguments, a third value of 13 gives 2 while 0 gives 75, so the
        // rule keyed on the third value is matched before the one on the second.
        assertEquals(2, TerminalResultMapper.resolveResult(1, 12, 13).getCode());
        assertEquals(75, TerminalResultMapper.resolveResult(1, 12, 0).getCode());
        assertEquals(13, TerminalResultMapper.resolveResult(4, 5, 27).getCode());
        assertEquals(43, TerminalResultMapper.resolveResult(10, 5, 39).getCode());
        // Not every combination has a rule: (1, 1, 14) gives -1, unlike (1, 1, 25).
        assertEquals(-1, TerminalResultMapper.resolveResult(1, 1, 14).getCode());
    }

    @Test
    public void framesCarryLinesBinaryDataAndChains() {
        MposRequest request = new MposRequest();
        request.addParam("METHOD", "GET_STATUS".getBytes());
        request.addParam("SID", "1".getBytes());
        // Each parameter is written as NAME=value followed by CRLF, in the order added.
        assertArrayEquals("METHOD=GET_STATUS\r\nSID=1\r\n".getBytes(), request.toBytes());
        byte[] frame = "..STAGE=4\r\nDATA=..a\r\nb\r\nCHAIN=x=y;z\r\n".getBytes();
        // Bytes 16 and 17 are the two dots after DATA=; set to 0 and 6 they form a two-byte
        // length. parse starts at offset 2 to skip the leading two bytes.
        frame[16] = 0;
        frame[17] = 6;
        MposResponse response = MposResponse.parse(frame, 2, frame.length);
        assertEquals("4", new String(response.getParam("STAGE")));
        // DATA keeps its prefix, and the 6 counts the prefix itself plus the four bytes a, CR, LF,
        // b, so the CRLF inside the binary value does not end the line.
        assertArrayEquals(new byte[]{0, 6, 'a', '\r', '\n', 'b'}, response.getParam("DATA"));
        // Only the first = splits name from value, so CHAIN keeps x=y;z whole.
        assertEquals("x=y;z", new String(response.getParam("CHAIN")));
    }

    @Test
    public void linkReassemblesFramesSplitAndJoined() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        PrinterSettings.getInstance().setConnection(null, socket);
        TerminalSession.await(() -> available(socket) > 0); // the status request has gone out
        List<String> stages = new CopyOnWriteArrayList<>();
        // The callback runs once per handled response and reads the STAGE value from SecretStore,
        // so stages records the order in which frames were handled.
        PrinterSettings.getInstance().getHandler().setCallback(new BaseTask() {
            @Override
            public void handleResponse() {
                stages.add(new String(SecretStore.get("STAGE")));
            }
        });
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (String body : new String[]{"METHOD=PURCHASE\r\nSTAGE=2\r\nSTATUS=0\r\n", "METHOD=PURCHASE\r\nSTAGE=3\r\nSTATUS=0\r\n"}) {
            // The header is two bytes, the second giving the body length plus the two header
            // bytes. Each body here is 17 + 9 + 10 = 36 bytes, so each frame is 38 and the two
            // together are 76.
            frames.write(new byte[]{0, (byte) (body.length() + 2)});
            frames.write(body.getBytes());
        }
        OutputStream terminal = shadowOf(socket).getInputStreamFeeder();
        // The first 40 bytes hold the whole first frame and the second frame's header. The pause
        // lets the reader take them before the remaining 36 body bytes arrive.
        terminal.write(frames.toByteArray(), 0, 40);
        terminal.flush();
        Thread.sleep(100);
        terminal.write(frames.toByteArray(), 40, frames.size() - 40);
        terminal.flush();
        TerminalSession.await(() -> stages.size() == 2);
        // Both stages come through once each and in order despite the split.
        assertEquals(Arrays.asList("2", "3"), stages);
        // PrinterSettings is a shared instance, so its link is closed here before other tests run.
        PrinterSettings.getInstance().disconnect();
    }

    /**
     * Counts the bytes the phone has written to the socket; an IOException counts as none, so
     * await keeps polling.
     */
    static int available(BluetoothSocket socket) {
        try {
            return shadowOf(socket).getOutputStreamSink().available();
        } catch (IOException e) {
            return 0;
        }
    }
}
