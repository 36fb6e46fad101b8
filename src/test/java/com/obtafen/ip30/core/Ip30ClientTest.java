/*
 * Exercises Ip30Client, MessageObserver and SendMessageStore against DispatchServer, which the
 * @Before method starts with a fixed client id and password. The client tests collect every
 * ClientEvent into the events list through an observer, then poll that list while idling the main
 * looper. The tests wait for event code 4 before queuing messages. They read the fetched messages
 * from the List<JobStatus> payload of code 8 events, and they wait for code 9 after a refused
 * login. The RPC tests work through content-provider stores: a queued row must end with processing
 * type 3 and the server's reply stored with it.
 */
package com.obtafen.ip30.core;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.obtafen.phone.DispatchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.auth.rpc.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Login, event channel, fetch, queued RPCs and replies, against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class Ip30ClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per test method, so this list starts empty in every test.
     */
    private final List<Ip30Client.ClientEvent> events = new ArrayList<>();

    @Before
    public void server() throws Exception {
        DispatchServer.start();
        DispatchServer.clientId = "89490200001";
        DispatchServer.password = "geheim";
    }

    private Ip30Client start(String password) {
        Ip30Client client = new Ip30Client();
        // Every notification argument is cast to ClientEvent, so the client may only notify with
        // that type.
        client.addObserver((o, event) -> events.add((Ip30Client.ClientEvent) event));
        ClientInfo info = new ClientInfo();
        info.clientId = "89490200001";
        client.setState(info);
        // The password under test goes into clientKey before start(), so it is in place when the
        // client begins.
        client.clientKey = password;
        client.start();
        return client;
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 50 ms between checks, which gives
     * a condition about 10 seconds before the final assertion fails.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * True once any collected event carries the given what code.
     */
    private boolean seen(int what) {
        return events.stream().anyMatch(e -> e.what == what);
    }

    @Test
    public void loginEventChannelAndFetchBringMessagesIntoTheProvider() throws Exception {
        Ip30Client client = start("geheim");
        // Messages are queued only after event 4 has arrived; the next test instead queues a
        // message before start().
        await(() -> seen(4));
        DispatchServer.queue("Abholung Bahnhof\nHauptstr. 5\n12345 Altstadt", "Auftrag");
        DispatchServer.queue("Bitte melden", "Info");
        List<JobStatus> received = new ArrayList<>();
        // The list is rebuilt on every poll because several code 8 events may each carry part of
        // the messages; the wait ends when their total is exactly 2.
        await(() -> {
            received.clear();
            events.stream().filter(e -> e.what == 8).forEach(e -> received.addAll((List<JobStatus>) e.payload));
            return received.size() == 2;
        });
        // The received messages are written into the messages provider and read back sorted by
        // _id; the test expects the last row to be the one labelled "Info", with the label taken
        // from the second queue argument.
        MessageDao dao = new MessageDao(context, "com.obtafen.epda2.messages");
        for (JobStatus message : received) dao.insertReplace(context.getContentResolver(), message);
        try (Cursor rows = dao.queryAll("_id")) {
            assertEquals(2, rows.getCount());
            rows.moveToLast();
            JobStatus second = MessageDao.cursorToMessage(rows);
            assertEquals("Info", second.settings.label);
            assertTrue(second.settings.enabled);
            assertEquals(120, second.settings.priority);
        }
        client.stop();
    }

    @Test
    public void messageWaitingAtLoginArrivesOnceTheEventChannelIsOpen() throws Exception {
        DispatchServer.queue("Bitte melden", "Info");
        Ip30Client client = start("geheim");
        // A message queued before start() must still arrive in an event 8 carrying exactly one
        // message, and the event channel must be active by then.
        await(() -> events.stream().anyMatch(e -> e.what == 8 && ((List<JobStatus>) e.payload).size() == 1));
        assertTrue(client.isEventActive());
        client.stop();
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersError() throws Exception {
        Ip30Client client = start("falsch");
        await(() -> seen(9));
        // statusCode and message keep the server's refusal as sent, and the event channel stays
        // inactive afterwards.
        assertEquals("201", client.loginManager.statusCode);
        assertEquals("ClientID oder Passwort falsch", client.loginManager.message);
        assertTrue(!client.isEventActive());
    }

    @Test
    public void queuedTextListRpcIsSentAndItsAnswerStored() throws Exception {
        // The observer gets credentials and is registered on the send_rpc base URI with
        // descendants included, so the row inserted below is what sets it to work.
        MessageObserver observer = new MessageObserver(context, new Handler(Looper.getMainLooper()), "com.obtafen.epda2.send_rpc");
        observer.setCredentials("89490200001", "geheim");
        context.getContentResolver().registerContentObserver(new SendRpcCp("com.obtafen.epda2.send_rpc").getBaseUri(), true, observer);
        SendRpcDao dao = new SendRpcDao(context, "com.obtafen.epda2.send_rpc");
        Element element = new Element();
        element.name = "MessageTextListGet";
        // insertRpcForContext returns the request id that later finds the row; the wait ends when
        // that row's processingType reaches 3.
        String requestId = dao.insertRpcForContext(element);
        await(() -> dao.getRowByRequestId(requestId).processingType == 3);
        MessageStore store = new MessageStore(context);
        // The stored response is saved into MessageStore and loaded back; the expected list is
        // what DispatchServer answers to MessageTextListGet.
        store.save(dao.getRowByRequestId(requestId).response);
        store.load();
        assertEquals(List.of("Auftrag annehmen", "Auftrag ablehnen"), store.messages);
    }

    @Test
    public void queuedReplyIsSentAndMarkedWithTheServersAnswer() throws Exception {
        SendMessageStore store = new SendMessageStore(context, "com.obtafen.epda2.send_messages");
        Element.Node reply = new Element.Node();
        reply.name = "Message";
        reply.addTextAttribute("Text", "Auftrag annehmen", true);
        reply.addTextAttribute("ReplyToMessageID", "7", true);
        // insertRequest returns the id that the pending row carries as rpcRequestId, which the
        // next check confirms.
        String rpcId = store.insertRequest(reply);
        SendMessageStore.MessageRow row = store.getPending().get(0);
        assertEquals(rpcId, row.rpcRequestId);
        // what Ip30MessengerService.sendPendingMessages and handleRpcResponse do with the row
        app.auth.rpc.Authenticator gateway = new app.auth.rpc.Authenticator();
        gateway.request.userId = "www.dispatch.example";
        gateway.request.merchantId = "89490200001";
        gateway.request.password = "geheim";
        Element send = new Element();
        send.name = "IP30MessageSend";
        send.value = row.rpcRequestId;
        // The row keeps the reply node's serialised form in message.number; parsing it back gives
        // the items sent as the action's input.
        send.input.children = new app.auth.rpc.RpcXml().parseItem(row.message.number).children;
        gateway.request.elements.elements.add(send);
        assertTrue(gateway.execute());
        // saveResponse gets the IP30MessageSend result element and the overall status. Afterwards
        // the row must no longer be pending and must have processing_type 3, a response containing
        // Result="0" and no error text.
        store.saveResponse(gateway.result.elements.findElement("IP30MessageSend"), gateway.result.status);
        assertTrue(store.getPending().isEmpty());
        assertTrue(DispatchServer.received.contains("reply to 7: Auftrag annehmen"));
        try (Cursor rows = context.getContentResolver().query(SendMessageCp.contentUri("com.obtafen.epda2.send_messages"),
                null, "rpc_request_id=?", new String[]{rpcId}, null)) {
            rows.moveToFirst();
            assertEquals(3, rows.getInt(rows.getColumnIndex("processing_type")));
            assertTrue(rows.getString(rows.getColumnIndex("response")).contains("Result=\"0\""));
            assertTrue(rows.isNull(rows.getColumnIndex("last_error_text")));
        }
    }

    @Test
    public void aReplyQueuedOnAPhoneWithArabicDigitsIsFoundAndMarked() {
        // The default locale is saved here and restored in finally, so the Arabic locale cannot
        // leak into later tests in the same JVM.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            SendMessageStore store = new SendMessageStore(context, "com.obtafen.epda2.send_messages");
            Element.Node reply = new Element.Node();
            reply.name = "Message";
            reply.addTextAttribute("Text", "Auftrag annehmen", true);
            String rpcId = store.insertRequest(reply);
            SendMessageStore.MessageRow row = store.getPending().get(0);
            assertEquals(rpcId, row.rpcRequestId);
            // updateProcessingType returns the number of rows changed. The value 1 shows that the
            // row was found by id while the Arabic locale was set, and type 2 takes it off the
            // pending list.
            assertEquals(1, store.updateProcessingType(row.id, 2));
            assertTrue(store.getPending().isEmpty());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
