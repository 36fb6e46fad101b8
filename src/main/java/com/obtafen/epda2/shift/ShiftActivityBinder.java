/*
 * Injects a ShiftViewModel by assigning it straight into the activity's field.
 */
package com.obtafen.epda2.shift;

public final class ShiftActivityBinder {
    public static void bind(ShiftActivity activity, ShiftViewModel shiftViewModel) {
        activity.shiftViewModel = shiftViewModel;
    }
}
