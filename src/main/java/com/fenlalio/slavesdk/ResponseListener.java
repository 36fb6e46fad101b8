/*
 * A single-method callback that receives a ResultListener through onResponse.
 */
package com.fenlalio.slavesdk;

public interface ResponseListener
{
    void onResponse(ResultListener result);
}
