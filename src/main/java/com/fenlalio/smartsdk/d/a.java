/*
 * Unchecked exception carrying only a message; adds no state or behavior.
 */
package com.fenlalio.smartsdk.d;

public class a extends RuntimeException
{
    public a(String message)
    {
        super(message);
    }
}
