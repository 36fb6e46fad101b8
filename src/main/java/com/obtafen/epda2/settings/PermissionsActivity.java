/*
 * Walks the user through a fixed list of runtime permissions one at a time, then runs a chain of
 * setup steps (SIM serial, password, taximeter), and finally starts MainActivity and finishes
 * itself. mCurrentPermissionIndex is the shared cursor. onCreate skips entries already granted,
 * CheckPermissions asks for the current one, and onRequestPermissionsResult, onActivityResult and
 * the Next button either move the cursor on or ask again. Each NextStep method either launches a
 * setup activity for a result or calls the following step directly, and onActivityResult resumes
 * the chain at the step matching the request code.
 */
package com.obtafen.epda2.settings;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtafen.epda2.Debug;
import com.obtafen.epda2.R;
import com.obtafen.epda2.main.MainActivity;

public class PermissionsActivity extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult; they differ from
     * PERMISSION_REQUEST_ID, which comes back through onRequestPermissionsResult instead.
     */
    public static final int SETUP_SIM_ACTIVITY_REQUEST_CODE = 2;
    public static final int SETUP_PASSWORD_ACTIVITY_REQUEST_CODE = 3;
    public static final int SETUP_TAXIMETER_ACTIVITY_REQUEST_CODE = 4;
    public static final int SETUP_PERMISSION_SYSTEMALERTWINDOWS = 5;
    /**
     * Index of the entry being asked for. It moves forward only once that permission is granted
     * (the overlay also once it can no longer be asked for), and equal to the array length means
     * every entry is done.
     */
    int mCurrentPermissionIndex = 0;
    /**
     * Counts openings of the overlay settings screen; once it reaches 5, or a launch has failed,
     * CheckOverlayPermission stops opening it and skips the overlay entry.
     */
    int mCheckPermissionsSystemOverlayCount = 0;
    boolean mCheckPermissionsSystemOverlayFailed = false;
    public static final String LOG_TAG = "ePDA-permissions";

    public static final int PERMISSION_REQUEST_ID = 101;

    /**
     * Reads the flag LaunchMainActivity2 puts into the MainActivity intent; false when the extra
     * is absent.
     */
    public static boolean ParentLaunchedFromHistroy(Intent launchingIntent){
        return launchingIntent.getBooleanExtra("ParentLaunchedFromHistory", false);
    }

    /**
     * One step of the permission walk. granted is a cache filled only by IsCurrentPermissionSet
     * for normal permissions; the overlay entry's flag is never set, so it is checked live each
     * time.
     */
    final static class PermissionEntry
    {
        String permissionName;
        String explanation;
        boolean granted = false;
    }

    PermissionEntry mPermissionEtnries[];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ask_for_permissions_layout);

        // On API 21 and below the whole permission walk is bypassed and the setup chain starts at
        // once.
        if(Build.VERSION.SDK_INT <= 21) {
            NextStepAfterPermissionsSetup();
            return;
        }

        // Must run before the loop below, which indexes the array built here.
        InitPermissionsEntries();

        //skip entries which already have permissions
        while(mCurrentPermissionIndex < mPermissionEtnries.length &&
                IsCurrentPermissionSet())
            mCurrentPermissionIndex++;

        // Reached when every entry was already granted, e.g. on API 26 all six pass, the index
        // ends at 6, and no permission UI is shown.
        if(mCurrentPermissionIndex == mPermissionEtnries.length) {
            NextStepAfterPermissionsSetup();
            return;
        }

        // show_why true lets this first request show the rationale text instead of the system
        // dialog when the system says a rationale is due.
        CheckPermissions(true);
    }

    /**
     * Asks for the entry at the cursor. Returns true when the index is past the end, the entry is
     * cached as granted, or the overlay screen was opened or failed to open; returns false when a
     * dialog was requested, an explanation shown or the overlay entry skipped.
     */
    boolean CheckPermissions(boolean show_why)
    {
        if(mCurrentPermissionIndex >= mPermissionEtnries.length) {
            Log.e(LOG_TAG, "Wrong index in Check Permissions");
            return true;
        }

        PermissionEntry e = mPermissionEtnries[mCurrentPermissionIndex];
        if(!e.granted) {
            if(e.permissionName.equals(Manifest.permission.SYSTEM_ALERT_WINDOW))
                return CheckOverlayPermission(e);
            else
                return CheckNormalPermission(e, show_why);
        }
        return true;
    }

    boolean CheckNormalPermission(PermissionEntry e, boolean show_why) {
        // With show_why false, as from the Next button, the rationale is skipped and the dialog
        // requested, so after reading the explanation the user gets the dialog on Next.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, e.permissionName) && show_why) {
            // Show an expanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            TextView tv = findViewById(R.id.textViewExplanation);
            tv.setText(e.explanation);
            return false;
        } else {
            // No explanation needed, we can request the permission.
            String permArray[] = new String[1];
            permArray[0] = e.permissionName;

            // Both branches deliver the answer to onRequestPermissionsResult under
            // PERMISSION_REQUEST_ID, one permission per request.
            if(Build.VERSION.SDK_INT >= 23)
                requestPermissions(permArray, PERMISSION_REQUEST_ID);
            else
                ActivityCompat.requestPermissions(this, permArray, PERMISSION_REQUEST_ID);
            return false;
        }
    }

    boolean CheckOverlayPermission(PermissionEntry e) {
        boolean grantedSystemAlertWindows = IsCheckOverlayPermissionGranted();
        Log.d("PermissionTests", "checkAndRequestPermissions Overlays: " + grantedSystemAlertWindows);

        // The screen is offered only while fewer than five attempts were made, no launch failed
        // and the overlay is still not granted. Example: after the fifth opening the count is 5,
        // so the next call takes the else branch and moves past the entry.
        boolean needToShow = (mCheckPermissionsSystemOverlayCount < 5) && !mCheckPermissionsSystemOverlayFailed;
        needToShow &= !grantedSystemAlertWindows;
        if (needToShow) {
            TextView tv = findViewById(R.id.textViewExplanation);
            tv.setText(e.explanation);

            String pack = "package:";
            pack += getPackageName();
            Uri uri = Uri.parse(pack);
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
            try {
                // The count rises before the launch, so a throwing launch still counts; the
                // failure flag then ends further attempts anyway.
                mCheckPermissionsSystemOverlayCount++;
                startActivityForResult(intent, SETUP_PERMISSION_SYSTEMALERTWINDOWS);
                return true;
            } catch (SecurityException se) {
                Log.e("PermissionTests", "checkAndRequestPermissions ACTION_MANAGE_OVERLAY_PERMISSION" + se);
                mCheckPermissionsSystemOverlayFailed = true;
                return true;
            } catch (ActivityNotFoundException anf) {
                Log.e("PermissionTests", "checkAndRequestPermissions ACTION_MANAGE_OVERLAY_PERMISSION" + anf);
                mCheckPermissionsSystemOverlayFailed = true;
                return true;
            }
        } else {
            // Granted, or the attempts are used up or the screen cannot be opened: go on.
            mCurrentPermissionIndex++;

            // The overlay is the last entry built by InitPermissionsEntries, so moving past it
            // reaches the end and starts the setup chain.
            if (mCurrentPermissionIndex == mPermissionEtnries.length)
                NextStepAfterPermissionsSetup();
        }
        return false;
    }


    /**
     * Below API 23 there is no overlay check, so the permission counts as granted. The
     * android.provider prefix is needed because this package has its own Settings class.
     */
    boolean IsCheckOverlayPermissionGranted()
    {
        boolean ret = true;
        if(Build.VERSION.SDK_INT >= 23)
            ret = android.provider.Settings.canDrawOverlays(this);
        return ret;
    }

    void InitPermissionsEntries()
    {
        mPermissionEtnries = null;

        // API 26 and later get a sixth entry for the overlay; the array order is the order in
        // which permissions are asked.
        if(Build.VERSION.SDK_INT >= 26)
            mPermissionEtnries = new PermissionEntry[6];
        else
            mPermissionEtnries = new PermissionEntry[5];

        mPermissionEtnries[0] = new PermissionEntry();
        mPermissionEtnries[0].permissionName = Manifest.permission.READ_PHONE_STATE;
        mPermissionEtnries[0].explanation = getString(R.string.gui_why_telefon_state_permissions, getString(R.string.app_name));

        mPermissionEtnries[1] = new PermissionEntry();
        mPermissionEtnries[1].permissionName = Manifest.permission.ACCESS_FINE_LOCATION;
        mPermissionEtnries[1].explanation = getString(R.string.gui_why_location_permissions, getString(R.string.app_name));

        mPermissionEtnries[2] = new PermissionEntry();
        mPermissionEtnries[2].permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        mPermissionEtnries[2].explanation = getString(R.string.gui_why_write_external_storage_permissions, getString(R.string.app_name));

        mPermissionEtnries[3] = new PermissionEntry();
        mPermissionEtnries[3].permissionName = Manifest.permission.READ_EXTERNAL_STORAGE;
        mPermissionEtnries[3].explanation = getString(R.string.gui_why_read_external_storage_permissions, getString(R.string.app_name));

        mPermissionEtnries[4] = new PermissionEntry();
        mPermissionEtnries[4].permissionName = Manifest.permission.RECORD_AUDIO;
        mPermissionEtnries[4].explanation = getString(R.string.gui_why_record_audio_permissions, getString(R.string.app_name));


        if(mPermissionEtnries.length >= 6) {
            mPermissionEtnries[5] = new PermissionEntry();
            mPermissionEtnries[5].permissionName = Manifest.permission.SYSTEM_ALERT_WINDOW;
            mPermissionEtnries[5].explanation = getString(R.string.gui_why_alert_window_permissions, getString(R.string.app_name));
        }
    }

    /**
     * Precondition: the index is below the array length, which the onCreate loop checks first. A
     * grant found for a normal permission is cached in the entry, while the overlay result is
     * returned without caching.
     */
    boolean IsCurrentPermissionSet()
    {
        if(mPermissionEtnries[mCurrentPermissionIndex].granted)
            return true;

        PermissionEntry e = mPermissionEtnries[mCurrentPermissionIndex];
        if(e.permissionName.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            if(Build.VERSION.SDK_INT >= 23)
                return  android.provider.Settings.canDrawOverlays(this);
            else
                return  true;
        }

        e.granted = ContextCompat.checkSelfPermission(this, e.permissionName) == PackageManager.PERMISSION_GRANTED;
        return e.granted;
    }

    /**
     * Passes false so the rationale text already on screen is not set again; the dialog is
     * requested or the overlay screen reopened instead.
     */
    public void onNextClicked(View view) {
        CheckPermissions(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_ID) {
            // If request is cancelled, the result arrays are empty.

            if (grantResults.length == 0)
                return;

            // A denial leaves the index unchanged and shows the explanation; Next asks for the same
            // permission again. Asking at once would loop where the system denies without a dialog.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                mCurrentPermissionIndex++;
            else {
                TextView tv = findViewById(R.id.textViewExplanation);
                tv.setText(mPermissionEtnries[mCurrentPermissionIndex].explanation);
                return;
            }

            // After a grant the next entry is asked at once, or the chain starts when the last one
            // was granted.
            if(mCurrentPermissionIndex == mPermissionEtnries.length)
                NextStepAfterPermissionsSetup();
            else if(mCurrentPermissionIndex < mPermissionEtnries.length) {
                CheckPermissions(true);
            }
        }
    }

    /**
     * Start of the setup chain after permissions. Each Need check reads the settings afresh
     * through a new SettingsStore rather than holding a copy.
     */
    void NextStepAfterPermissionsSetup() {
        StoreSimBeforeAndroid10Update();
        if(NeedToSetupSimManually()) {
            LaunchManualSimSetup();
        } else {
            NextStepAfterManualSimSetup();
        }
    }

    //before Android 10 copies the read SIM serial number into the manual one if that is still empty
    void StoreSimBeforeAndroid10Update() {
        SettingsStore store = new SettingsStore(this);
        Settings.Data data = store.loadSettings();
        if((data.manualSimSerialNumber == null || data.manualSimSerialNumber.length() == 0) && Settings.isBeforeAndroid10()) {
            if(data.deviceId != null && !data.deviceId.isEmpty())
                store.updateManualSimSerialNumber(data.deviceId);
        }
    }

    /**
     * True only on Android 10 or later with no manual serial saved, so on earlier versions this
     * step never runs.
     */
    boolean NeedToSetupSimManually() {
        SettingsStore store = new SettingsStore(this);
        Settings.Data data = store.loadSettings();
        if(Settings.isAndroid10OrLater() &&
                (data.manualSimSerialNumber == null || data.manualSimSerialNumber.length() == 0))
            return true;
        return false;
    }

    void LaunchManualSimSetup() {
        Intent intent = new Intent(this, SetupSimActivity.class);
        intent.putExtra("AllowToChangeSettings", true);
        startActivityForResult(intent, SETUP_SIM_ACTIVITY_REQUEST_CODE);
    }

    void NextStepAfterManualSimSetup() {
        if(NeedToSetupPassword())
            LaunchPasswordSetup();
        else
            NextStepAfterPasswordSetup();
    }

    /**
     * A null or empty saved password sends the user to the password setup.
     */
    boolean NeedToSetupPassword() {
        SettingsStore store = new SettingsStore(this);
        Settings.Data data = store.loadSettings();
        if(data.password == null || data.password.length() == 0)
            return true;
        return false;
    }

    void LaunchPasswordSetup() {
        Intent intent = new Intent(this, SetupPasswordActivity.class);
        startActivityForResult(intent, SETUP_PASSWORD_ACTIVITY_REQUEST_CODE);
    }

    void NextStepAfterPasswordSetup() {
        if(NeedToSetupTaximter()) {
            LaunchTaximeterSetup();
        } else {
            NextStepAfterTaximeterSetup();
        }
    }

    /**
     * Returns false, so the chain goes from password setup straight to
     * NextStepAfterTaximeterSetup.
     */
    boolean NeedToSetupTaximter() {
        return false;
    }

    void LaunchTaximeterSetup() {
        Intent intent = new Intent(this, SetupTaximeter.class);
        startActivityForResult(intent, SETUP_TAXIMETER_ACTIVITY_REQUEST_CODE);
    }

    void NextStepAfterTaximeterSetup() {
        LaunchMainActivity2();
    }

    void LaunchMainActivity2() {
        SetupDebugLogger();
        Intent intent = new Intent(this, MainActivity.class);
        // Passes on whether this activity was itself started from the recents list, tested through
        // its own launch flags.
        intent.putExtra("ParentLaunchedFromHistory", (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
        startActivity(intent);
        // Finishing removes this activity from the back stack, so leaving MainActivity does not
        // return here.
        finish();
    }

    void LaunchMainActivity() {
        SetupDebugLogger();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("ParentLaunchedFromHistory", (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Any result other than RESULT_OK reopens the same setup screen, for SIM and password
            // alike, so the chain moves on only after it reports success.
            case SETUP_SIM_ACTIVITY_REQUEST_CODE: {
                if(resultCode == RESULT_OK) {
                    NextStepAfterManualSimSetup();
                } else {
                    LaunchManualSimSetup();
                }
            } break;
            case SETUP_PASSWORD_ACTIVITY_REQUEST_CODE: {
                if(resultCode == RESULT_OK) {
                    NextStepAfterPasswordSetup();
                } else {
                    LaunchPasswordSetup();
                }
            } break;
            case SETUP_TAXIMETER_ACTIVITY_REQUEST_CODE: {
                // The taximeter result code is not checked; any return moves on to MainActivity.
                NextStepAfterTaximeterSetup();
            } break;
            // The index advances only when the overlay was granted. Otherwise nothing more happens
            // until Next is pressed, which opens the settings screen again while attempts are
            // left, and goes on without the overlay once they are used up.
            case SETUP_PERMISSION_SYSTEMALERTWINDOWS: {
                // Checked live, not through the entry's granted flag, which the overlay never
                // sets.
                boolean granted = IsCheckOverlayPermissionGranted();
                if(granted)
                    mCurrentPermissionIndex++;

                if (mCurrentPermissionIndex == mPermissionEtnries.length)
                    NextStepAfterPermissionsSetup();
            } break;
        }
    }

    /**
     * Flushes the shared Debug instance before the handover to MainActivity.
     */
    void SetupDebugLogger() {
        Debug dl = Debug.getInstance();
        dl.flush();
    }
}
