package com.obtafen.epda2.taximeter;

import android.database.ContentObserver;
import android.os.Handler;

import androidx.loader.content.Loader;

/**
 * Tells the loader that the content it watches has changed.
 */
class LoaderContentObserver extends ContentObserver {
    private final Loader<?> loader;

    LoaderContentObserver(Loader<?> loader, Handler handler) {
        super(handler);
        this.loader = loader;
    }

    @Override
    public void onChange(boolean selfChange) {
        loader.onContentChanged();
    }
}
