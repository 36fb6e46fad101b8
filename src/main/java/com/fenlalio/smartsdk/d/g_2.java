/*
 * IllegalArgumentException subtype carrying only a message, with no extra state.
 */
package com.fenlalio.smartsdk.d;

public class g_2 extends IllegalArgumentException
{
    public g_2(String message)
    {
        super(message);
    }
}
