package com.obtafen.epda2.main;


import com.obtafen.epda2.settings.Settings;
import com.obtafen.phone.PaymentServer;
import com.obtafen.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obtafen.epda2.main.StandIns.await;
import static com.obtafen.epda2.main.StandIns.lastRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The taximeter's records through the state machine, handed on as the main screen hands
 * them on, with the retained fragment's round trips and the activity's marking of the records.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterPaymentTest {

    private EPdaFsmViewModel fsm;
    private Settings.Data settings;
    /** What the activity was asked to do with the records, in order: revenue and sent, with the record. */
    private final List<String> marks = new ArrayList<>();
    private final List<EPdaFsmViewModel.PrintEvent> printJobs = new ArrayList<>();
    private byte[] newest;

    @Before
    public void start() throws Exception {
        settings = new Settings.Data();
        fsm = StandIns.stateMachine(settings, () -> true, printJobs);
        fsm.getShiftRevenueLive().observeForever(hex -> {
            if (!hex.isEmpty()) {
                marks.add("revenue " + hex);
                fsm.clearShiftRevenueRequest();
            }
        });
        fsm.getSyncedTaximeterData().observeForever(hex -> {
            if (!hex.isEmpty()) {
                marks.add("sent " + hex);
                fsm.clearSyncedTaximeterData();
            }
        });
        fsm.getLastMtaxEntryUpdate().observeForever(read -> {
            if (read) {
                fsm.onTaximeterDataRead(DataUtils.toHexString(newest));
                fsm.clearLastMtaxEntryUpdate();
            }
        });
        StandIns.startFlow(fsm);
    }

    @After
    public void stop() {
        PaymentServer.stop();
    }

    /** A trip record as the taximeter writes it: its number, fare and the meter's running total. */
    static byte[] trip(int version, int fare, int total) {
        byte[] record = new byte[22];
        record[0] = 0x04;
        record[1] = 0x0B;
        record[2] = (byte) version;
        record[13] = (byte) (total >> 16);
        record[14] = (byte) (total >> 8);
        record[15] = (byte) total;
        record[18] = (byte) (fare >> 8);
        record[19] = (byte) fare;
        for (int i = 0; i < 21; i++) record[21] ^= record[i];
        return record;
    }

    @Test
    public void aTripIsPaidInCashAfterTheCountdownWhereThePaymentServerLogsAndIsNotSentTwice() throws Exception {
        settings.transactionLoggingSystem = "Payco";
        byte[] record = trip(0, 1250, 1250);
        String hex = DataUtils.toHexString(record);
        fsm.onTaximeterEntriesChanged(record, null);
        assertEquals(1250, fsm.getRepository().getCurrent().getPriceCents());
        assertEquals("12,50 EUR", fsm.getRepository().getCurrent().getPriceText());
        fsm.tryAutoTransaction(System.currentTimeMillis(), record, null);
        assertEquals(EPdaFsmViewModel.State.AUTO_TAXIMETER_SYNCHRONIZATION_CORRECTION_REQUEST_COUNT_DOWN, fsm.getState());
        assertTrue(fsm.isPurchaseStartOrCountDown());
        fsm.onSyncCorrectionCountDown();
        assertTrue(fsm.getSecondaryText().getValue().matches("Barzahlung in (59|60) s"));
        // a minute later the countdown is over
        java.lang.reflect.Field countdown = EPdaFsmViewModel.class.getDeclaredField("meterState");
        countdown.setAccessible(true);
        ((MeterState) countdown.get(fsm)).lastActivity -= 61_000;
        fsm.onSyncCorrectionCountDown();
        await(() -> fsm.getState() == EPdaFsmViewModel.State.AUTO_PURCHASE_CASH_ONLINE_SHOW_RESULT);

        assertTrue(lastRequest().contains("Action=\"PaymentCashOnline\""));
        assertTrue(lastRequest().contains("<Amount>1250</Amount>\n<Currency>EUR</Currency>\n<VAT>1900</VAT>\n"));
        assertTrue(lastRequest().contains("<MtaxRecord>" + hex + "</MtaxRecord>"));
        assertEquals("Betrag: 12,50 EUR", fsm.getSecondaryText().getValue());
        // the fare counts in the shift revenue while the record is not yet marked as sent
        assertEquals(List.of("revenue " + hex, "sent " + hex), marks);

        int sent = PaymentServer.requests.size();
        fsm.dispatchByState();
        fsm.dispatchByState();
        fsm.commitAndPrint(true);
        fsm.dispatchByState();
        assertTrue(printJobs.get(1).isCopy());
        fsm.commitAndPrint(true);
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());
        // the provider changes again before the mark reached it: the record stays sent once
        fsm.tryAutoTransaction(System.currentTimeMillis(), record, null);
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());
        assertEquals(sent, PaymentServer.requests.size());
    }

    @Test
    public void withoutLoggingTheRecordsAreSynchronisedOneAfterTheOther() throws Exception {
        byte[] first = trip(0, 1250, 1250);
        byte[] second = trip(1, 2780, 4030);
        newest = second;
        fsm.tryAutoTransaction(System.currentTimeMillis(), first, null);
        assertEquals("Taxameter 12,50 EUR", fsm.getPrimaryText().getValue());
        assertTrue(fsm.getSecondaryText().getValue().startsWith("Übertragung in "));
        // OK: no correction
        fsm.dispatchByState();
        // the second trip ends while the first record is sent
        fsm.tryAutoTransaction(System.currentTimeMillis(), second, first);
        await(() -> fsm.getState() == EPdaFsmViewModel.State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_RESULT);
        assertTrue(lastRequest().contains("Action=\"MTaxOnly\""));
        assertTrue(lastRequest().contains("<MtaxRecord>" + DataUtils.toHexString(first) + "</MtaxRecord>"));
        assertEquals("Fahrpreis: 12,50 EUR", fsm.getSecondaryText().getValue());

        // a newer record than the one sent: the repeat, and the next record's countdown
        fsm.dispatchByState();
        assertEquals(EPdaFsmViewModel.State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_REPEAT_MESSAGE, fsm.getState());
        fsm.dispatchByState();
        assertEquals("Taxameter 27,80 EUR", fsm.getPrimaryText().getValue());
        fsm.dispatchByState();
        await(() -> fsm.getState() == EPdaFsmViewModel.State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_RESULT);
        assertEquals("Fahrpreis: 27,80 EUR", fsm.getSecondaryText().getValue());

        // the last record: its receipt
        fsm.dispatchByState();
        assertEquals(EPdaFsmViewModel.State.AUTO_TAXIMETER_SYNCHRONIZATION_COMMIT_PRINT_RECEIPT, fsm.getState());
        fsm.dispatchByState();
        assertTrue(printJobs.get(0).getXmlReceipt().contains("Fahrpreis: 27,80 EUR"));
        fsm.commitAndPrint(true);
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());
        assertEquals(List.of("revenue " + DataUtils.toHexString(first), "sent " + DataUtils.toHexString(first),
                "revenue " + DataUtils.toHexString(second), "sent " + DataUtils.toHexString(second)), marks);
    }

    @Test
    public void aRecordAfterAPaymentHereIsSynchronisedAtOnceAndAFaultyOneEndsWithTheAlert() throws Exception {
        fsm.getStorageData().lastSuccessfulPaymentTime = System.currentTimeMillis() - 10_000;
        // its fare is more than the meter's total grew since the trip before
        byte[] faulty = trip(1, 2780, 1300);
        fsm.tryAutoTransaction(System.currentTimeMillis(), faulty, trip(0, 1250, 1250));
        assertEquals(EPdaFsmViewModel.State.AUTO_TAXIMETER_SYNCHRONIZATION_WAITING_FOR_TRANSACTION_COMPLETION, fsm.getState());
        await(() -> fsm.getState() == EPdaFsmViewModel.State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_FAULTY_TAXIMETER_MESSAGE);
        assertEquals("Taxameter", fsm.getAutoCloseAlert().getValue().getCaption());
        // the server has it all the same
        assertEquals("sent " + DataUtils.toHexString(faulty), marks.get(1));
        fsm.clearAutoCloseAlert();
        // the alert closed, by itself or on its button
        fsm.stopAutoTaximeterSync();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_START, fsm.getState());
    }
}
