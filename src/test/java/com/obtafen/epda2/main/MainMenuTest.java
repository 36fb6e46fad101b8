/*
 * Checks that each screen entry is reachable from both the options menu and the navigation drawer,
 * that the break entry starts no screen, and that closing finishes the app only after the dialog's
 * confirm. Started activities are read from Robolectric's record of started intents, so the record
 * is drained first and then read once per click. Confirming the close also leaves a
 * StopAllServices flag in the string database.
 */
package com.obtafen.epda2.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.material.navigation.NavigationView;
import com.obtafen.epda2.PrivacyInfoActivity;
import com.obtafen.epda2.ProgramInfoActivity;
import com.obtafen.epda2.R;
import com.obtafen.epda2.database.StringDb;
import com.obtafen.epda2.ip30.Ip30MessagesActivity;
import com.obtafen.epda2.settings.SettingsActivity;
import com.obtafen.epda2.shift.ShiftActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The options menu and the drawer open the app's screens, the battery settings, and close the app (the menu asks first). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Built anew for each test, with setup() running create, start and resume.
     */
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Pops the next started intent: explicit intents yield the class name, implicit ones their
     * action, as the battery settings entry opens by action.
     */
    String opened() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void eachItemOpensItsScreenAndCloseEndsTheApp() {
        Object[][] items = {
                {R.id.itemSettings, SettingsActivity.class.getName()},
                {R.id.itemShiftManagement, ShiftActivity.class.getName()},
                {R.id.itemMessages, Ip30MessagesActivity.class.getName()},
                {R.id.itemInfo, ProgramInfoActivity.class.getName()},
                {R.id.itemPrivacy, PrivacyInfoActivity.class.getName()},
                {R.id.itemBatterySettings, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS}};
        NavigationView drawer = main.findViewById(R.id.nav_view);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        for (Object[] item : items) {
            assertTrue(shadowOf(main).clickMenuItem((Integer) item[0]));
            assertEquals(item[1], opened());
            // The same id through the drawer's menu, which must open the same screen as the
            // options menu did.
            drawer.getMenu().performIdentifierAction((Integer) item[0], 0);
            assertEquals(item[1], opened());
        }
        // the break is a step of the state machine, no screen
        assertTrue(shadowOf(main).clickMenuItem(R.id.itemBreak));
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(main).clickMenuItem(R.id.itemCloseProgram);
        assertFalse(main.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertEquals("True", StringDb.Companion.getInstance(RuntimeEnvironment.getApplication()).stringDao().getByKey("StopAllServices").getValue());
    }
}
