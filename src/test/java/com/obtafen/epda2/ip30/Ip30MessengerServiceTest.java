/*
 * Starts Ip30MessengerService against DispatchServer, with matching credentials written to the
 * settings provider. It waits until the service has reported, then queues two messages at the
 * server and checks that the message provider holds both. A reply inserted into the send-message
 * store must then reach the server as a reply line naming the first message's ID. Progress is seen
 * only through DispatchServer.received, the lines the server records.
 */
package com.obtafen.epda2.ip30;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.obtafen.ip30.core.MessageDao;
import com.obtafen.ip30.core.SendMessageStore;
import com.obtafen.phone.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.auth.rpc.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The messenger service logs in with the settings, stores the messages dispatch sends and sends a queued reply. */
@RunWith(RobolectricTestRunner.class)
public class Ip30MessengerServiceTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 400 rounds of a 50 ms sleep plus 50 ms of main-looper time, then fails with the
     * received lines as the message, so a timeout shows what did arrive.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(DispatchServer.received.toString(), done.getAsBoolean());
    }

    @Test
    public void messagesReachTheProviderAndAQueuedReplyReachesDispatch() throws Exception {
        DispatchServer.start();
        DispatchServer.received.clear();
        DispatchServer.clientId = "89490200002";
        DispatchServer.password = "geheim";
        ContentValues settings = new ContentValues();
        settings.put("ManualSimSerialNumber", "89490200002");
        settings.put("Password", "geheim");
        app.getContentResolver().update(Uri.parse("content://com.obtafen.epda2.settings"), settings, null, null);
        ServiceController<Ip30MessengerService> service = Robolectric.buildService(Ip30MessengerService.class,
                Ip30MessengerService.createIntent(app)).create().startCommand(0, 1);
        // Messages are queued only after the first report line, which shows the service is talking
        // to the server with the configured credentials.
        await(() -> DispatchServer.received.stream().anyMatch(line -> line.startsWith("report")));
        // queue returns the ID of the queued message; its subject "Auftrag" is what the stored row
        // carries as its label.
        String first = DispatchServer.queue("Abholung Bahnhof", "Auftrag");
        DispatchServer.queue("Bitte melden", "Info");
        MessageDao messages = new MessageDao(app, "com.obtafen.epda2.messages");
        await(() -> messages.queryAll(null).getCount() == 2);
        assertEquals("Auftrag", messages.findByMessageId(first).settings.label);

        // The reply names the message it answers through ReplyToMessageID, and it goes to the
        // server only through the send-message store.
        Element.Node reply = new Element.Node();
        reply.name = "Message";
        reply.addTextAttribute("Text", "Auftrag annehmen", true);
        reply.addTextAttribute("ReplyToMessageID", first, true);
        new SendMessageStore(app, "com.obtafen.epda2.send_messages").insertRequest(reply);
        await(() -> DispatchServer.received.contains("reply to " + first + ": Auftrag annehmen"));
        // Destroys the service through its lifecycle so it stops at the end of the test.
        service.destroy();
    }
}
