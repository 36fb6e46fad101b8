/*
 * IllegalArgumentException subtype carrying only a message, with no extra state.
 */
package com.fenlalio.smartsdk.d;

public class e_2 extends IllegalArgumentException
{
    public e_2(String message)
    {
        super(message);
    }
}
