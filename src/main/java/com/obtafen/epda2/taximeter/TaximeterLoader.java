package com.obtafen.epda2.taximeter;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;

import com.obtafen.epda2.Debug;
import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsStore;
import com.obtafen.taximeter.TaximeterCp;
import com.obtafen.taximeter.TaximeterCpAdapter;
import com.obtafen.taximeter.TaximeterService;
import com.obtafen.taximeter.TaximeterState;
import com.obtafen.util.BluetoothConnector;

/**
 * Starts the taximeter service and watches its state and records URIs; o() releases observers and
 * the binding.
 */
public class TaximeterLoader extends d.m.a.a<TaximeterState> {
    TaximeterState state;
    TaximeterService.LocalBinder binder;
    TaximeterCpAdapter adapter;
    private Handler handler = new Handler();
    /**
     * Guards j(): the service start and observer registration run only while this is false.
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
     * bound is true only between connect and disconnect; unbindTaximeterService checks it.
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
    protected void i() {
        debug.logDebug("ePOS", "Loader resetted.");
        // Releases observers and the binding before the superclass reset runs.
        o();
        super.i();
    }

    @Override
    protected void j() {
        super.j();
        if (!started) {
            state = new TaximeterState();
            adapter = new TaximeterCpAdapter(f());

            debug.logDebug("ePOS-taximeter-loader", "onStartLoading: Start service");
            startTaximeterService();
            registerObservers();
        }
    }

    @Override
    public void o() {
        debug.logDebug("ePOS", "Loader stopped.");

        // Observers go first, so no change callback runs while the service is being unbound.
        unregisterObservers();
        unbindTaximeterService();
        super.o();
    }

    /**
     * One observer receives changes on both the state and the records URIs, including URIs below
     * them.
     */
    void registerObservers() {
        ContentResolver resolver = f().getContentResolver();
        contentObserver = new LoaderContentObserver(this, handler);
        resolver.registerContentObserver(TaximeterCp.stateUri(), true, contentObserver);
        resolver.registerContentObserver(TaximeterCp.recordsUri(), true, contentObserver);
    }

    void startTaximeterService() {
        debug.logDebug("ePOS-taximeter-loader", "Starting service");

        // Settings are loaded anew on every start, so changed Bluetooth options apply at the next
        // start.
        SettingsStore store = new SettingsStore(f());
        Settings.Data settings = store.loadSettings();

        BluetoothConnector.ConnectOptions connectOptions = new BluetoothConnector.ConnectOptions();
        connectOptions.mode = settings.btApi;
        connectOptions.enabled = settings.btWorkaround1;
        Intent intent = TaximeterService.createStartIntent(f(), connectOptions);
        f().startService(intent);
        debug.logDebug("ePOS-taximeter-loader", "Service started");
    }


    void unbindTaximeterService() {
        if (bound) {
            // Unbinding does not stop a service that was started with startService.
            f().unbindService(connection);
            bound = false;
            debug.logDebug("ePOS-taximeter-loader", "Unbound from the service");
        }
    }

    void unregisterObservers() {
        ContentResolver mContentResolver = f().getContentResolver();
        // The null check lets o() run more than once, as it does when i() calls it.
        if (contentObserver != null) {
            mContentResolver.unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }
}
