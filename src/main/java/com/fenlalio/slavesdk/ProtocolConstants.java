/*
 * Holds one static code string, assigned when the class loads.
 */
package com.fenlalio.slavesdk;

class ProtocolConstants {
    public static String approvedCode;

    static {
        approvedCode = "202";
    }
}
