package com.obtafen.epda2.main;

import android.os.Looper;

import com.obtafen.epda2.settings.Settings;
import com.obtafen.phone.PaymentServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obtafen.epda2.main.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cash payment through the state machine, driven as the main screen and its retained fragment drive it: Cancel, the server unreachable and the keypad's rules. */
@RunWith(RobolectricTestRunner.class)
public class CashPurchaseTest {

    private EPdaFsmViewModel fsm;
    private boolean network = true;
    private final List<EPdaFsmViewModel.PrintEvent> printJobs = new ArrayList<>();

    @Before
    public void start() throws Exception {
        Settings.Data settings = new Settings.Data();
        settings.currency = "EUR";
        // the retained fragment's answers, as its observers give them
        fsm = StandIns.stateMachine(settings, () -> network, printJobs);
        StandIns.startFlow(fsm);
    }

    @After
    public void stop() {
        PaymentServer.stop();
    }

    /** Cash, 12,50 on the keypad, VAT 2, a tour type in line 3, and on to the request. */
    private void enterPurchase() {
        fsm.onCashPressed();
        fsm.onKey1Pressed();
        fsm.onKey2Pressed();
        fsm.onKey5Pressed();
        fsm.onKey0Pressed();
        assertEquals("12,50 EUR", fsm.getThirdLineText().getValue());
        fsm.dispatchByState();
        assertEquals(3, fsm.getPaymentMode());
        fsm.loadSecondarySettings();
        assertTrue(fsm.getThirdLineEditable().getValue());
        // the tour type button's label reaches the transaction through line 3's edit field
        fsm.getTransaction().setEditedText("Krankenfahrt");
        fsm.onTourTypeChosen();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION, fsm.getState());
        fsm.dispatchByState();
    }

    @Test
    public void cancelReturnsToIdleAndDropsTheAnswerStillUnderway() throws Exception {
        fsm.onCashPressed();
        fsm.onKey7Pressed();
        fsm.dispatchByState();
        fsm.onCancelButton();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());
        assertEquals("Bereit", fsm.getPrimaryText().getValue());
        assertEquals(0, fsm.getPaymentMode());
        assertTrue(fsm.getTransaction().isButtonActive(EPdaFsmViewModel.KEY_CARD));

        int sent = PaymentServer.requests.size();
        enterPurchase();
        fsm.onCancelButton();
        await(() -> PaymentServer.requests.size() > sent);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());
        assertEquals("Bereit", fsm.getPrimaryText().getValue());
    }

    @Test
    public void withTheServerUnreachableTheErrorShowsAndItsReceiptPrints() throws Exception {
        PaymentServer.stop();
        enterPurchase();
        await(() -> fsm.getState() == EPdaFsmViewModel.State.PURCHASE_CASH_ONLINE_SHOW_RESULT);
        EPdaFsmViewModel.DisplayAlert alert = fsm.getErrorAlert().getValue();
        assertEquals("Fehler", alert.getCaption());
        // a failed request leaves the server reachable: the data was not retrieved
        assertTrue(alert.getText().startsWith("App.Error: 2\nERROR: Retreive data failed."));
        assertFalse(fsm.observeStorageSave().getValue());
        fsm.dispatchByState();
        fsm.dispatchByState();
        assertTrue(printJobs.get(0).getXmlReceipt().contains("Fehler"));
        // Cancel while printing: the retained fragment stops the printer, and the copy is offered
        fsm.onCancelButton();
        assertTrue(fsm.getPrinterSessionStop().getValue());
        fsm.clearSessionStops();
        fsm.proceedPrintReceipt();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT, fsm.getState());
        fsm.onCancelButton();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());

        // without a network nothing is sent, and the flow ends the same way
        network = false;
        enterPurchase();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CASH_ONLINE_SHOW_RESULT, fsm.getState());
        assertTrue(fsm.getErrorAlert().getValue().getText().startsWith("App.Error: 4\nERROR: Transaktion not sent."));
    }

    @Test
    public void keypadKeepsTheAmountInRangeAndF1ChoosesAFunctionByItsNumber() {
        fsm.onCashPressed();
        for (int i = 0; i < 8; i++) fsm.onKey9Pressed();
        assertEquals("999,99 EUR", fsm.getThirdLineText().getValue());
        fsm.startFunction();
        fsm.onPlusMinusPressed();
        assertEquals("-99,99 EUR", fsm.getThirdLineText().getValue());
        fsm.dispatchByState();
        // a negative amount shows the negative tour types after the VAT
        fsm.resetOdometerReading();
        assertEquals(2, fsm.getPaymentMode());
        fsm.onCancelButton();

        fsm.onKey3Pressed();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());
        fsm.onF1Pressed();
        assertEquals(EPdaFsmViewModel.State.FUNCTION_REVERSAL, fsm.getState());
        fsm.onKey6Pressed();
        assertEquals(EPdaFsmViewModel.State.FUNCTION_LAST_ONLINE_RECEIPT, fsm.getState());
        assertEquals("Letzter Online-Beleg", fsm.getSecondaryText().getValue());
        fsm.onKey8Pressed();
        assertEquals(EPdaFsmViewModel.State.FUNCTION_LAST_ONLINE_RECEIPT, fsm.getState());
        fsm.onF1Pressed();
        fsm.onF1Pressed();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());
    }
}
