/*
 * Assigns a ShiftViewModel to a ShiftShortInfoFragment's field from outside the fragment.
 */
package com.obtafen.epda2.shift;

public final class ShiftShortInfoFragmentInjector {
  public static void injectViewModel(ShiftShortInfoFragment fragment, ShiftViewModel viewModel) {
    fragment.shiftViewModel = viewModel;
  }
}
