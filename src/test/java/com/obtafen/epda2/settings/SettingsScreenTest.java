/*
 * Drives SettingsActivity against PaymentServer. Before each test the server is started, the
 * terminal number is registered with the password geheim, and the store's manual SIM serial is set
 * to that number. The two tests then cover saving and reopening, Back with unsaved changes, and
 * the VAT download. The server's VAT fields are static and a test changes them, so they are reset
 * to 1900 and 700 after each test, together with stopping the server.
 */
package com.obtafen.epda2.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtafen.epda2.R;
import com.obtafen.epda2.ip30.Ip30MessengerService;
import com.obtafen.phone.PaymentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: save and reopen, back with unsaved changes, the VAT download from the payment server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Reads and writes the settings the screen itself loads and saves.
     */
    private final SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() throws Exception {
        PaymentServer.start();
        PaymentServer.terminals.put("8949020000123456789", "geheim");
        store.updateManualSimSerialNumber("8949020000123456789");
    }

    @After
    public void stopServer() {
        PaymentServer.stop();
        PaymentServer.vat1 = 1900;
        PaymentServer.vat2 = 700;
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Selects the item by its visible label; if no item matches, the selection stays.
     */
    private void select(Activity screen, int id, String label) {
        Spinner spinner = screen.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) spinner.setSelection(i);
        }
    }

    private String download(SettingsActivity screen) throws InterruptedException {
        screen.findViewById(R.id.ButtonDownloadVatSettings).performClick();
        // Polls up to 1000 times at 10 ms, about ten seconds, until the client has a result, then
        // reads the latest alert's message.
        for (int i = 0; i < 1000 && screen.httpClient.lastResult == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void savedSettingsShowOnReopeningAndBackAsksBeforeDroppingChanges() {
        Settings.Data data = store.loadSettings();
        // Stored off, so the click below turns the messenger on and saving starts
        // Ip30MessengerService.
        data.useIp30Messenger = false;
        store.saveSettings(data);
        SettingsActivity screen = open();
        select(screen, R.id.SpinnerPrinter, "Bixolon SPP-R210");
        select(screen, R.id.SpinnerServerId, "Boncard");
        screen.findViewById(R.id.checkBoxUseIp30Messenger).performClick();
        screen.findViewById(R.id.ButtonSaveSettings).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Ip30MessengerService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        // The spinner labels are stored as a shorter printer name and a lower-case server id.
        assertEquals("SPP-R210", store.loadSettings().printerName);
        assertEquals("boncard", store.loadSettings().serverId);

        screen = open();
        assertEquals("Bixolon SPP-R210", ((Spinner) screen.findViewById(R.id.SpinnerPrinter)).getSelectedItem().toString());
        assertEquals("Boncard", ((Spinner) screen.findViewById(R.id.SpinnerServerId)).getSelectedItem().toString());
        select(screen, R.id.SpinnerPrinter, "Kein Drucker");
        // Back with an unsaved change asks first; the negative button drops the change and closes,
        // so the saved printer remains.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals("SPP-R210", store.loadSettings().printerName);
    }

    @Test
    public void vatDownloadFillsBothRatesOrShowsWhyNot() throws Exception {
        PaymentServer.vat1 = 1600;
        PaymentServer.vat2 = 500;
        SettingsActivity screen = open();
        ((TextView) screen.findViewById(R.id.EditTextPassword)).setText("geheim");
        // Server rates 1600 and 500 are shown as 16% and 5%, both in the dialog and on the screen.
        assertEquals("MwSt. 1: 16%, MwSt. 2: 5%", download(screen));
        assertEquals("MwSt. 1: 16%, MwSt. 2: 5%", ((TextView) screen.findViewById(R.id.textViewVatValues)).getText().toString());
        // The downloaded rates reach the store only when saved.
        screen.findViewById(R.id.ButtonSaveSettings).performClick();
        assertEquals(1600, store.loadSettings().vat1);
        assertEquals(500, store.loadSettings().vat2);

        screen = open();
        ((TextView) screen.findViewById(R.id.EditTextPassword)).setText("falsch");
        // A wrong password gets the server's refusal message.
        assertEquals("ClientID oder Passwort falsch", download(screen));

        PaymentServer.stop();
        // With the server stopped, the download fails with a transfer error.
        assertEquals("Fehler beim Übertragen von Einstellungen", download(open()));
    }
}
