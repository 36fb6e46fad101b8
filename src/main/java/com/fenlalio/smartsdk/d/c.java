/*
 * IllegalArgumentException subtype carrying only a message, with no extra state.
 */
package com.fenlalio.smartsdk.d;

public class c extends IllegalArgumentException
{
    public c(String message)
    {
        super(message);
    }
}
