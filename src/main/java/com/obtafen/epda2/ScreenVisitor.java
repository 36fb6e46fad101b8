package com.obtafen.epda2;

import com.obtafen.epda2.destinations.DestinationsActivity;
import com.obtafen.epda2.destinations.DestinationsFragment;
import com.obtafen.epda2.main.FsmRetainedFragment;
import com.obtafen.epda2.shift.ShiftActivity;
import com.obtafen.epda2.shift.ShiftShortInfoFragment;

/**
 * The application's component (DaggerAppComponent), as EpdaApplication keeps it: each call fills in
 * the view model of one screen.
 */
public interface ScreenVisitor {
    void visitApplication(EpdaApplication application);

    void visitDestinationsActivity(DestinationsActivity destinationsActivity);

    void inject(DestinationsFragment destinationsFragment);

    void inject(ShiftActivity shiftActivity);

    void inject(ShiftShortInfoFragment shiftShortInfoFragment);

    void inject(FsmRetainedFragment fsmRetainedFragment);
}
