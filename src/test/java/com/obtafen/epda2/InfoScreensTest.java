/*
 * Starts the program-info, privacy-info and battery-settings activities under Robolectric and
 * checks their texts and status views. The SIM number is first stored through the settings
 * provider so the program-info screen finds it at creation. The battery test changes the power
 * manager's exemption between the button click and the delivered result.
 */
package com.obtafen.epda2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.obtafen.epda2.settings.SettingsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The info screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads a TextView's text as a String; a wrong id or a view of another type fails with an
     * exception.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void programInfoShowsTheVersionAndTheStoredSimInGroups() {
        ContentValues values = new ContentValues();
        values.put("ManualSimSerialNumber", "8949020000123456789");
        // Stored before the activity is built, since the screen is expected to show the value as
        // soon as it is set up.
        context.getContentResolver().update(SettingsContract.CONTENT_URI, values, null, null);

        Activity activity = Robolectric.buildActivity(ProgramInfoActivity.class).setup().get();
        assertEquals("Version 0.3.237", text(activity, R.id.TextViewProgramInfoP1));
        // The 19 digits are shown in groups of four, the last group holding the remaining three.
        assertEquals("SIM-Karte (von Hand eingegeben): 8949 0200 0012 3456 789", text(activity, R.id.TextViewProgramInfoP2));
        assertEquals(context.getString(R.string.gui_privacy_info),
                text(Robolectric.buildActivity(PrivacyInfoActivity.class).setup().get(), R.id.textViewPrivacyInfo));
    }

    @Test
    public void batterySettingsShowWhetherTheAppIsExempt() {
        Activity activity = Robolectric.buildActivity(BatterySettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewBatterySettingsStatusBad).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewBatterySettingsStatusGood).getVisibility());

        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        activity.findViewById(R.id.buttonChangeBatterySettings).performClick();
        // The result is RESULT_CANCELED, yet the status views switch, so the screen rereads the
        // exemption whatever the result code.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewBatterySettingsStatusGood).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewBatterySettingsStatusBad).getVisibility());
    }
}
