/*
 * Drives a cash payment through the main screen's keys against PaymentServer, then checks the
 * request sent, the answer shown, and the receipt and its copy. Set-up attaches the printer and
 * then builds the screen through StandIns.mainScreen, which registers the terminal, writes its
 * settings with Vat1 seeded and simulates a GPS fix.
 */
package com.obtafen.epda2.main;

import com.obtafen.epda2.R;
import com.obtafen.epda2.settings.SettingsStore;
import com.obtafen.phone.BluetoothPrinters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main screen's keypad, VAT and tour-type buttons drive a cash payment to the payment stand-in, and its receipt and copy to the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class KeypadCashPaymentTest extends StandIns {

    @Before
    public void mainScreen() throws Exception {
        // The printer is attached before the screen is built, so it is present by the time a
        // receipt is printed.
        BluetoothPrinters.attach(app);
        // the settings hold an older VAT 1, which the rates fetched in idle replace
        main = StandIns.mainScreen(app, "8949020000123456789", "Vat1", "1600");
    }

    @Test
    public void cashAmountVatAndTourTypeAreSentTheAnswerShowsAndTheReceiptAndItsCopyPrint() throws Exception {
        assertEquals("Bereit", line(R.id.TextViewSchreenLine1));
        // Waits on the stored settings rather than the screen, until vat1 reads 1900 instead of
        // the 1600 seeded in set-up.
        await(() -> new SettingsStore(app).loadSettings().vat1 == 1900);
        // Digits are entered as cents: 1, 2, 5, 0 make 1250, shown as 12,50 EUR and sent as Amount
        // 1250.
        tap(R.id.buttonCash, R.id.button1, R.id.button2, R.id.button5, R.id.button0);
        assertEquals("12,50 EUR", line(R.id.textViewSchreenLine3));
        tap(R.id.ButtonGreen);
        assertTrue(main.findViewById(R.id.buttonVat2).isShown());
        tap(R.id.buttonVat2);
        assertTrue(main.findViewById(R.id.ScrollViewPositivText).isShown());
        tap(R.id.buttonTourType4, R.id.ButtonGreen);

        await(() -> line(R.id.textViewSchreenLine2).equals("Betrag: 12,50 EUR"));
        String request = lastRequest();
        assertTrue(request.contains("Action=\"PaymentCashOnline\" ClientID=\"8949020000123456789\" Password=\"geheim\""));
        assertTrue(request.contains("<Amount>1250</Amount>\n<Currency>EUR</Currency>\n<VAT>700</VAT>\n<BookingText>Krankenfahrt</BookingText>"));
        // The location element comes from the GPS fix that mainScreen simulated.
        assertTrue(request.contains("<Location Type=\"end\""));
        assertEquals("Barzahlung", line(R.id.TextViewSchreenLine1));

        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        // Defaulting to true, this passes only if the first job carries Copy set to false; the
        // copy job below defaults to false for the same reason.
        assertFalse(print().getBooleanExtra("Copy", true));
        assertTrue(new String(BluetoothPrinters.get("WOOSIM").received(), StandardCharsets.ISO_8859_1).contains("Betrag: 12,50 EUR"));
        assertEquals("Belegkopie drucken?", line(R.id.textViewSchreenLine2));
        tap(R.id.ButtonGreen);
        assertTrue(print().getBooleanExtra("Copy", false));
        assertEquals("Bereit", line(R.id.TextViewSchreenLine1));
    }
}
