/*
 * Opens the auto-closing alert with a caption and message through its intent factory, checks what
 * it shows, then drives its timer by idling the main looper. Rather than wait out the countdown,
 * the test moves the timer's private start time back ten seconds through reflection, so one more
 * second of idling reaches the close. A second alert then checks the close on its button, which
 * reports a different result from the automatic close.
 */
package com.obtafen.epda2.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obtafen.epda2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The auto-closing alert: its caption and text, the countdown with three beeps, and its close by itself or on its button. */
@RunWith(RobolectricTestRunner.class)
public class AutoCloseAlertTest {

    /**
     * setup() runs the activity through its whole lifecycle, so its views, its action bar title
     * and its close timer exist before any check.
     */
    private AutoCloseAlertActivity show() {
        Intent intent = AutoCloseAlertActivity.createIntent(RuntimeEnvironment.getApplication(), "Taxameter", "Die Taxameterdaten sind fehlerhaft.");
        return Robolectric.buildActivity(AutoCloseAlertActivity.class, intent).setup().get();
    }

    @Test
    public void theAlertCountsDownWithThreeBeepsAndClosesItselfOrOnItsButton() throws Exception {
        AutoCloseAlertActivity alert = show();
        assertEquals("Taxameter", alert.getSupportActionBar().getTitle().toString());
        assertEquals("Die Taxameterdaten sind fehlerhaft.", ((TextView) alert.findViewById(R.id.textViewMessageText)).getText().toString());
        TextView countdown = alert.findViewById(R.id.textViewAutoCloseNotification);
        // Both 10 and 9 are accepted, because a tick of the timer may already have run by the time
        // the text is read.
        assertTrue(countdown.getText().toString().matches("Schließt automatisch in (9|10) s"));
        // Five seconds of main-looper time cover the three beeps of the countdown, and the tone
        // generator shadow records each tone played.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());

        // ten seconds after the last touch
        Field startTime = AutoCloseAlertActivity.AutoCloseTimer.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        // Shifting startTime back by 10 000 ms makes ten seconds look already gone, so the next
        // second of idling ends the countdown.
        startTime.setLong(alert.closeTimer, startTime.getLong(alert.closeTimer) - 10_000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(alert.isFinishing());
        // A close by itself finishes with RESULT_CANCELED and marks its result intent with
        // AutomaticallyClosed set to true.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alert).getResultCode());
        assertTrue(shadowOf(alert).getResultIntent().getBooleanExtra("AutomaticallyClosed", false));

        alert = show();
        alert.findViewById(R.id.buttonClose).performClick();
        assertTrue(alert.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());
        // The button gives RESULT_OK, and this check passes whether there is no result intent at
        // all or one without the AutomaticallyClosed extra.
        assertFalse(shadowOf(alert).getResultIntent() != null && shadowOf(alert).getResultIntent().hasExtra("AutomaticallyClosed"));
    }
}
