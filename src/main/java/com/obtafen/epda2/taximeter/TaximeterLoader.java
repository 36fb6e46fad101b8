/*
 * Runs the taximeter service for the loader's lifetime and watches the taximeter's state and
 * records content. onStartLoading creates a fresh state and adapter, starts the service with
 * Bluetooth options read from settings, and registers one observer on both URIs. onStopLoading
 * removes the observer, drops any binding and clears the started flag, so the next start repeats
 * the whole setup. onReset runs this stop path before the base reset. Only the connection's
 * callbacks set the binder and the bound flag.
 */
package com.obtafen.epda2.taximeter;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;

import androidx.loader.content.Loader;

import com.obtafen.epda2.Debug;
import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsStore;
import com.obtafen.taximeter.TaximeterCp;
import com.obtafen.taximeter.TaximeterCpAdapter;
import com.obtafen.taximeter.TaximeterService;
import com.obtafen.taximeter.TaximeterState;
import com.obtafen.util.BluetoothConnector;

/**
 * Starts the taximeter service and watches its state and records URIs; onStopLoading() releases observers and
 * the binding.
 */
public class TaximeterLoader extends Loader<TaximeterState> {
    TaximeterState state;
    TaximeterService.LocalBinder binder;
    TaximeterCpAdapter adapter;
    /**
     * new Handler() binds to the Looper of the thread that constructs the loader, so observer
     * callbacks are delivered on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Guards onStartLoading(): the service start and observer registration run only while this is false.
     */
    private boolean started = false;
    boolean bound = false;
    ContentObserver contentObserver;
    Debug debug;

    public TaximeterLoader(Context context) {
        super(context);

        debug = Debug.getInstance();

        debug.logDebug("ePOS-taximeter-loader", "Loader created");

        String info = String.format("Taximeter library\n");
        debug.logDebug("ePOS-taximeter-loader", info);
    }

    /**
     * Stores the binder and sets bound when the system reports a connection. onServiceDisconnected
     * clears bound but keeps the binder reference.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (TaximeterService.LocalBinder)service;
            bound = true;
            debug.logDebug("ePOS-taximeter-loader", "Bound to the service");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    @Override
    protected void onReset() {
        debug.logDebug("ePOS", "Loader resetted.");
        // Stopping first removes the observer and the binding, and only then does the base class
        // reset its state.
        onStopLoading();
        super.onReset();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (!started) {
            started = true;
            state = new TaximeterState();
            adapter = new TaximeterCpAdapter(getContext());

            debug.logDebug("ePOS-taximeter-loader", "onStartLoading: Start service");
            startTaximeterService();
            registerObservers();
        }
    }

    @Override
    public void onStopLoading() {
        debug.logDebug("ePOS", "Loader stopped.");

        // The observer goes before unbinding, and started is cleared last. A later onStartLoading
        // therefore sees false and recreates the state, the adapter, the service start and the
        // observers.
        unregisterObservers();
        unbindTaximeterService();
        started = false;
        super.onStopLoading();
    }

    void registerObservers() {
        ContentResolver resolver = getContext().getContentResolver();
        contentObserver = new LoaderContentObserver(this, handler);
        // notifyForDescendants is true, so changes to URIs below the state and records URIs also
        // notify. One observer instance serves both, so a single unregister removes both
        // registrations.
        resolver.registerContentObserver(TaximeterCp.stateUri(), true, contentObserver);
        resolver.registerContentObserver(TaximeterCp.recordsUri(), true, contentObserver);
    }

    void startTaximeterService() {
        debug.logDebug("ePOS-taximeter-loader", "Starting service");

        // Settings are loaded anew on each start, so changed Bluetooth settings take effect the
        // next time loading starts.
        SettingsStore store = new SettingsStore(getContext());
        Settings.Data settings = store.loadSettings();

        BluetoothConnector.ConnectOptions connectOptions = new BluetoothConnector.ConnectOptions();
        connectOptions.mode = settings.btApi;
        connectOptions.enabled = settings.btWorkaround1;
        Intent intent = TaximeterService.createStartIntent(getContext(), connectOptions);
        // onStopLoading calls no stopService. Stopping the loader only unbinds; it does not stop
        // the service started here.
        getContext().startService(intent);
        debug.logDebug("ePOS-taximeter-loader", "Service started");
    }


    void unbindTaximeterService() {
        // Context.unbindService throws IllegalArgumentException for a connection that is not
        // bound, so the flag guards the call and is cleared after it.
        if (bound) {
            getContext().unbindService(connection);
            bound = false;
            debug.logDebug("ePOS-taximeter-loader", "Unbound from the service");
        }
    }

    void unregisterObservers() {
        ContentResolver mContentResolver = getContext().getContentResolver();
        // The null check lets onStopLoading() run more than once, as it does when onReset() calls it.
        if (contentObserver != null) {
            mContentResolver.unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }
}
