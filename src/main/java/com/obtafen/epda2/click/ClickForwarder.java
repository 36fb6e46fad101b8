/*
 * Binds a fixed position to a view's click listener, so each click calls the shared ClickHandler
 * with that position and the clicked view.
 */
package com.obtafen.epda2.click;

import android.view.View;

public final class ClickForwarder implements View.OnClickListener {
    final int position;
    final ClickHandler callback;

    public ClickForwarder(ClickHandler callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        callback.handleClick(position, view);
    }

    public interface ClickHandler{
        void handleClick(int position, View view);
    }


}
