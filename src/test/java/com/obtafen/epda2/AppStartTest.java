/*
 * Walks the app's start path with Robolectric. next() takes the next started screen and builds it,
 * answer() plays the phone's reply to each permission request, and setUp() fills in a SIM or
 * password screen and returns its result to the wizard. The started field links them: next()
 * stores the intent that setUp() later hands back with the result. Granted permissions and stored
 * settings carry over within one test, which the second start in the first test relies on.
 */
package com.obtafen.epda2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtafen.epda2.main.MainActivity;
import com.obtafen.epda2.settings.PermissionsActivity;
import com.obtafen.epda2.settings.SetupPasswordActivity;
import com.obtafen.epda2.settings.SetupSimActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's privacy consent, the start-up wizard (each permission, the overlay, SIM and password) and the main screen; the next start goes straight through. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last intent taken by next() or by the overlay loop; setUp() and the overlay step pass it
     * to receiveResult so the result matches its request.
     */
    Intent started;

    /** The next screen the activity started (the permission dialogs are the phone's), created and shown. */
    <T extends Activity> T next(Activity from, Class<T> screen) {
        // Permission requests also show up as started intents, so they are skipped; the loop
        // expects another intent to be queued after them.
        do started = shadowOf(from).getNextStartedActivity();
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()));
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The phone's answer to the permission the wizard asks for; after a denial Android tells the app to explain. */
    void answer(PermissionsActivity wizard, String permission, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
        // Only the first requested permission is checked, so the order of the calls below fixes
        // the order in which the wizard must ask.
        assertEquals(permission, request.requestedPermissions[0]);
        if (allow) shadowOf(app).grantPermissions(permission);
        // A denial sets the rationale flag, as Android does after a refused dialog; a grant clears
        // it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allow);
        wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Fills in a setup screen the wizard started and hands its result back. */
    void setUp(PermissionsActivity wizard, Class<? extends Activity> screen, int field, int button, String text) {
        Activity step = next(wizard, screen);
        ((EditText) step.findViewById(field)).setText(text);
        step.findViewById(button).performClick();
        // The step's own result code and intent are passed back, so the wizard sees exactly what
        // the screen returned.
        shadowOf(wizard).receiveResult(started, shadowOf(step).getResultCode(), shadowOf(step).getResultIntent());
    }

    @Test
    public void consentWizardAndMainScreenThenTheNextStartGoesStraightToTheMainScreen() {
        ConfirmPrivacyAgreementActivity consent = Robolectric.buildActivity(ConfirmPrivacyAgreementActivity.class).setup().get();
        consent.findViewById(R.id.buttonProceed).performClick();
        // Proceeding without ticking the check box shows a refusal dialog instead of moving on.
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.gui_no_privacy_agreement), shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissing the refusal leaves the consent screen open.
        assertFalse(consent.isFinishing());
        ((CheckBox) consent.findViewById(R.id.checkBoxIAgreeDataUsage)).setChecked(true);
        consent.findViewById(R.id.buttonProceed).performClick();
        assertTrue(consent.isFinishing());

        PermissionsActivity wizard = next(consent, PermissionsActivity.class);
        // The wizard asks for phone state, location, both storage permissions and audio, in that
        // order; location is denied the first time.
        answer(wizard, Manifest.permission.READ_PHONE_STATE, true);
        answer(wizard, Manifest.permission.ACCESS_FINE_LOCATION, false);
        // denied: the wizard explains, and Next asks again
        assertEquals(app.getString(R.string.gui_why_location_permissions, "EPDA"),
                ((TextView) wizard.findViewById(R.id.textViewExplanation)).getText().toString());
        // Next asks again for the denied permission rather than moving on to the next one.
        wizard.findViewById(R.id.buttonStartMainActivity).performClick();
        answer(wizard, Manifest.permission.ACCESS_FINE_LOCATION, true);
        answer(wizard, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(wizard, Manifest.permission.READ_EXTERNAL_STORAGE, true);
        answer(wizard, Manifest.permission.RECORD_AUDIO, true);
        // After the last permission the wizard opens the overlay settings; any intents queued
        // before it are skipped.
        do started = shadowOf(wizard).getNextStartedActivity();
        while (!android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction()));
        // The setting is turned on before a cancelled result comes back, as if the user enabled it
        // in the settings and pressed back.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(wizard).receiveResult(started, Activity.RESULT_CANCELED, null);
        // The SIM number and the password are saved through their screens' buttons and returned to
        // the wizard one after the other.
        setUp(wizard, SetupSimActivity.class, R.id.editTextSim, R.id.buttonSaveSim, "8949020000123456789");
        setUp(wizard, SetupPasswordActivity.class, R.id.editTextPassword, R.id.buttonSavePassword, "geheim");

        MainActivity main = next(wizard, MainActivity.class);
        assertTrue(wizard.isFinishing());
        // Runs posted main-thread work so the status line and buttons are updated before they are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("Bereit", ((TextView) main.findViewById(R.id.TextViewSchreenLine1)).getText().toString());
        // At start the cash button is enabled and button5 is disabled.
        assertTrue(main.findViewById(R.id.buttonCash).isEnabled());
        assertFalse(main.findViewById(R.id.button5).isEnabled());

        // started again: the consent is stored and nothing is asked
        consent = Robolectric.buildActivity(ConfirmPrivacyAgreementActivity.class).setup().get();
        // The stored consent makes the screen finish at once and start the wizard, which also
        // finishes at once because all permissions and settings are in place.
        assertTrue(consent.isFinishing());
        wizard = next(consent, PermissionsActivity.class);
        assertTrue(wizard.isFinishing());
        next(wizard, MainActivity.class);
    }

    @Test
    public void aPermissionDeniedWithoutADialogIsExplainedAndAskedAgainOnlyOnNext() {
        PermissionsActivity wizard = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // setup() has already made the first request, for phone state.
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        // Denied with the rationale flag unset, as when Android refuses without showing its
        // dialog.
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object means no new request was made after the denial.
        assertSame(asked, shadowOf(wizard).getLastRequestedPermission());
        assertEquals(app.getString(R.string.gui_why_telefon_state_permissions, "EPDA"),
                ((TextView) wizard.findViewById(R.id.textViewExplanation)).getText().toString());
        wizard.findViewById(R.id.buttonStartMainActivity).performClick();
        // Only pressing Next makes a new request.
        assertNotSame(asked, shadowOf(wizard).getLastRequestedPermission());
    }

    @Test
    public void nextGoesOnToTheSimSetupWhereTheOverlaySettingsCannotBeOpened() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // With checkActivities on, starting an intent that no activity handles throws, as the
        // overlay settings intent does here; the wizard then goes on to the SIM setup.
        shadowOf(app).checkActivities(true);
        PermissionsActivity wizard = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        wizard.findViewById(R.id.buttonStartMainActivity).performClick();
        next(wizard, SetupSimActivity.class);
    }
}
