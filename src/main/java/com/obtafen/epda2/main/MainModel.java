/*
 * ViewModel holding a single visibility flag that starts FALSE; show and hide set it, and
 * observers read it through the read-only LiveData from getVisible. setValue must be called on the
 * main thread.
 */
package com.obtafen.epda2.main;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class MainModel extends AndroidViewModel {
    private final MutableLiveData<Boolean> visible;

    public final LiveData<Boolean> getVisible() {
        return this.visible;
    }

    public final void hide() {
        this.visible.setValue(Boolean.FALSE);
    }

    public final void show() {
        this.visible.setValue(Boolean.TRUE);
    }

    public MainModel(final Application application) {
        super(application);
        this.visible = new MutableLiveData<Boolean>(Boolean.FALSE);
    }
}
