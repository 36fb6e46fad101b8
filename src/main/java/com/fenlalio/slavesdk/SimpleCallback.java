/*
 * Callback interface with a single no-argument completion notice.
 */
package com.fenlalio.slavesdk;

public interface SimpleCallback {
    void onComplete();
}
