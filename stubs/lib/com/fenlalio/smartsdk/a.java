/*
 * Replacement (the smart terminal's SDK is not served): its helpers that hand an intent to the
 * terminal's own services as a broadcast and open its payment app. Only the members the app calls.
 */
package com.fenlalio.smartsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class a {

    /** Sends the intent (the print request) to the terminal's print service. */
    public static void b(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * Opens the terminal's payment app for the payment; its result (extras "status", 0 = approved, and
     * "card_brand") comes to the activity's onActivityResult under requestCode.
     */
    public static void a(Activity activity, MyPOSPayment payment, int requestCode, boolean skipConfirmationScreen, ReceiptPrintMode printMode) {
        Intent intent = new Intent("com.fenlalio.action.PAYMENT")
                .putExtra("product_amount", payment.productAmount)
                .putExtra("currency", payment.currency.name())
                .putExtra("foreign_transaction_id", payment.foreignTransactionId)
                .putExtra("print_customer_receipt", payment.printCustomerReceipt)
                .putExtra("print_merchant_receipt", payment.printMerchantReceipt)
                .putExtra("skip_confirmation_screen", skipConfirmationScreen)
                .putExtra("receipt_print_mode", printMode.name());
        activity.startActivityForResult(intent, requestCode);
    }
}
