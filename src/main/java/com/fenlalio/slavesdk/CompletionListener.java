/*
 * A single-method callback with no arguments, called through onComplete.
 */
package com.fenlalio.slavesdk;

public interface CompletionListener
{
    void onComplete();
}
