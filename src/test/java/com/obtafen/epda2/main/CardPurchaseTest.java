/*
 * Drives EPdaFsmViewModel directly, with no activity, through the branches of a card payment. The
 * observers registered in start answer the view model's LiveData requests as the screen and its
 * retained fragment do. Each first clears its request, then calls back with the entry method,
 * barcode or swiped tracks the test has put in its fields beforehand. A test goes through
 * enterCardPurchase, then send for a single request and its awaited answer, then in most cases
 * printReceiptAndCopy back to PURCHASE_START. The payment server is stopped after every test.
 */
package com.obtafen.epda2.main;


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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The card payment's branches, driven as the main screen and its retained fragment drive the state machine: the checks, the server's answers, the identity check, Cancel while reading. */
@RunWith(RobolectricTestRunner.class)
public class CardPurchaseTest {

    private EPdaFsmViewModel fsm;
    /**
     * Every print job the state machine emits, in order; the helpers check only the last one.
     */
    private final List<EPdaFsmViewModel.PrintEvent> printJobs = new ArrayList<>();
    /** What the driver picks in EntryMethodActivity, the scanner app reads and the reader session hands on. */
    private int entryMethod;
    private String barcode;
    /**
     * Track 2 and track 3 handed on at each reader session; while null, a session opens with no
     * read.
     */
    private String[] swiped;
    /**
     * Counts the reader sessions opened, which the Cancel test checks.
     */
    private int readerSessions;

    @Before
    public void start() throws Exception {
        Settings.Data settings = new Settings.Data();
        settings.currency = "EUR";
        // The second argument answers true throughout, where CashPurchaseTest switches it with its
        // network flag.
        fsm = StandIns.stateMachine(settings, () -> true, printJobs);
        // MainActivity: EntryMethodActivity with the mask, and the scanner app
        fsm.getEntryModeChoice().observeForever(mask -> {
            // A zero mask is skipped, so nothing runs when no choice is asked for.
            if (mask != 0) {
                fsm.clearEntryModeChoice();
                // The chosen method goes on only if its bit is in the offered mask; otherwise the
                // state machine is left waiting for a choice.
                if ((mask & entryMethod) != 0) fsm.onCardKey(entryMethod);
            }
        });
        fsm.getBarcodeReaderStart().observeForever(scan -> {
            if (scan) {
                fsm.clearBarcodeReaderStart();
                // The scanner's answer is the barcode field, which stays null in tests that set
                // none.
                fsm.onCardChosen(barcode);
            }
        });
        // FsmRetainedFragment: a reader session whose first swipe the reader's checks refuse; its tracks 2 and 3 then
        fsm.getReaderSessionStart().observeForever(arm -> {
            if (arm) {
                readerSessions++;
                fsm.clearReaderSessionStart();
                // restartCardRead(true) opens the session and the tracks are handed on at once;
                // with swiped null the session stays open with no read, which the Cancel test
                // relies on.
                fsm.restartCardRead(true);
                if (swiped != null) fsm.onCardRead(swiped[0], swiped[1]);
            }
        });
        fsm.getReaderSessionStop().observeForever(stop -> {
            if (stop) {
                // When the state machine asks to stop a session, retryCardRead is called before
                // the stop request is cleared.
                fsm.retryCardRead();
                fsm.clearSessionStops();
            }
        });
        StandIns.startFlow(fsm);
    }

    @After
    public void stop() {
        PaymentServer.stop();
    }

    private void type(String digits) {
        for (char digit : digits.toCharArray()) {
            switch (digit) {
                case '0': fsm.onKey0Pressed(); break;
                case '1': fsm.onKey1Pressed(); break;
                case '2': fsm.onKey2Pressed(); break;
                case '3': fsm.onKey3Pressed(); break;
                case '4': fsm.onKey4Pressed(); break;
                case '5': fsm.onKey5Pressed(); break;
                case '6': fsm.onKey6Pressed(); break;
                case '7': fsm.onKey7Pressed(); break;
                case '8': fsm.onKey8Pressed(); break;
                // Any character other than 0 to 8 presses key 9, so only digit strings should be
                // passed.
                default: fsm.onKey9Pressed(); break;
            }
        }
    }

    /** The OK card key, 12,50 on the keypad, VAT 2 and a tour type: on to the entry method. */
    private void enterCardPurchase(int method) {
        entryMethod = method;
        fsm.resetOnState();
        type("1250");
        assertEquals("Kartenzahlung 12,50 EUR", fsm.getPrimaryText().getValue() + " " + fsm.getThirdLineText().getValue());
        fsm.dispatchByState();
        fsm.loadSecondarySettings();
        fsm.getTransaction().setEditedText("Krankenfahrt");
        fsm.onTourTypeChosen();
    }

