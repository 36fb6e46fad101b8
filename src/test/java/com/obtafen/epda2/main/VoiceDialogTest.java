/*
 * Drives EPdaFsmViewModel's voice dialog without the activity. Two observers act in MainActivity's
 * place. Each spoken prompt is recorded and queues dispatchPendingState. Each listen prompt takes
 * the next queued answer and queues either onTextInput or onVoiceAborted. answer() appends replies
 * and runs queued steps until none remain. The dialog therefore stops when it waits for a key or
 * runs out of replies. The settings enable voice control, with VAT rates of 1900 and 700 and 700
 * as the last one used.
 */
package com.obtafen.epda2.main;

import com.obtafen.epda2.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The state machine asks by voice, driven as MainActivity drives it (the end of each prompt, the recogniser's answers). */
@RunWith(RobolectricTestRunner.class)
public class VoiceDialogTest {

    private EPdaFsmViewModel fsm;
    private final List<String> spoken = new ArrayList<>();
    private final List<String> listened = new ArrayList<>();
    /**
     * Steps the speech end or the recogniser would trigger; they run only from answer(), outside
     * the observers' callbacks.
     */
    private final LinkedList<Runnable> pending = new LinkedList<>();
    /**
     * Replies consumed one per listen prompt, in order; once empty, a prompt counts as aborted.
     */
    private final LinkedList<String> answers = new LinkedList<>();

    @Before
    public void start() {
        fsm = new EPdaFsmViewModel(RuntimeEnvironment.getApplication());
        Settings.Data settings = new Settings.Data();
        settings.voiceControl = true;
        // Rates are in hundredths of a percent: 1900 is spoken as 19 Prozent, 1950 as 19,50
        // Prozent.
        settings.vat1 = 1900;
        settings.vat2 = 700;
        settings.lastVat = 700;
        fsm.setSettings(settings);
        // MainActivity speaks the prompt, then the end of its speech moves the state machine on; it asks the recogniser
        fsm.getSpeech().observeForever(text -> {
            // Only non-empty text counts as a prompt.
            if (!text.isEmpty()) {
                spoken.add(text);
                fsm.clearSpeech();
                pending.add(fsm::dispatchPendingState);
            }
        });
        fsm.getListenPrompt().observeForever(prompt -> {
            if (prompt != null) {
                listened.add(prompt);
                fsm.clearListenPrompt();
                String answer = answers.poll();
                // No queued reply means the recogniser aborted; an empty string instead means it
                // heard nothing.
                pending.add(answer == null ? fsm::onVoiceAborted : () -> fsm.onTextInput(answer));
            }
        });
        fsm.startFlow();
    }

    private void answer(String... texts) {
        answers.addAll(Arrays.asList(texts));
        while (!pending.isEmpty()) pending.poll().run();
    }

    @Test
    public void cashPaymentBySpokenAmountVatAndTourType() {
        fsm.onCashPressed();
        // a word that is no amount is asked again; the VAT proposed is declined, one that the settings lack asked again
        answer("hallo", "12,50 Euro", "ja", "nein", "5 Prozent", "19 Prozent", "ja", "Krankenfahrt");
        assertEquals(Arrays.asList("Welcher Betrag?", "Nicht verstanden, bitte wiederholen.", "12 Euro 50 Cent. Ist das richtig?",
            "Mehrwertsteuer 7 Prozent. Ist das richtig?", "Welche Mehrwertsteuer?", "Diese Mehrwertsteuer gibt es nicht, bitte wiederholen.",
            "Mehrwertsteuer 19 Prozent. Ist das richtig?", "Welche Fahrtart?"), spoken);
        // the spoken tour type stands for correction until OK
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE, fsm.getState());
        assertEquals("Krankenfahrt", fsm.getThirdLineText().getValue());
        fsm.dispatchByState();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION, fsm.getState());
        // The meter carries the amount 1250, the rate 1900 and the tour type once OK commits.
        assertEquals(1250, fsm.getMeter().getDiscount());
        assertEquals(1900, fsm.getMeter().getBatchNumber());
        assertEquals("Krankenfahrt", fsm.getMeter().getNote());
    }

    @Test
    public void aSpokenVatWithAFractionIsTakenAsSaid() {
        fsm.getSettings().vat1 = 1950;
        fsm.onCashPressed();
        // 19,5 Prozent matches vat1 1950 and is read back with two decimals.
        answer("8,40 Euro", "ja", "nein", "19,5 Prozent", "ja");
        assertTrue(spoken.contains("Mehrwertsteuer 19,50 Prozent. Ist das richtig?"));
        assertEquals(1950, fsm.getMeter().getBatchNumber());
    }

    @Test
    public void nothingRecognisedThriceOrAbortedLeavesTheStepToTheKeypad() {
        fsm.onCashPressed();
        // Three empty replies fail three times, and the amount falls back to the keypad after
        // three listens.
        answer("", "", "");
        assertEquals("Bitte geben Sie den Betrag von Hand ein.", spoken.get(spoken.size() - 1));
        assertEquals(3, listened.size());
        // The keypad amount of 840 is entered, and dispatching moves on to the VAT confirmation.
        fsm.getTransaction().setValue(840);
        fsm.dispatchByState();
        // the VAT's confirmation aborted: the VAT keys choose it
        answer();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CASH_ONLINE_CHOOSE_VAT, fsm.getState());
        assertEquals(4, listened.size());
        // the dictate key asks again
        fsm.dispatchStateAction();
        // ja accepts the proposed rate, the last VAT of 700.
        answer("ja");
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE, fsm.getState());
        assertEquals(700, fsm.getMeter().getBatchNumber());
    }

    @Test
    public void vatNotRecognisedThriceIsChosenOnTheKeypad() {
        fsm.onCashPressed();
        // nothing recognised, then a word with no digits
        answer("8,40 Euro", "ja", "nein", "", "keine Ahnung", "");
        assertEquals(Arrays.asList("Welche Mehrwertsteuer?", "Nicht verstanden, bitte wiederholen.", "Nicht verstanden, bitte wiederholen.",
            "Bitte wählen Sie die Mehrwertsteuer von Hand."), spoken.subList(spoken.size() - 4, spoken.size()));
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CASH_ONLINE_CHOOSE_VAT, fsm.getState());
        // the VAT key
        fsm.loadSecondarySettings();
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE, fsm.getState());
        assertEquals(840, fsm.getMeter().getDiscount());
        assertEquals(700, fsm.getMeter().getBatchNumber());
    }

    @Test
    public void idleDialogNavigatesOrStartsThePaymentSaid() {
        fsm.dispatchStateAction();
        // A phrase starting with navigiere zu becomes the destination whole, without confirmation.
        answer("navigiere zu Hauptstraße 5");
        assertEquals("navigiere zu Hauptstraße 5", fsm.getNavigationDestination().getValue());
        // an address is confirmed first
        fsm.dispatchStateAction();
        // A bare address is confirmed first as Fahrziel Hauptbahnhof.
        answer("Hauptbahnhof", "ja");
        assertEquals("Fahrziel Hauptbahnhof. Ist das richtig?", spoken.get(spoken.size() - 1));
        assertEquals("Hauptbahnhof", fsm.getNavigationDestination().getValue());
        // a payment with its amount: the amount is only confirmed
        fsm.dispatchStateAction();
        answer("20 Euro bar", "ja");
        // The sublist skips the final prompt; 20 Euro bar announces a cash payment and confirms
        // 2000, then asks for the VAT.
        assertEquals(Arrays.asList("Barzahlung", "20 Euro 0 Cent. Ist das richtig?"), spoken.subList(spoken.size() - 3, spoken.size() - 1));
        assertEquals(2000, fsm.getMeter().getDiscount());
        assertEquals(EPdaFsmViewModel.State.PURCHASE_CASH_ONLINE_CHOOSE_VAT, fsm.getState());
    }
}
