/*
 * Connects with the terminal's state preset by a hook, then checks the phone's response to the
 * status it reads: completing a transaction left unconfirmed, or deactivating when told to. The
 * connect helper builds an OperationActivity, sets the hook on a fresh TerminalSession and
 * connects it.
 */
package com.fenlalio.slavesdk;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.fenlalio.slavesdk.TerminalSession.await;
import static org.junit.Assert.assertEquals;

/** What the terminal's status asks of the phone when it connects. */
@RunWith(RobolectricTestRunner.class)
public class TerminalStatusTest {

    TerminalSession connect(java.util.function.Consumer<com.obtafen.phone.PaymentTerminal> state) throws Exception {
        Activity activity = Robolectric.buildActivity(OperationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class).putExtra("command", 1)).setup().get();
        TerminalSession session = new TerminalSession();
        // The hook must be set before connect, which applies it ahead of the phone's first status
        // request.
        session.state = state;
        return session.connect(activity);
    }

    @Test
    public void transactionLeftUnconfirmedIsCompleted() throws Exception {
        TerminalSession session = connect(terminal -> terminal.unconfirmed = "4f1c");
        await(() -> session.terminal.unconfirmed.isEmpty());
        // The terminal clears its unconfirmed id once the transaction is completed, and exactly
        // one COMPLETE_TX was sent even though the status was read twice.
        assertEquals(1, session.terminal.received.stream().filter("COMPLETE_TX"::equals).count());
    }

    @Test
    public void terminalToldToDeactivateIsDeactivated() throws Exception {
        TerminalSession session = connect(terminal -> terminal.deactivate = true);
        await(() -> !session.terminal.activated); // after its DEACTIVATE and the host's reply
    }
}
