/*
 * IllegalArgumentException subtype carrying only a message, with no extra state.
 */
package com.fenlalio.smartsdk.d;

public class f_2 extends IllegalArgumentException
{
    public f_2(String message)
    {
        super(message);
    }
}
