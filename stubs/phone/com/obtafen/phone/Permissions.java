/*
 * Stand-in for the phone's permission dialogs (test scope): a runtime-permission request and the
 * "display over other apps" settings screen each print what they ask, and the start commands
 * `allow` and `deny` answer the one that is open, as the person at the phone would. A denied
 * permission may then be explained by the app (the phone reports a rationale is due, as Android
 * does after a first denial). A phone started at its launcher is freshly installed: the wizard's
 * permissions are not granted yet.
 */
package com.obtafen.phone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

class Permissions {

    static Activity asking;
    static ShadowActivity.PermissionsRequest request;
    static ShadowActivity.PermissionsRequest answered;
    static Intent overlayScreen;

    static void fresh(Application app) {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(false);
    }

    /** Opens the dialog of a permission request that the top activity has made since the last answer. */
    static void poll(Activity top) {
        ShadowActivity.PermissionsRequest last = shadowOf(top).getLastRequestedPermission();
        if (last == null || last == answered || last == request) return;
        asking = top;
        request = last;
        System.out.println("(phone) asks: allow " + String.join(", ", last.requestedPermissions) + "? (allow | deny)");
    }

    /** Takes the app's start of the overlay settings screen, and of the permission dialog (poll shows that one). */
    static boolean take(Intent started, Activity caller) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) return true;
        if (!Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) return false;
        asking = caller;
        overlayScreen = started;
        System.out.println("(phone) settings screen: display over other apps for " + started.getData() + " (allow | deny)");
        return true;
    }

    static boolean command(List<String> words) {
        boolean allow = words.get(0).equals("allow");
        if (!allow && !words.get(0).equals("deny")) return false;
        Activity activity = asking;
        if (activity == null) throw new IllegalStateException("nothing is asked");
        asking = null;
        if (overlayScreen != null) {
            ShadowSettings.setCanDrawOverlays(allow);
            Intent screen = overlayScreen;
            overlayScreen = null;
            shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
            return true;
        }
        answered = request;
        request = null;
        int[] results = new int[answered.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = answered.requestedPermissions[i];
            if (allow) shadowOf(activity.getApplication()).grantPermissions(permission);
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allow);
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(answered.requestCode, answered.requestedPermissions, results);
        return true;
    }
}
