/*
 * Stand-in for the barcode scanner app on the phone (test scope). It is registered for the scan
 * action that MainActivity starts for a result, and answers each scan request with the code of the
 * start command `scan CODE` (given before or after the request) as SCAN_RESULT; `scan` alone: the
 * scan was cancelled.
 */
package com.obtafen.phone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.LinkedList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Scanner {

    static final String SCAN = "com.google.zxing.client.android.SCAN";
    static final LinkedList<String> codes = new LinkedList<>();
    static Activity asking;
    static Intent request;

    public static void attach(Application app) {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.phone.scanner";
        scanner.activityInfo.name = "com.phone.scanner.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN), scanner);
    }

    /** Takes a scan request that an activity started; false for any other intent. */
    static boolean take(Intent started, Activity caller) {
        if (!SCAN.equals(started.getAction())) return false;
        asking = caller;
        request = started;
        System.out.println("(phone) scanning");
        answer();
        return true;
    }

    static boolean command(List<String> words) {
        if (!words.get(0).equals("scan")) return false;
        codes.add(words.size() > 1 ? words.get(1) : null);
        answer();
        return true;
    }

    static void answer() {
        if (asking == null || codes.isEmpty()) return;
        String code = codes.removeFirst();
        Activity activity = asking;
        asking = null;
        if (code == null) shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        else shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
    }
}
