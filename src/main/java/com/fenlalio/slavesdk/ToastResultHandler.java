/*
 * Default TransactionCallback that ignores results and shows each error message in one shared
 * toast. It posts to the main looper so the toast is touched on the UI thread even when errors
 * arrive from a worker thread.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

class ToastResultHandler implements TransactionCallback {

    final Toast toast;

    ToastResultHandler(PaymentSdk outer, Toast toast) {
        this.toast = toast;
    }

    @Override
    public void onResult(final TransactionData result) {}

    @Override
    public void onError(int operationType, int errorCode, final String message, Bundle errorData) {
        try {
            new Handler(Looper.getMainLooper()).post(new ToastShowRunnable(this, message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
