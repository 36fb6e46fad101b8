package com.obtafen.epda2.main;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.obtafen.epda2.PrintingService2;
import com.obtafen.epda2.R;
import com.obtafen.phone.BluetoothPrinters;
import com.obtafen.phone.PaymentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: the main screen's keypad, VAT and tour-type buttons drive a cash payment to the payment stand-in, and its receipt and copy to the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class KeypadCashPaymentTest {

    final Application app = RuntimeEnvironment.getApplication();
    MainActivity main;

    @Before
    public void mainScreen() throws Exception {
        BluetoothPrinters.attach(app);
        main = StandIns.mainScreen(app, "8949020000123456789");
    }

    @After
    public void stop() {
        PaymentServer.stop();
    }

    void tap(int... buttons) {
        for (int button : buttons) main.findViewById(button).performClick();
    }

    String line(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Runs the main looper while the app's threads and the stand-ins work, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            assertTrue("timed out", waited < 30000);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the printing service that the retained fragment started, as Android does, until it has stopped; returns its intent. */
    Intent print() throws InterruptedException {
        Intent intent;
        do intent = shadowOf(app).getNextStartedService();
        while (!PrintingService2.class.getName().equals(intent.getComponent().getClassName()));
        ServiceController<PrintingService2> service = Robolectric.buildService(PrintingService2.class, intent).create().startCommand(0, 1);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        ShadowLooper.idleMainLooper();
        return intent;
    }

    @Test
    public void cashAmountVatAndTourTypeAreSentTheAnswerShowsAndTheReceiptAndItsCopyPrint() throws Exception {
        assertEquals("Bereit", line(R.id.TextViewSchreenLine1));
        tap(R.id.buttonCash, R.id.button1, R.id.button2, R.id.button5, R.id.button0);
        assertEquals("12,50 EUR", line(R.id.textViewSchreenLine3));
        tap(R.id.ButtonGreen);
        assertTrue(main.findViewById(R.id.buttonVat2).isShown());
        tap(R.id.buttonVat2);
        assertTrue(main.findViewById(R.id.ScrollViewPositivText).isShown());
        tap(R.id.buttonTourType4, R.id.ButtonGreen);

        await(() -> line(R.id.textViewSchreenLine2).equals("Betrag: 12,50 EUR"));
        String request = PaymentServer.requests.get(PaymentServer.requests.size() - 1);
        assertTrue(request.contains("Action=\"PaymentCashOnline\" ClientID=\"8949020000123456789\" Password=\"geheim\""));
        assertTrue(request.contains("<Amount>1250</Amount>\n<Currency>EUR</Currency>\n<VAT>700</VAT>\n<BookingText>Krankenfahrt</BookingText>"));
        assertEquals("Barzahlung", line(R.id.TextViewSchreenLine1));

        tap(R.id.ButtonGreen, R.id.ButtonGreen);
        assertFalse(print().getBooleanExtra("Copy", true));
        assertTrue(new String(BluetoothPrinters.get("WOOSIM").received(), StandardCharsets.ISO_8859_1).contains("Betrag: 12,50 EUR"));
        assertEquals("Belegkopie drucken?", line(R.id.textViewSchreenLine2));
        tap(R.id.ButtonGreen);
        assertTrue(print().getBooleanExtra("Copy", false));
        assertEquals("Bereit", line(R.id.TextViewSchreenLine1));
    }
}
