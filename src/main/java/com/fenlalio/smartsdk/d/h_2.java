/*
 * IllegalArgumentException subtype carrying only a message, with no extra state.
 */
package com.fenlalio.smartsdk.d;

public class h_2 extends IllegalArgumentException
{
    public h_2(String message)
    {
        super(message);
    }
}
