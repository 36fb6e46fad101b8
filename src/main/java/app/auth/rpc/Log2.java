/*
 * Logging entry points that discard their arguments and always return 0.
 */
package app.auth.rpc;

public class Log2 {

    public static int logError(String tag, String msg)
    {
        return 0;
    }

    public static int logDebug(String tag, String msg)
    {
        return 0;
    }
}