    /** The card shown, OK, OK to send, and the server's answer awaited. */
    private String send(EPdaFsmViewModel.State answered) throws InterruptedException {
        // send expects the card already shown: one OK moves to the commit state and a second one
        // sends the transaction.
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CARD_SHOW_CARD_INFORMATION, fsm.getState());
        fsm.dispatchByState();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CARD_COMMIT_TRANSACTION, fsm.getState());
        // The count before sending is the index the new request will take, and that request is
        // returned; checking for exactly one more catches a request sent twice.
        int sent = PaymentServer.requests.size();
        fsm.dispatchByState();
        // The answer arrives off the test thread, so the state is polled until it reaches the
        // expected one.
        await(() -> fsm.getState() == answered);
        assertEquals(answered, fsm.getState());
        assertEquals(sent + 1, PaymentServer.requests.size());
        return PaymentServer.requests.get(sent);
    }

    /** OK for the receipt and for its copy, each printed. */
    private void printReceiptAndCopy(String line) {
        // OK on the result, then OK to print; commitAndPrint(true) reports each print as done, and
        // the same steps for the copy bring the flow back to PURCHASE_START.
        fsm.dispatchByState();
        fsm.dispatchByState();
        assertTrue(printJobs.get(printJobs.size() - 1).getXmlReceipt().contains(line));
        fsm.commitAndPrint(true);
        fsm.dispatchByState();
        assertTrue(printJobs.get(printJobs.size() - 1).isCopy());
        fsm.commitAndPrint(true);
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());
    }

    @Test
    public void manualEntryRefusesAWrongCheckDigitBeforeAnyRequest() throws Exception {
        enterCardPurchase(EPdaFsmViewModel.ENTRY_MANUAL);
        int sent = PaymentServer.requests.size();
        // 4111111111111112 differs from the valid number only in its last digit, so the check
        // digit fails, the PAN entry is kept and no request is sent.
        type("4111111111111112");
        fsm.dispatchByState();
        assertEquals("Kartennummer ungültig (Prüfziffer)", fsm.getErrorAlert().getValue().getText());
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CARD_ENTER_PAN, fsm.getState());
        assertEquals(sent, PaymentServer.requests.size());
        fsm.clearErrorAlert();
        type("4111111111111111");
        fsm.dispatchByState();
        type("1230");
        fsm.dispatchByState();
        type("123");
        assertEquals("***", fsm.getThirdLineText().getValue());
        fsm.dispatchByState();
        String request = send(EPdaFsmViewModel.State.PURCHASE_SHOW_RESULT);
        // A typed card is sent as CVC, CardNumber and CardExp, in that order, and with no track.
        assertTrue(request.contains("<CVC>123</CVC>\n<CardNumber>4111111111111111</CardNumber>\n<CardExp>1230</CardExp>\n"));
        assertFalse(request.contains("<Track2>"));
        assertNull(fsm.getErrorAlert().getValue());
        printReceiptAndCopy("<Line>Kartenzahlung</Line>");
    }

    @Test
    public void aCardSwipedAfterARefusedTypedCardGoesWithoutItsCvc() throws Exception {
        enterCardPurchase(EPdaFsmViewModel.ENTRY_MANUAL);
        type("6011000999900016");
        fsm.dispatchByState();
        type("0530");
        fsm.dispatchByState();
        type("913");
        fsm.dispatchByState();
        assertEquals("Karte nicht unterstützt", fsm.getErrorAlert().getValue().getText());
        fsm.clearErrorAlert();
        // The typed card was refused after its CVC; with the reader chosen and tracks set, the
        // next OK opens a reader session through the entry mode observer.
        entryMethod = EPdaFsmViewModel.ENTRY_READER;
        swiped = new String[]{"4111111111111111=30121010000000000000", null};
        fsm.dispatchByState();
        String request = send(EPdaFsmViewModel.State.PURCHASE_SHOW_RESULT);
        assertTrue(request.contains("<Track2>;4111111111111111=30121010000000000000?</Track2>"));
        // The card goes by its track 2 only, and the CVC typed for the refused card is not carried
        // over.
        assertFalse(request.contains("<CVC>"));
    }

    @Test
    public void aHolderNotConfirmedByThePhotoLeavesThePaymentUnsettled() throws Exception {
        barcode = "6280001234567895";
        enterCardPurchase(EPdaFsmViewModel.ENTRY_BARCODE);
        // A scanned customer card is answered with an identity check instead of a result, and the
        // answer with the photo is exposed through getIdentityResponse.
        String request = send(EPdaFsmViewModel.State.PURCHASE_CARD_CONFIRM_IDENTITY);
        assertTrue(request.contains("<CardNumber>6280001234567895</CardNumber>"));
        assertTrue(fsm.getIdentityResponse().getValue().contains("<Identity>\n<Photo>"));
        // Refusing the holder ends the flow with an error alert, no storage save and nothing
        // printed.
        fsm.onIdentityConfirmed(false);
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());
        assertEquals("Identität nicht bestätigt", fsm.getErrorAlert().getValue().getCaption());
        assertFalse(fsm.observeStorageSave().getValue());
        assertTrue(printJobs.isEmpty());
    }

    @Test
    public void serverDeclinesAnExpiredCardAndForwardsADirectDebit() throws Exception {
        swiped = new String[]{"5200000000000007=24011010000000000000", null};
        enterCardPurchase(EPdaFsmViewModel.ENTRY_READER);
        // The server declines this card; the alert joins the decline, its reason and the masked
        // card, and the decline is still printed as a receipt and a copy.
        send(EPdaFsmViewModel.State.PURCHASE_SHOW_RESULT);
        assertEquals("Kartenzahlung abgelehnt\nKarte abgelaufen\nKarte: ****0007", fsm.getErrorAlert().getValue().getText());
        assertFalse(fsm.observeStorageSave().getValue());
        fsm.clearErrorAlert();
        printReceiptAndCopy("<Line>Karte abgelaufen</Line>");

        // A card with a track 3 shows as Lastschrift and is sent with both tracks; the server
        // forwards it rather than settling it, and one more OK moves on to the result for
        // printing.
        swiped = new String[]{"6720010000000005=30121010000000000000", "015037040044=0532013000000"};
        enterCardPurchase(EPdaFsmViewModel.ENTRY_READER);
        assertEquals("Lastschrift", fsm.getSecondaryText().getValue());
        String request = send(EPdaFsmViewModel.State.PURCHASE_CARD_TRANSACTION_FORWARDED);
        assertTrue(request.contains("<Track3>;015037040044=0532013000000?</Track3>"));
        assertEquals("Zahlung weitergeleitet", fsm.getPrimaryText().getValue());
        assertNull(fsm.getErrorAlert().getValue());
        fsm.dispatchByState();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_SHOW_RESULT, fsm.getState());
        printReceiptAndCopy("<Line>Lastschrift an die Bank weitergeleitet</Line>");
    }

    @Test
    public void aTripRecordAfterACardPaymentIsSynchronisedAsSuch() throws Exception {
        swiped = new String[]{"4111111111111111=30121010000000000000", null};
        enterCardPurchase(EPdaFsmViewModel.ENTRY_READER);
        send(EPdaFsmViewModel.State.PURCHASE_SHOW_RESULT);
        printReceiptAndCopy("<Line>Kartenzahlung</Line>");
        // The trip built by TaximeterPaymentTest.trip with 1250 arrives after the card payment, so
        // the state machine first waits for that transaction to complete, then reaches its own
        // synchronisation result.
        fsm.tryAutoTransaction(System.currentTimeMillis() + 1000, TaximeterPaymentTest.trip(0, 1250, 1250), null);
        assertEquals(EPdaFsmViewModel.State.AUTO_TAXIMETER_SYNCHRONIZATION_WAITING_FOR_TRANSACTION_COMPLETION, fsm.getState());
        await(() -> fsm.getState() != EPdaFsmViewModel.State.AUTO_TAXIMETER_SYNCHRONIZATION_WAITING_FOR_TRANSACTION_COMPLETION);
        assertEquals(EPdaFsmViewModel.State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_RESULT, fsm.getState());
    }

    @Test
    public void cancelWhileReadingStopsTheReaderAndOffersAnotherRead() {
        // swiped stays null here, so the reader session opens with no read and the state stays at
        // PURCHASE_CARD_READ_CARD.
        enterCardPurchase(EPdaFsmViewModel.ENTRY_READER);
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CARD_READ_CARD, fsm.getState());
        assertEquals("Karte nicht erkannt, erneut durchziehen", fsm.getSecondaryText().getValue());
        fsm.onCancelButton();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CARD_COMMIT_READ_CARD_AGAIN, fsm.getState());
        // the stopped session's end comes after and changes nothing
        fsm.onCardRead(null, null);
        // OK on the offer opens a second reader session; a read with no tracks leads back to the
        // same offer, and Cancel there returns to PURCHASE_START.
        fsm.dispatchByState();
        assertEquals(2, readerSessions);
        fsm.onCardRead(null, null);
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CARD_COMMIT_READ_CARD_AGAIN, fsm.getState());
        fsm.onCancelButton();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());
    }
}
