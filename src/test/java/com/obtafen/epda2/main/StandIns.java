package com.obtafen.epda2.main;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.obtafen.epda2.PrintingService2;
import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsContract;
import com.obtafen.ip30.core.GpsData;
import com.obtafen.phone.BluetoothPrinters;
import com.obtafen.phone.PaymentServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The set-ups that the main screen's and the state machine's tests share: the payment stand-in knowing the terminal, the
 * settings naming it, a GPS fix; and, for the main screen's tests that extend it, its keys, its lines and the services it starts.
 */
public abstract class StandIns {

    final Application app = RuntimeEnvironment.getApplication();
    MainActivity main;

    @After
    public void stop() {
        PaymentServer.stop();
    }

    void tap(int... buttons) {
        for (int button : buttons) main.findViewById(button).performClick();
    }

    String line(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Runs the service of that class that the app started next, as Android does, until it stops itself (meanwhile runs once it has started); returns its intent. */
    <T extends Service> Intent run(Class<T> type, Runnable meanwhile) throws InterruptedException {
        Intent intent;
        do intent = shadowOf(app).getNextStartedService();
        while (!type.getName().equals(intent.getComponent().getClassName()));
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        meanwhile.run();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        ShadowLooper.idleMainLooper();
        return intent;
    }

    /** Runs the printing service that the retained fragment started; returns its intent. */
    Intent print() throws InterruptedException {
        return run(PrintingService2.class, () -> {});
    }

    /** Runs the printing service that the retained fragment started; returns all that the stand-in printer has received. */
    String printed() throws InterruptedException {
        print();
        return new String(BluetoothPrinters.get("WOOSIM").received(), StandardCharsets.ISO_8859_1);
    }

    /** The main screen, started with the terminal known to the payment stand-in, the settings naming it (with the further columns and values given) and a GPS fix. */
    static MainActivity mainScreen(Application app, String simSerialNumber, String... columnsAndValues) throws Exception {
        PaymentServer.start();
        PaymentServer.terminals.put(simSerialNumber, "geheim");
        ContentValues settings = new ContentValues();
        settings.put("ManualSimSerialNumber", simSerialNumber);
        settings.put("Password", "geheim");
        for (int i = 0; i < columnsAndValues.length; i += 2) settings.put(columnsAndValues[i], columnsAndValues[i + 1]);
        app.getContentResolver().update(SettingsContract.CONTENT_URI, settings, null, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The state machine with the terminal known to the payment stand-in and named in the settings, and the retained
     * fragment's round trips played as its observers: the GPS fix, the commit (online while network holds) and each
     * print job, kept in printJobs and reported printed.
     */
    static EPdaFsmViewModel stateMachine(Settings.Data settings, BooleanSupplier network, List<EPdaFsmViewModel.PrintEvent> printJobs) throws Exception {
        PaymentServer.start();
        PaymentServer.terminals.put("8949000000000000007", "geheim");
        EPdaFsmViewModel fsm = new EPdaFsmViewModel(RuntimeEnvironment.getApplication());
        settings.manualSimSerialNumber = "8949000000000000007";
        settings.password = "geheim";
        fsm.setSettings(settings);
        GpsData fix = new GpsData();
        fix.lat = 52.52;
        fix.lon = 13.405;
        fix.timeUtc = System.currentTimeMillis();
        fsm.getLocationUpdate().observeForever(enabled -> {
            if (enabled) {
                fsm.onGpsFix(fix);
                fsm.clearLocationUpdate();
            }
        });
        fsm.getTransactionCommit().observeForever(connect -> {
            if (connect) {
                fsm.commitTransaction(network.getAsBoolean());
                fsm.clearTransactionCommit();
            }
        });
        fsm.getPrintRequest().observeForever(job -> {
            if (job != null) {
                printJobs.add(job);
                fsm.setReceiptPrintingState(true, job.isCopy());
                fsm.clearPrintRequest();
            }
        });
        return fsm;
    }

    /** Starts the flow, once the test's own observers are in place, and waits for the settings it loads. */
    static void startFlow(EPdaFsmViewModel fsm) throws InterruptedException {
        fsm.startFlow();
        await(() -> fsm.getVatPairs().getValue() != null);
    }

    /** The last request the payment stand-in received. */
    public static String lastRequest() {
        return PaymentServer.requests.get(PaymentServer.requests.size() - 1);
    }

    /** Runs the main looper while the app's threads and the stand-ins work, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            assertTrue("timed out", waited < 30000);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
