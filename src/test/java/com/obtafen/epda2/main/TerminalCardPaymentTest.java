/*
 * Pays by card from the main screen and checks what reaches the payment server. Two routes are
 * taken. A smart terminal receives the amount as a started activity and is answered through
 * SmartTerminalPayment.command. A Bluetooth terminal is picked from the payment SDK's device list
 * and driven through PaymentTerminal. Each test calls mainScreen, then pay, then answer or waits
 * for the terminal; tap, line, lastRequest, print and await come from StandIns. The SDK instance
 * from PaymentSdk.getInstance() is reused, so it is disconnected after every test.
 */
package com.obtafen.epda2.main;

import android.content.Intent;
import android.widget.ListView;

import com.fenlalio.slavesdk.IdResources;
import com.fenlalio.slavesdk.PaymentSdk;
import com.obtafen.epda2.R;
import com.obtafen.phone.PaymentServer;
import com.obtafen.phone.PaymentTerminal;
import com.obtafen.phone.SmartTerminalPayment;
import com.obtafen.phone.SmartTerminalPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card key pays on the smart terminal or on the Bluetooth terminal the settings choose, and the payment is recorded. */
@RunWith(RobolectricTestRunner.class)
public class TerminalCardPaymentTest extends StandIns {

    /** The main screen, with the printer or card reader the settings name. */
    void mainScreen(String column, String value) throws Exception {
        // The column chooses which setting names the terminal: the printer name for the smart
        // terminal, the card reader name for the Bluetooth one.
        main = StandIns.mainScreen(app, "8949020000123456789", column, value);
    }

    @After
    public void disconnect() {
        PaymentSdk.getInstance().disconnect();
    }

    /** The card key, an amount, VAT 2 and a tour type (its button confirms it). */
    void pay(int... digits) {
        // Card key, the digit keys, green to accept the amount, then VAT 2 and tour type 4; digits
        // 1, 2, 5, 0 give 12,50 EUR, sent as 1250.
        tap(R.id.buttonOKCard);
        tap(digits);
        tap(R.id.ButtonGreen, R.id.buttonVat2, R.id.buttonTourType4);
    }

    /** The payment app's answer to the payment intent the main screen started; returns that intent. */
    Intent answer(String... words) {
        // Must follow pay: the payment intent is the next started activity, take must accept it
        // for this screen, and idling delivers the answer.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertTrue(SmartTerminalPayment.take(request, main));
        SmartTerminalPayment.command(List.of(words));
        ShadowLooper.idleMainLooper();
        return request;
    }

    @Test
    public void smartTerminalGetsTheAmountItsApprovalIsRecordedAndTheReceiptPrints() throws Exception {
        SmartTerminalPrinter.attach(app);
        SmartTerminalPayment.attach(app);
        mainScreen("PrinterName", "myPOS");
        pay(R.id.button1, R.id.button2, R.id.button5, R.id.button0);
        assertEquals("Zahlung am Terminal", line(R.id.textViewSchreenLine2));
        Intent request = answer("smart", "approve", "MASTERCARD");
        // The terminal gets the amount in euros as a double: 1250 becomes 12.5.
        assertEquals(12.5, request.getDoubleExtra("product_amount", 0), 0.001);

        tap(R.id.ButtonGreen);
        await(() -> line(R.id.textViewSchreenLine2).equals("Betrag: 12,50 EUR"));
        assertTrue(lastRequest().contains("Action=\"PaymentForeignTerminal\""));
        // The server request carries the amount in cents and the transaction id from the payment
        // intent as the reference.
        assertTrue(lastRequest().contains("<Amount>1250</Amount>\n<Currency>EUR</Currency>\n<VAT>700</VAT>\n<myPOSRefID>"
                + request.getStringExtra("foreign_transaction_id") + "</myPOSRefID>\n<myPOSCardBrand>MASTERCARD</myPOSCardBrand>"));

        // Two more green presses go on to the receipt, which the terminal's printer receives.
        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        print();
        assertTrue(SmartTerminalPrinter.received().contains("Betrag: 12,50 EUR"));
    }

