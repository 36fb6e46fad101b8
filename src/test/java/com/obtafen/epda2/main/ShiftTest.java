/*
 * Runs shifts against DispatchServer: begun, broken, resumed and ended by keys and menu on the
 * main screen, a shift found on a break when the app starts, and the shift screen's update. Set-up
 * gives the server the credentials and one driver and writes the same credentials and a shift
 * revenue into the app; teardown empties the server's static tables, which would otherwise carry
 * shifts into the next test. Each test compares the ordered list of commands the server received,
 * which set-up clears, so commands a test sends itself before building a screen come first. Waits
 * go through StandIns.await, which idles the main looper in 20 ms steps and fails after 30 s.
 */
package com.obtafen.epda2.main;

import android.app.Application;
import android.content.ContentValues;
import android.widget.TextView;

import com.obtafen.epda2.R;
import com.obtafen.epda2.StorageDataSource;
import com.obtafen.epda2.settings.SettingsContract;
import com.obtafen.epda2.shift.ShiftActivity;
import com.obtafen.epda2.shift.ShiftHttpClient;
import com.obtafen.epda2.shift.ShiftLoader;
import com.obtafen.ip30.core.ShiftManagement;
import com.obtafen.phone.DispatchServer;

import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.obtafen.epda2.main.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A shift begun, broken, resumed and ended from the main screen at the dispatch stand-in, and the shift screen's synchronisation. */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest {

    /**
     * Serves as the dispatch client id, the settings' SIM serial and the key of the server's shift
     * table.
     */
    static final String SIM = "8949020000123456789";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void dispatchKnowsTheDrivers() throws Exception {
        DispatchServer.start();
        DispatchServer.clientId = SIM;
        DispatchServer.password = "geheim";
        DispatchServer.drivers.put("4711", "Erika Muster");
        DispatchServer.received.clear();
        ContentValues settings = new ContentValues();
        settings.put("ManualSimSerialNumber", SIM);
        settings.put("Password", "geheim");
        app.getContentResolver().update(SettingsContract.CONTENT_URI, settings, null, null);
        // 4250 cents, shown on the shift screen as 42,50 EUR and expected to read 0 after a shift
        // end.
        new StorageDataSource(app).writeShiftRevenue(4250);
    }

    @After
    public void forget() {
        DispatchServer.drivers.clear();
        DispatchServer.shifts.clear();
        // The server's fields are static, so they are reset here; received is cleared in set-up
        // instead.
        DispatchServer.clientId = "";
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Static helpers that take the activity, since the tests drive the shift screen as well as the
     * main screen.
     */
    static void tap(android.app.Activity activity, int... buttons) {
        for (int button : buttons) activity.findViewById(button).performClick();
    }

    @Test
    public void theShiftBegunBreakCancelAndEndReachDispatchAsTheirOwnCommands() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // dispatch holds no shift: the main screen asks for the driver
        await(() -> text(main, R.id.textViewSchreenLine2).equals("Fahrer-Nr. eingeben"));
        // Driver number 4711, the one the server knows, confirmed with green; the odometer is
        // asked for next.
        tap(main, R.id.button4, R.id.button7, R.id.button1, R.id.button1, R.id.ButtonGreen);
        // 120500 typed digit by digit, then sent as odometer 120500 in the begin command.
        tap(main, R.id.button1, R.id.button2, R.id.button0, R.id.button5, R.id.button0, R.id.button0);
        assertEquals("120500 km", text(main, R.id.textViewSchreenLine3));
        tap(main, R.id.ButtonGreen);
        await(() -> text(main, R.id.TextViewSchreenLine1).equals("Bereit"));
        assertEquals("Fahrer-Nr.: 4711", text(main, R.id.textViewDriverId));
        assertEquals("Fahrer: Erika Muster", text(main, R.id.textViewDriverName));
        assertTrue(DispatchServer.shifts.get(SIM).toString().contains("driver 4711 Erika Muster, begun"));

        // Break from the menu; green on its prompt sends cancel break and returns to ready, while
        // red on the second break ends the shift.
        shadowOf(main).clickMenuItem(R.id.itemBreak);
        await(() -> text(main, R.id.textViewSchreenLine4).equals("OK: Pause beenden"));
        tap(main, R.id.ButtonGreen);
        await(() -> text(main, R.id.TextViewSchreenLine1).equals("Bereit"));
        shadowOf(main).clickMenuItem(R.id.itemBreak);
        await(() -> text(main, R.id.textViewSchreenLine4).equals("OK: Pause beenden"));
        tap(main, R.id.buttonRed);
        // the end: the revenue is cleared and the next driver is asked for, the last one offered
        await(() -> text(main, R.id.textViewSchreenLine2).equals("Fahrer-Nr. eingeben"));
        assertEquals("4711", text(main, R.id.textViewSchreenLine3));
        assertEquals(0, new StorageDataSource(app).read().taximeterShiftRevenue);
        await(() -> DispatchServer.shifts.get(SIM).toString().contains("ended"));
        // The sync comes first, sent when the screen starts and before any key is pressed.
        assertEquals(List.of("shift sync", "shift begin 4711, odometer 120500", "shift break", "shift cancel break", "shift break", "shift end"),
                DispatchServer.received);

        // a break without a shift: dispatch's refusal shows, and the driver stays
        tap(main, R.id.buttonRed);
        shadowOf(main).clickMenuItem(R.id.itemBreak);
        // With no shift at dispatch the break is refused, and the refusal's text arrives in an
        // alert.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Keine Schicht begonnen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Bereit", text(main, R.id.TextViewSchreenLine1));
        assertEquals("Fahrer-Nr.: 4711", text(main, R.id.textViewDriverId));
    }

    @Test
    public void startedAgainDuringABreakTheSynchronisationShowsTheBreakWhoseOkEndsIt() throws Exception {
        // dispatch holds the taxi's shift on a break, as the app left it when it was closed
        for (int action : new int[] {1, 4}) {
            ShiftManagement command = new ShiftManagement();
            command.action = action;
            command.shift.personId = "4711";
            command.shift.odometerReading = 120500;
            // An empty error text means the server accepted the command.
            assertEquals("", new ShiftHttpClient().sendShiftRequest(command, SIM, "geheim").getErrorText());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The provider keyed on the activity returns the view model the activity itself uses.
        EPdaFsmViewModel fsm = new ViewModelProvider(main).get(EPdaFsmViewModel.class);
        List<String> shown = new ArrayList<>();
        // Texts are collected as they are posted, since the sync's texts are replaced by the
        // break's before the await returns.
        fsm.getPrimaryText().observeForever(shown::add);
        fsm.getSecondaryText().observeForever(shown::add);
        await(() -> text(main, R.id.textViewSchreenLine4).equals("OK: Pause beenden"));
        assertTrue(shown.containsAll(List.of("Schicht synchronisieren", "Daten werden übertragen")));
        assertEquals("Pause", text(main, R.id.TextViewSchreenLine1));
        assertEquals("Abbruch: Schichtende", text(main, R.id.textViewSchreenLine3));

        tap(main, R.id.ButtonGreen);
        await(() -> text(main, R.id.TextViewSchreenLine1).equals("Bereit"));
        assertEquals("Fahrer-Nr.: 4711", text(main, R.id.textViewDriverId));
        // The two commands sent above come first, then the screen's sync, then the cancel break
        // from green.
        assertEquals(List.of("shift begin 4711, odometer 120500", "shift break", "shift sync", "shift cancel break"), DispatchServer.received);
        assertTrue(DispatchServer.shifts.get(SIM).toString().endsWith("running"));
    }

    @Test
    public void theShiftScreenShowsDispatchsShiftAfterUpdateWithTheShiftRevenue() throws Exception {
        ShiftManagement begin = new ShiftManagement();
        begin.action = 1;
        begin.shift.personId = "4711";
        begin.shift.odometerReading = 120500;
        assertEquals("", new ShiftHttpClient().sendShiftRequest(begin, SIM, "geheim").getErrorText());

        ShiftActivity screen = Robolectric.buildActivity(ShiftActivity.class).setup().get();
        // Before an update the screen has no shift to show, though the revenue from set-up already
        // reads 42,50 EUR.
        assertTrue(screen.findViewById(R.id.textViewShiftDataNotAvailable).isShown());
        assertEquals("42,50 EUR", text(screen, R.id.textViewShiftRevenue));
        tap(screen, R.id.buttonShiftUpdate);
        await(() -> text(screen, R.id.textViewInfo).equals("Schicht angefangen"));
        assertEquals("4711", text(screen, R.id.textViewDriverId2));
        assertEquals("Fahrer: Erika Muster", text(screen, R.id.textViewPersonName));
        // The shift was begun moments before, so the time since begin rounds to zero.
        assertEquals("Seit Schichtbeginn: 0 h 0 min", text(screen, R.id.textViewTimeSinceBegin));
        // Index 0 is the begin sent above; the screen's update is the second command.
        assertEquals("shift sync", DispatchServer.received.get(1));
        // ShiftCp holds the answer's shift, which ShiftLoader reads
        assertEquals("Erika Muster", new ShiftLoader(app).loadShift().personName);
    }
}
