/*
 * Maps a Boolean LiveData value to View.VISIBLE when true and View.GONE when false, for use with
 * Transformations.map through one shared INSTANCE.
 */
package com.obtafen.epda2.mypos;

import android.view.View;

final class VisibilityMapper<I, O> implements androidx.arch.core.util.Function {
    static public final VisibilityMapper INSTANCE = new VisibilityMapper<>();

    @Override
    public Object apply(Object o) {
        return toVisibility((Boolean) o);
    }

    public final int toVisibility(Boolean it) {
        return it.booleanValue() ? View.VISIBLE : View.GONE;
    }
}
