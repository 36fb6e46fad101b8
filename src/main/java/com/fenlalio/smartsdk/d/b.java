/*
 * IllegalArgumentException subtype carrying only a message, with no extra state.
 */
package com.fenlalio.smartsdk.d;

public class b extends IllegalArgumentException
{
    public b(String message)
    {
        super(message);
    }
}
