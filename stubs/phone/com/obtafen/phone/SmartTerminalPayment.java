/*
 * Stand-in: the smart terminal's payment app (test scope), which answers the payment intent
 * com.fenlalio.action.PAYMENT that the smart SDK's payment call starts for a result. It shows the
 * amount and currency it was given, and answers as the customer does at the terminal, by the start
 * command `smart approve BRAND` (status 0 and the card's brand), `smart decline` (status 3) or
 * `smart cancel` (the payment app closed without a payment), given before or after the request.
 */
package com.obtafen.phone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

public class SmartTerminalPayment {

    static final String PAYMENT = "com.fenlalio.action.PAYMENT";
    static final LinkedList<List<String>> answers = new LinkedList<>();
    static Activity asking;
    static Intent request;

    public static void attach(Application app) {
        answers.clear();
        asking = null;
        ResolveInfo paymentApp = new ResolveInfo();
        paymentApp.activityInfo = new ActivityInfo();
        paymentApp.activityInfo.packageName = "com.fenlalio.smartpos";
        paymentApp.activityInfo.name = "com.fenlalio.smartpos.PaymentActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(PAYMENT), paymentApp);
    }

    /** Takes a payment request that an activity started; false for any other intent. */
    public static boolean take(Intent started, Activity caller) {
        if (!PAYMENT.equals(started.getAction())) return false;
        asking = caller;
        request = started;
        System.out.println(String.format(Locale.ROOT, "(payment app) %.2f %s, reference %s", started.getDoubleExtra("product_amount", 0),
                started.getStringExtra("currency"), started.getStringExtra("foreign_transaction_id")));
        answer();
        return true;
    }

    /** smart approve BRAND | smart decline | smart cancel. */
    public static boolean command(List<String> words) {
        if (!words.get(0).equals("smart") || words.size() < 2) return false;
        answers.add(words);
        answer();
        return true;
    }

    static void answer() {
        if (asking == null || answers.isEmpty()) return;
        List<String> words = answers.removeFirst();
        Activity activity = asking;
        asking = null;
        System.out.println("(payment app) " + String.join(" ", words.subList(1, words.size())));
        if (words.get(1).equals("cancel")) shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        else if (words.get(1).equals("approve")) shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("status", 0).putExtra("card_brand", words.size() > 2 ? words.get(2) : ""));
        else shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("status", 3));
    }
}
