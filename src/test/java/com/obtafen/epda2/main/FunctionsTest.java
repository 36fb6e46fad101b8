package com.obtafen.epda2.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obtafen.epda2.R;
import com.obtafen.epda2.receipt.ReceiptActivity2;
import com.obtafen.phone.BluetoothPrinters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The F1 functions from the main screen's keypad, on a terminal of their own at the payment stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest extends StandIns {

    static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    @Before
    public void mainScreen() throws Exception {
        BluetoothPrinters.attach(app);
        main = StandIns.mainScreen(app, "8949020000000000019");
    }

    /** Digits typed on the keypad, then OK. */
    void enter(String digits) {
        for (char digit : digits.toCharArray()) tap(DIGITS[digit - '0']);
        tap(R.id.ButtonGreen);
    }

    /** F1, the function's number and OK. */
    void function(int number) {
        tap(R.id.buttonF1, DIGITS[number], R.id.ButtonGreen);
    }

    /** The card typed in as the entry method chosen: number, expiry and CVC. */
    void manualCard(String number) {
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, EPdaFsmViewModel.ENTRY_MANUAL, null);
        enter(number);
        enter("1230");
        enter("123");
    }

    @Test
    public void eachFunctionRunsFromTheKeypadAndTheServerKeepsWhatTheyChange() throws Exception {
        function(7);
        tap(R.id.ButtonGreen);
        assertTrue(printed().contains("Drucker: PORTI-SC30"));
        assertEquals("Bereit", line(R.id.TextViewSchreenLine1));

        // 12,50 at own risk, taken in the dialog
        function(3);
        enter("1250");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        tap(R.id.buttonVat2, R.id.buttonTourType4);
        manualCard("4111111111111111");
        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        await(() -> line(R.id.TextViewSchreenLine1).equals("Zahlung auf eigenes Risiko"));
        tap(R.id.buttonRed);

        // a reservation of 50,00; its receipt holds the number that the settlement takes
        function(4);
        enter("5000");
        enter("0301234567");
        manualCard("5500000000000004");
        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        await(() -> line(R.id.TextViewSchreenLine1).equals("Reservierung"));
        assertTrue(lastRequest().contains("<TelephoneNumber>0301234567</TelephoneNumber>"));
        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        Matcher receipt = Pattern.compile("Beleg: (\\d+)").matcher(printed());
        String trace = null;
        while (receipt.find()) trace = receipt.group(1);
        tap(R.id.buttonRed);

        function(5);
        enter(trace);
        enter("4200");
        tap(R.id.buttonVat1, R.id.ButtonGreen, R.id.ButtonGreen);
        String settled = "Buchung der Reservierung " + trace;
        await(() -> line(R.id.TextViewSchreenLine1).equals(settled));
        tap(R.id.buttonRed);

        // the last online receipt is the settlement's, shown in the receipt viewer
        function(6);
        tap(R.id.ButtonGreen);
        await(() -> line(R.id.TextViewSchreenLine1).equals(settled));
        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        Intent viewer;
        do viewer = shadowOf(main).getNextStartedActivity();
        while (!ReceiptActivity2.class.getName().equals(viewer.getComponent().getClassName()));
        assertTrue(viewer.getStringExtra("XmlReceipt").contains(settled));
        tap(R.id.buttonRed);

        // the settled reservation reversed; a number the server does not hold gets its error
        function(1);
        enter(trace);
        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        await(() -> line(R.id.TextViewSchreenLine1).equals("Storno"));
        tap(R.id.buttonRed);
        function(1);
        enter("999999");
        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Transaktion 999999 unbekannt".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        tap(R.id.buttonRed);

        // the close batch: what is left is the payment at own risk; then the app ends
        function(2);
        enter("12345");
        enter("1234");
        enter("25000");
        tap(R.id.ButtonGreen);
        await(() -> line(R.id.textViewSchreenLine2).equals("Transaktionen: 1"));
        String request = lastRequest();
        assertTrue(request.contains("<OdometerReading>12345</OdometerReading>\n<TaximeterKmValue>123.4</TaximeterKmValue>\n<TaximeterAmountTotal>250.00</TaximeterAmountTotal>\n"));
        assertEquals("Summe: 12,50 EUR", line(R.id.textViewSchreenLine3));
        tap(R.id.buttonRed);
        assertTrue(main.isFinishing());
    }
}
