/*
 * Drives the SIM and password setup screens under Robolectric. Each test builds the screen, types
 * into its text field, presses its save button, and then checks the finishing state, the result
 * intent and the stored settings through SettingsStore. The "AllowToChangeSettings" extra decides
 * whether the SIM screen writes the serial to the settings provider or only hands it back in the
 * result intent.
 */
package com.obtafen.epda2.settings;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obtafen.epda2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The setup steps: the SIM serial and the password go into the settings provider. */
@RunWith(RobolectricTestRunner.class)
public class SetupStepsTest {

    /**
     * Reads the same provider the screens write to, through the shared Robolectric application.
     */
    private final SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());

    /**
     * Builds the activity with the given intent and runs it through create, start and resume. It
     * then sets the text of the field id, clicks the button id and returns the activity, so the
     * caller can inspect whether it is finishing and what result it set.
     */
    private Activity enter(Class<? extends Activity> screen, Intent intent, int field, int button, String text) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        return activity;
    }

    @Test
    public void wizardStoresTheSimAndTheSettingsScreenOnlyGetsItBack() {
        Intent wizard = new Intent(RuntimeEnvironment.getApplication(), SetupSimActivity.class).putExtra("AllowToChangeSettings", true);
        // The serial is typed with spaces, and the test expects it without them both in the "Sim"
        // result extra and in manualSimSerialNumber.
        Activity activity = enter(SetupSimActivity.class, wizard, R.id.editTextSim, R.id.buttonSaveSim, "8949 0200 0012 3456 789");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("8949020000123456789", shadowOf(activity).getResultIntent().getStringExtra("Sim"));
        assertEquals("8949020000123456789", store.loadSettings().manualSimSerialNumber);

        // With AllowToChangeSettings false and a "Sim" extra, the screen must fill its field from
        // the extra when it opens.
        Intent settingsScreen = new Intent(RuntimeEnvironment.getApplication(), SetupSimActivity.class)
                .putExtra("AllowToChangeSettings", false).putExtra("Sim", "8949020000123456789");
        activity = Robolectric.buildActivity(SetupSimActivity.class, settingsScreen).setup().get();
        assertEquals("8949020000123456789", ((EditText) activity.findViewById(R.id.editTextSim)).getText().toString());
        // A value entered in this mode comes back only in the result intent; the stored serial
        // stays the one the wizard run saved above.
        activity = enter(SetupSimActivity.class, settingsScreen, R.id.editTextSim, R.id.buttonSaveSim, "1111");
        assertEquals("1111", shadowOf(activity).getResultIntent().getStringExtra("Sim"));
        assertEquals("8949020000123456789", store.loadSettings().manualSimSerialNumber);
    }

    @Test
    public void passwordIsStoredAndAnEmptyOneIsRefused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupPasswordActivity.class);
        // An empty password is refused: the screen stays open and the stored password keeps its
        // empty default.
        Activity activity = enter(SetupPasswordActivity.class, intent, R.id.editTextPassword, R.id.buttonSavePassword, "");
        assertFalse(activity.isFinishing());
        assertEquals("", store.loadSettings().password);

        // A fresh activity from the same intent; this time the screen finishes with RESULT_OK and
        // the text is stored.
        activity = enter(SetupPasswordActivity.class, intent, R.id.editTextPassword, R.id.buttonSavePassword, "geheim");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("geheim", store.loadSettings().password);
    }
}
