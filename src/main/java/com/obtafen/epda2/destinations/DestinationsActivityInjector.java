/*
 * Sets the activity's destinationsViewModel field from outside the class, so that field has to be
 * visible within this package.
 */
package com.obtafen.epda2.destinations;

public final class DestinationsActivityInjector {

    public static void injectViewModel(DestinationsActivity activity, DestinationsViewModel destinationsViewModel) {
        activity.destinationsViewModel = destinationsViewModel;
    }

}
