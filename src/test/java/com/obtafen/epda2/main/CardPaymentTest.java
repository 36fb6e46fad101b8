/*
 * Drives card payments through the main screen built by StandIns, tapping its buttons and reading
 * its screen lines, with the printer and card reader attached to the app first. Each card test
 * picks an entry method by feeding a result code back to the activity started for a result, then
 * waits with await for the server's answer before it checks the recorded request and the printed
 * receipt. The foreign device test skips the entry method. The first and last tests also check
 * that the screen is back at Bereit after the final key.
 */
package com.obtafen.epda2.main;

import android.app.Activity;
import android.content.Intent;

import com.obtafen.epda2.ConfirmIdentityActivity;
import com.obtafen.epda2.EntryMethodActivity;
import com.obtafen.epda2.R;
import com.obtafen.epda2.ReaderService;
import com.obtafen.phone.BluetoothPrinters;
import com.obtafen.phone.CardReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card payments through the main screen: a card swiped on the stand-in reader pays, and a payment with a foreign device is recorded, each with its receipt. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends StandIns {

    @Before
    public void mainScreen() throws Exception {
        BluetoothPrinters.attach(app);
        CardReader.attach(app);
        main = StandIns.mainScreen(app, "8949020000123456789");
    }

    /** 12,50 on the keypad, VAT 2 and a tour type. */
    void amountVatAndTourType() {
        // Digits 1, 2, 5 and 0 give 12,50 and the green key confirms it, then VAT 2 and tour type
        // 4 are tapped; the request later carries this as Amount 1250, in cents, with VAT 700.
        tap(R.id.button1, R.id.button2, R.id.button5, R.id.button0, R.id.ButtonGreen, R.id.buttonVat2, R.id.buttonTourType4);
    }

    @Test
    public void cardSwipedOnTheReaderPaysWithItsTracksAndPrints() throws Exception {
        tap(R.id.buttonOKCard);
        amountVatAndTourType();
        // After the tour type, EntryMethodActivity is started for a result, and the chosen method
        // comes back as the result code itself, here ENTRY_READER, with no data intent.
        ShadowActivity.IntentForResult choice = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EntryMethodActivity.class.getName(), choice.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(choice.intent, EPdaFsmViewModel.ENTRY_READER, null);
        assertEquals("Karte durchziehen", line(R.id.textViewSchreenLine2));
        // The swipe runs inside run for ReaderService and is retried by await until
        // CardReader.swipe stops throwing IOException, that is until the reader is connected; an
        // interrupt becomes an IllegalStateException because the lambda cannot throw it.
        run(ReaderService.class, () -> {
            try {
                await(() -> {
                    try {
                        // Track 2 is the middle of the three arguments, and the screen then shows
                        // the card's last four digits and expiry as **** 1111 12/30.
                        CardReader.swipe("", "4111111111111111=30121010000000000000", "");
                        return true;
                    } catch (IOException notYetConnected) {
                        return false;
                    }
                });
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("**** 1111 12/30", line(R.id.textViewSchreenLine3));
        tap(R.id.ButtonGreen, R.id.ButtonGreen);

        await(() -> line(R.id.textViewSchreenLine3).equals("Betrag: 12,50 EUR"));
        String request = lastRequest();
        assertTrue(request.contains("Action=\"PaymentCompletely\""));
        // The track is sent framed by a leading semicolon and a trailing question mark, and these
        // fields must come in this order, one per line.
        assertTrue(request.contains("<Amount>1250</Amount>\n<Currency>EUR</Currency>\n<VAT>700</VAT>\n<Track2>;4111111111111111=30121010000000000000?</Track2>\n"));
        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        assertTrue(printed().contains("Karte: ****1111"));
        // The first pair of green keys printed the receipt; this one prints the copy, which
        // printed() fetches without a check before the screen returns to Bereit.
        tap(R.id.ButtonGreen);
        printed();
        assertEquals("Bereit", line(R.id.TextViewSchreenLine1));
    }

    @Test
    public void scannedCustomerCardIsSettledOnceItsHolderIsConfirmedByThePhoto() throws Exception {
        tap(R.id.buttonOKCard);
        amountVatAndTourType();
        // Choosing ENTRY_BARCODE starts the scan intent, whose answer arrives as the SCAN_RESULT
        // extra.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, EPdaFsmViewModel.ENTRY_BARCODE, null);
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "6280001234567895"));
        assertEquals("Kundenkarte", line(R.id.textViewSchreenLine2));
        tap(R.id.ButtonGreen, R.id.ButtonGreen);

        // The identity check activity is started only once the answer arrives, so the test polls
        // for it; its RESPONSE extra carries the server's answer with the holder's photo.
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult identity = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConfirmIdentityActivity.class.getName(), identity.intent.getComponent().getClassName());
        assertTrue(identity.intent.getStringExtra("RESPONSE").contains("<Photo>"));
        // Result code 1 confirms the holder, after which the amount shows and the receipt prints
        // with the card's last four digits, 7895.
        shadowOf(main).receiveResult(identity.intent, 1, null);
        assertEquals("Betrag: 12,50 EUR", line(R.id.textViewSchreenLine3));
        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        assertTrue(printed().contains("Karte: ****7895"));
    }

    @Test
    public void foreignDevicePaymentIsRecordedAndItsReceiptPrints() throws Exception {
        // A payment with a foreign device has no entry method: one green key after the tour type
        // sends PaymentForeignTerminal, with the tour type label followed by Fremdgerät as the
        // booking text.
        tap(R.id.buttonPayWithForeginDevice);
        amountVatAndTourType();
        tap(R.id.ButtonGreen);
        await(() -> line(R.id.textViewSchreenLine2).equals("Betrag: 12,50 EUR"));
        String request = lastRequest();
        assertTrue(request.contains("Action=\"PaymentForeignTerminal\""));
        assertTrue(request.contains("<BookingText>Krankenfahrt Fremdgerät</BookingText>"));
        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        assertTrue(printed().contains("Betrag: 12,50 EUR"));
        // The red key leaves the receipt copy and returns the screen to Bereit.
        tap(R.id.buttonRed);
        assertEquals("Bereit", line(R.id.TextViewSchreenLine1));
    }
}
