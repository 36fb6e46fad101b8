/*
 * Two inclusive integer range tests, 1 to 4 and 0 to 4.
 */
package com.fenlalio.slavesdk;

public class RangeChecks {
    public static boolean isBetween1And4(int i) {
        return i > 00 && i <= 4;
    }

    public static boolean isBetween0And4(int i) {
        return i >= 0 && i <= 4;
    }
}
