/*
 * Receives either a transaction result or an error with its code, message and extra data.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

public interface TransactionCallback {

    void onResult(TransactionData result);

    void onError(int operationType, int errorCode, String message, Bundle errorData);
}
