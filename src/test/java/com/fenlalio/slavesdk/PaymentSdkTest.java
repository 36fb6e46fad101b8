/*
 * Runs whole operations through PaymentSdk against a connected terminal. Before each test an
 * OperationActivity is built, a device consumer is registered with sendCommand, and a
 * TerminalSession connects; each test then sends operations and waits on the session's recorded
 * results, error codes and completion count. TerminalSession.connect clears the shared link and
 * the transactionActive flag first, so the shared SDK instance starts each test freshly connected.
 */
package com.fenlalio.slavesdk;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.fenlalio.slavesdk.TerminalSession.field;
import static com.fenlalio.slavesdk.TerminalSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentSdkTest {
    TerminalSession session;
    /**
     * Filled by the consumer passed to sendCommand; the connect test expects exactly the one
     * device chosen in the dialog.
     */
    final List<BluetoothDevice> selected = new ArrayList<>();
    PaymentSdk sdk;

    @Before
    public void connect() throws Exception {
        Activity activity = Robolectric.buildActivity(OperationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class).putExtra("command", 1)).setup().get();
        sdk = PaymentSdk.getInstance();
        sdk.sendCommand(selected::add);
        session = new TerminalSession().connect(activity);
    }

    @Test
    public void connectsThroughTheDeviceDialogAndDisconnects() {
        assertTrue(sdk.isConnected());
        assertEquals("myPOS-Terminal", sdk.getBluetoothDevice().getName());
        assertEquals(1, selected.size());
        sdk.disconnect();
        assertFalse(sdk.isConnected());
    }

    @Test
    public void purchaseCompletesWithItsAmountOneAtATime() throws Exception {
        sdk.sendPaymentAmount("12.5", null, 0);
        assertTrue(sdk.isBusy());
        // A second amount sent while the first is still running is refused at once with 4, before
        // the first completes.
        sdk.sendPaymentAmount("3", null, 0);
        assertEquals(4, (int) session.codes.get(0));
        await(() -> session.completed.get() == 1);
        assertEquals("12.50", field(session.results.get(0), "amount"));
        // The completed purchase also reports 34 through onError, and afterwards the SDK is no
        // longer busy.
        assertTrue(session.codes.contains(34));
        assertFalse(sdk.isBusy());
    }

    @Test
    public void aTipIsChargedWithTheAmount() throws Exception {
        sdk.sendPaymentAmount("12.5", "1.5", 0);
        await(() -> session.completed.get() == 1);
        // The tip is added to the amount: 12.5 plus 1.5 charges 14.00.
        assertEquals("14.00", field(session.results.get(0), "amount"));
    }

    @Test
    public void refundPreauthCompletionAndCancellationComplete() throws Exception {
        sdk.sendRefund(RefundRequest.newBuilder().withReference("5").build());
        await(() -> session.completed.get() == 1);
        // The reference "5" yields a refund of 5.00, together with code 35.
        assertEquals("5.00", field(session.results.get(0), "amount"));
        assertTrue(session.codes.contains(35));
        List<String> granted = new ArrayList<>();
        // Two authorisations of 20 built with setDebug(true) follow. The refund already counts as
        // completion 1 and result 0, so the i-th one ends at completion i + 2, and its result sits
        // at index i + 1, whose authCode is kept.
        for (int i = 0; i < 2; i++) {
            sdk.sendPayment(SessionInfo.newBuilder().setPort("20").setDebug(true).build());
            await(() -> session.completed.get() == granted.size() + 2);
            granted.add(field(session.results.get(granted.size() + 1), "authCode"));
        }
        // The first code goes through sendBatchRequest with terminal id 15 and ends in 50; the
        // second goes through sendTransactionRequest and ends in 51.
        sdk.sendBatchRequest(ConnectionParams.builder().setTerminalId("15").setToken(granted.get(0)).build());
        await(() -> session.codes.contains(50));
        sdk.sendTransactionRequest(SessionCredential.builder().setValue(granted.get(1)).build());
        await(() -> session.codes.contains(51));
        // Sending the second code again is refused with 43.
        sdk.sendTransactionRequest(SessionCredential.builder().setValue(granted.get(1)).build());
        await(() -> session.codes.contains(43));
    }

    @Test
    public void terminalNotActivatedIsActivatedFirst() throws Exception {
        session.terminal.activated = false;
        // While the terminal is not activated a purchase fails with 10. After startActivation
        // reports 31, the same purchase produces a result.
        sdk.sendPaymentAmount("8", null, 0);
        await(() -> session.codes.contains(10));
        sdk.startActivation();
        await(() -> session.codes.contains(31));
        sdk.sendPaymentAmount("8", null, 0);
        await(() -> session.results.size() == 1);
    }

    @Test
    public void amountOverTheLimitDeclinedCardAndCancelAreRefused() throws Exception {
        sdk.sendPaymentAmount("1000000.01", null, 0);
        // An amount over the limit is refused with this message, and it is the first one recorded.
        assertEquals("Maximum amount 999999.99", session.messages.get(0));
        // next makes the terminal decline (3) or cancel (2) the following purchase. Neither leaves
        // a result, and the SDK is free again afterwards.
        session.terminal.next = "decline";
        sdk.sendPaymentAmount("30", null, 0);
        await(() -> session.codes.contains(3));
        session.terminal.next = "cancel";
        sdk.sendPaymentAmount("30", null, 0);
        await(() -> session.codes.contains(2));
        assertTrue(session.results.isEmpty());
        assertFalse(sdk.isBusy());
    }
}
