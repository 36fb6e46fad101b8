/*
 * IllegalArgumentException subtype carrying only a message, with no extra state.
 */
package com.fenlalio.smartsdk.d;

public class d_2 extends IllegalArgumentException
{
    public d_2(String message)
    {
        super(message);
    }
}
