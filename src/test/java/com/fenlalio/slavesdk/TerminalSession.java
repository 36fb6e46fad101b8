/*
 * Connects the SDK to a PaymentTerminal and records what the SDK reports. connect() clears the
 * shared link, configures the SDK, applies the state hook, picks the first device in the dialog
 * and waits for the status exchange before registering itself as the listener. await and pass
 * advance real time and the Robolectric main looper together, and field reads TransactionData by
 * reflection. Results, codes and messages are copy-on-write lists, which can be read while another
 * thread appends.
 */
package com.fenlalio.slavesdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.obtafen.phone.PaymentTerminal;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Test helper: the SDK configured as the app does, connected through its device dialog to the stand-in terminal. */
class TerminalSession implements TransactionCallback {
    final List<TransactionData> results = new CopyOnWriteArrayList<>();
    /**
     * Error codes from onError, kept in step with messages: the same index in both lists comes
     * from the same call.
     */
    final List<Integer> codes = new CopyOnWriteArrayList<>();
    final List<String> messages = new CopyOnWriteArrayList<>();
    /** Transactions whose completion the terminal confirmed (the progress listener's calls). */
    final java.util.concurrent.atomic.AtomicInteger completed = new java.util.concurrent.atomic.AtomicInteger();
    PaymentTerminal terminal;
    /** The terminal's state before the phone connects. */
    java.util.function.Consumer<PaymentTerminal> state = terminal -> { };

    TerminalSession connect(Activity activity) throws Exception {
        // The link and the transactionActive flag are static and outlive a test, so both are
        // cleared before each new connection.
        PrinterSettings.getInstance().disconnect();
        AppFlags.transactionActive = false;
        PaymentSdk.setContext(activity.getApplication());
        PaymentSdk.setCurrency(CurrencyCode.EUR);
        PaymentSdk.setLanguage(Language.GERMAN);
        terminal = PaymentTerminal.attach(activity.getApplication());
        // The hook runs before the phone connects, so the status the terminal reports already
        // reflects it.
        state.accept(terminal);
        PaymentSdk.getInstance().connect(activity);
        await(() -> ((ListView) ShadowDialog.getLatestDialog().findViewById(IdResources.devices_listview)).getCount() > 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(IdResources.devices_listview)).performItemClick(null, 0, 0);
        // connected, certificates fetched, and the status asked again
        await(() -> terminal.received.stream().filter("GET_STATUS"::equals).count() == 2);
        // Gives the exchanges that follow the second status request time to settle.
        pass(300);
        // Listeners are set only after connecting, so the lists reflect the operations the tests
        // send.
        PaymentSdk.getInstance().setTransactionListener(this);
        PaymentSdk.getInstance().setProgressListener(progress -> completed.incrementAndGet());
        return this;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 polls of 10 ms each, about 10 seconds; then the assert fails the test
        // instead of letting it hang.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            pass(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void pass(long ms) throws InterruptedException {
        // Each step sleeps 10 ms of real time for the SDK's threads and advances the main looper
        // 10 ms for its posted work. ms is rounded up to a multiple of 10, so pass(5) takes one
        // step and pass(0) none.
        for (long done = 0; done < ms; done += 10) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /** A TransactionData field, which has no getter. */
    static String field(TransactionData data, String name) throws Exception {
        // Only declared String fields work: a wrong name throws NoSuchFieldException, and a field
        // of another type fails the cast.
        java.lang.reflect.Field field = TransactionData.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(data);
    }

    @Override
    public void onResult(TransactionData result) {
        results.add(result);
    }

    @Override
    public void onError(int operationType, int errorCode, String message, Bundle errorData) {
        codes.add(errorCode);
        messages.add(message);
    }
}
