/*
 * Hands a ShiftViewModel to a FsmRetainedFragment by setting its shiftViewModel field directly.
 */
package com.obtafen.epda2.main;

import com.obtafen.epda2.shift.ShiftViewModel;

public final class FragmentFsmBinder {
    public static void bindFsm(final FsmRetainedFragment obj, final ShiftViewModel shiftAndGpsModel) {
        obj.shiftViewModel = shiftAndGpsModel;
    }
}
