/*
 * Callback interface that hands one integer result back to the caller.
 */
package com.fenlalio.slavesdk;

public interface ResultCallback {
    void onResult(int result);
}