    @Test
    public void smartTerminalDeclineIsShownAndACancelEndsInIdle() throws Exception {
        SmartTerminalPayment.attach(app);
        mainScreen("PrinterName", "myPOS");
        // Only requests made from here on are checked at the end of the test.
        int requests = PaymentServer.requests.size();
        pay(R.id.button3, R.id.button0, R.id.button0);
        answer("smart", "decline");
        // A decline shows an alert with this message and returns the screen to Bereit.
        assertEquals("Die Zahlung wurde abgelehnt.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Bereit", line(R.id.TextViewSchreenLine1));
        pay(R.id.button3, R.id.button0, R.id.button0);
        answer("smart", "cancel");
        assertEquals("Bereit", line(R.id.TextViewSchreenLine1));
        // Neither the decline nor the cancel sent a PaymentForeignTerminal request.
        assertTrue(PaymentServer.requests.subList(requests, PaymentServer.requests.size()).stream().noneMatch(request -> request.contains("PaymentForeignTerminal")));
    }

    @Test
    public void bluetoothTerminalConnectsIsActivatedPaysAndItsDeclineIsShown() throws Exception {
        // Starts without a connection, so the device dialog opens with the screen.
        PaymentSdk.getInstance().disconnect();
        PaymentTerminal terminal = PaymentTerminal.attach(app);
        // An inactive terminal forces activation before the first payment.
        terminal.activated = false;
        mainScreen("CardReaderName", "myPOS-mini");
        // Waits until discovery lists a device, then picks the first entry.
        await(() -> ((ListView) ShadowDialog.getLatestDialog().findViewById(IdResources.devices_listview)).getCount() > 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(IdResources.devices_listview)).performItemClick(null, 0, 0);
        // The terminal's status is read twice before the screen shows it as connected.
        await(() -> terminal.received.stream().filter("GET_STATUS"::equals).count() == 2);
        await(() -> main.findViewById(R.id.TextMyPosConnected).isShown());

        // the new terminal is activated first, and the payment then goes on
        pay(R.id.button1, R.id.button2, R.id.button5, R.id.button0);
        await(() -> line(R.id.textViewSchreenLine4).equals("OK: senden"));
        assertTrue(terminal.activated);
        tap(R.id.ButtonGreen);
        await(() -> line(R.id.textViewSchreenLine2).equals("Betrag: 12,50 EUR"));
        assertTrue(lastRequest().contains("Action=\"PaymentForeignTerminal\""));
        assertTrue(lastRequest().contains("<Amount>1250</Amount>"));

        // The red key ends the payment; the next one starts only once the terminal holds no
        // unconfirmed payment and the SDK is idle.
        tap(R.id.buttonRed);
        // the phone has confirmed the payment's completion to the terminal
        await(() -> terminal.unconfirmed.isEmpty() && !PaymentSdk.getInstance().isBusy());
        // The next purchase is declined; the digits 3, 0, 0, 0 mean 30,00 EUR.
        terminal.next = "decline";
        pay(R.id.button3, R.id.button0, R.id.button0, R.id.button0);
        await(() -> line(R.id.TextViewSchreenLine1).equals("Bereit"));
        // The decline surfaces as a dialog titled Fehler, although the terminal did receive the
        // PURCHASE.
        assertEquals("Fehler", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(terminal.received.contains("PURCHASE"));
    }

    @Test
    public void bluetoothTerminalConnectedDuringThePaymentIsActivatedOnceConnectedAndPays() throws Exception {
        PaymentSdk.getInstance().disconnect();
        PaymentTerminal terminal = PaymentTerminal.attach(app);
        mainScreen("CardReaderName", "myPOS-mini");
        // the device dialog at the start closed: its discovery stops
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        pay(R.id.button1, R.id.button5, R.id.button6, R.id.button0);
        await(() -> ((ListView) ShadowDialog.getLatestDialog().findViewById(IdResources.devices_listview)).getCount() > 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(IdResources.devices_listview)).performItemClick(null, 0, 0);
        await(() -> line(R.id.textViewSchreenLine4).equals("OK: senden"));
        // the activation waited for the terminal's status and certificates
        assertEquals(List.of("GET_STATUS", "GET_CERTIFICATE", "GET_CERTIFICATE", "GET_STATUS", "ACTIVATE", "PURCHASE"), terminal.received.subList(0, 6));
        tap(R.id.ButtonGreen);
        await(() -> line(R.id.textViewSchreenLine2).equals("Betrag: 15,60 EUR"));
        assertTrue(lastRequest().contains("<Amount>1560</Amount>"));

        tap(R.id.buttonRed);
        await(() -> terminal.unconfirmed.isEmpty() && !PaymentSdk.getInstance().isBusy());
        // A second payment of 8,40 EUR on the same connection also reaches the send prompt.
        pay(R.id.button8, R.id.button4, R.id.button0);
        await(() -> line(R.id.textViewSchreenLine4).equals("OK: senden"));
    }
}
