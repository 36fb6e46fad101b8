/*
 * Callback interface that receives one result string per onResult call.
 */
package com.fenlalio.slavesdk;

public interface ResultListener {
    void onResult(String result);
}
