/*
 * Wraps a Kotlin function so that DestinationsAdapter can hand one listener to every row's
 * binding, and onDestinationClick passes the clicked entry to that function unchanged.
 */
package com.obtafen.epda2.destinations;

import com.obtafen.epda2.database.DestinationEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * An object which dispatches click handling to a [clickListener] function.
 */
public final class DestinationClickListener
{
    public DestinationClickListener(Function1<? super DestinationEntry, Unit> clickListener)
    {
        this.clickListener = (Function1<DestinationEntry, Unit>) clickListener;
    }

    public final void onDestinationClick(DestinationEntry flight)
    {
        clickListener.invoke(flight);
    }

    private final Function1<DestinationEntry, Unit> clickListener;
}
