/*
 * Static logging entry points that take a tag and a message; both return 0.
 */
package com.obtafen.ip30.core;

public class Logger2
{
    public static int logInfo(String tag, String msg)
    {
        return 0;
    }
    
    public static int logError(String tag, String msg)
    {
        return 0;
    }
}
