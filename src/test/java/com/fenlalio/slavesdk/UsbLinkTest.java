package com.fenlalio.slavesdk;

import android.app.Application;

import com.obtafen.phone.PaymentTerminal;
import com.obtafen.phone.UsbTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.fenlalio.slavesdk.TerminalSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The SDK's USB links, chosen by the terminal plugged in, as the SDK connects when its connection type is USB. */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
    Application app = RuntimeEnvironment.getApplication();
    PaymentTerminal terminal;

    @Before
    public void configure() throws Exception {
        terminal = PaymentTerminal.attach(app);
        AppFlags.transactionActive = false;
        ReflectionHelpers.setStaticField(PaymentSdk.class, "connectionType", InterfaceType.USB);
    }

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(PaymentSdk.class, "connectionType", InterfaceType.BLUETOOTH);
    }

    /** Status asked, its answer read (the certificates it names fetched), and asked again. */
    void connectsAndReadsTheStatus() throws Exception {
        PaymentSdk.getInstance().connect(app);
        await(() -> terminal.received.stream().filter("GET_STATUS"::equals).count() == 2);
        TerminalSession.pass(300);
        assertTrue(terminal.received.contains("GET_CERTIFICATE"));
        assertTrue(PaymentSdk.getInstance().isConnected());
    }

    @Test
    public void serialTerminalIsReachedOverTheUsbSerialLink() throws Exception {
        UsbTerminal.attachSerial(app, terminal);
        connectsAndReadsTheStatus();
        assertTrue(UsbDeviceFilter.getInstance() instanceof UsbConnector);
    }

    @Test
    public void terminalIsReachedOverTheUsbHostLink() throws Exception {
        UsbTerminal.attach(app, terminal);
        connectsAndReadsTheStatus();
        assertTrue(UsbDeviceFilter.getInstance() instanceof PaymentDeviceConnection);
        // A purchase: the terminal's steps come in a row, and its reader splits them into frames.
        TerminalSession session = new TerminalSession();
        PaymentSdk.getInstance().setTransactionListener(session);
        PaymentSdk.getInstance().setProgressListener(progress -> session.completed.incrementAndGet());
        PaymentSdk.getInstance().sendPaymentAmount("12.5", null, 0);
        await(() -> session.completed.get() == 1);
        assertEquals("12.50", TerminalSession.field(session.results.get(0), "amount"));
    }
}
