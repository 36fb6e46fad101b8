/*
 * Sets the fragment's viewModel field from outside the class, so that field has to be visible
 * within this package.
 */
package com.obtafen.epda2.destinations;

public final class DestinationsFragmentInjector {

    public static void injectViewModel(DestinationsFragment fragment, DestinationsViewModel destinationsViewModel) {
        fragment.viewModel = destinationsViewModel;
    }

}
