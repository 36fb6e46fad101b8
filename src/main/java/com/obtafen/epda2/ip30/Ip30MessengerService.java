/*
 * Keeps an IP30 client connection alive for the service's lifetime, stores the messages it
 * receives in the message provider, and sends queued outgoing messages and RPC requests through
 * RpcClient and the RPC provider. Both the client and a periodic poll timer notify update(), which
 * routes client events to onClientEvent and timer ticks to onPollTick. clientState.runningState is
 * the shared state those two paths read and write through setState: 3 while idle, 4 while
 * connecting and 5 once connected. Content observers on the message, send-message, send-RPC and
 * settings providers, plus a connectivity receiver, all end in either sending pending work or
 * calling reconnect(). onStartCommand with no or zero "Action" extra triggers the first reconnect,
 * which starts polling.
 */
package com.obtafen.epda2.ip30;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;

import app.auth.rpc.Element;
import app.auth.rpc.RpcClient;
import app.auth.rpc.RpcXml;
import app.auth.rpc.Authenticator.AuthRequest;
import app.auth.rpc.Authenticator.AuthResult;

import com.obtafen.epda2.Debug;
import com.obtafen.epda2.R;
import com.obtafen.epda2.database.StringDao;
import com.obtafen.epda2.database.StringDb;
import com.obtafen.epda2.database.StringsEntry;
import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsContract;
import com.obtafen.epda2.settings.SettingsStore;
import com.obtafen.ip30.core.ClientInfo;
import com.obtafen.ip30.core.JobStatus;
import com.obtafen.ip30.core.LoginManager;
import com.obtafen.ip30.core.MessageCp;
import com.obtafen.ip30.core.MessageDao;
import com.obtafen.ip30.core.MessageObserver;
import com.obtafen.ip30.core.MessageStore;
import com.obtafen.ip30.core.SendMessageCp;
import com.obtafen.ip30.core.SendMessageStore;
import com.obtafen.ip30.core.SendRpcCp;
import com.obtafen.ip30.core.SendRpcDao;
import com.obtafen.ip30.core.ThrottleGate;
import com.obtafen.ip30.core.RateLimiter;
import com.obtafen.ip30.core.RunningState;
import com.obtafen.ip30.core.TimeoutTimer;
import com.obtafen.ip30.core.Ip30Client;
import com.obtafen.taximeter.SyncRecord;
import com.obtafen.taximeter.SyncRecordBuilder;
import com.obtafen.taximeter.TaximeterCpAdapter;
import com.obtafen.util.NetworkUtil;
import com.obtafen.util.RandomCodes;
import com.obtafen.util.TaskScheduler;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * One Observer implementation serves two sources, Ip30Client and the poll timer, so update()
 * compares the Observable to tell them apart.
 */
public class Ip30MessengerService extends LifecycleService implements Observer {

    /**
     * Created once and kept held between onCreate (and each settings change) and onDestroy;
     * acquireWakeLock checks isHeld so repeated calls do not acquire it twice.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Holds the active SIM serial from settings; connect() refuses to start the client while it is
     * null or empty.
     */
    public String userId = "";
    /**
     * Holds the settings password; it is passed to the client as its key and to RpcClient as the
     * request password.
     */
    public String authToken = "";
    /**Handles the login and polling.**/
    public Ip30Client client = new Ip30Client();
    RpcClient rpcClient = new RpcClient();
    /**The id of the last RPC request sent for processing.**/
    String sendRpcId = null;
    /**
     * Suspended while the state is 5 and resumed on every other state, from setState.
     */
    ThrottleGate eventRules = new ThrottleGate();
    /**Observes settings changes.**/
    ContentObserver settingsObserver = null;

    private Handler handler = new Handler();
    /**
     * Stays -1 until notifyNewMessage picks a row; getCurrentMessage treats any value of 0 or less
     * as no current message.
     */
    private int currentMessageId = -1;
    private Debug debug = Debug.getInstance();
    /**
     * Touched on connect, on received messages and on events; if it expires while connected, the
     * next poll tick reconnects.
     */
    private TimeoutTimer timeoutTimer = new TimeoutTimer();
    /**
     * Replaced by a clone of the client's login manager when the client terminates, so
     * handleDisconnect reads the status code of the session that just ended; connect and reconnect
     * clear it.
     */
    private LoginManager clientSettings = new LoginManager();
    /**
     * Gates connectClient; it is reset on a connected event, on reconnect, and when the state
     * leaves 5.
     */
    private RateLimiter rateLimiter = new RateLimiter();
    private RunningState.RunningStateData clientState = new RunningState.RunningStateData();
    private TaskScheduler pollTimer = new TaskScheduler();
    Settings.Data settings = null;
    private MessageObserver sendRpcObserver = null;
    private SendRpcObserver sendRpcContentObserver = null;
    private MessageListener messageListener = null;
    /**
     * Built eagerly, unlike the other observers, because registerMessageObserver registers this
     * field directly in onCreate.
     */
    private MessageProviderObserver messageObserver = new MessageProviderObserver(handler);
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the no-connectivity flag drives the choice below; reason and failover are read
            // but not used.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

            // Losing connectivity runs a full reconnect, which restarts polling; any other
            // connectivity change only resets the existing client.
            if (noConnectivity) {
                reconnect();
            } else {
                Ip30Client client = Ip30MessengerService.this.client;
                if (client != null) {
                    client.reset();
                }
            }
        }
    };
    private Handler settingsHandler = new Handler();
    private StringDb stringDb = null;
    private LiveData<String> stopAllData = null;

    /**
     * startService returns the component name when the service exists or was started, so a
     * non-null result means success.
     */
    public static boolean tryStart(Context context) {
        return context.startService(createIntent(context)) != null;
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, Ip30MessengerService.class);
    }

    private void dispatchMessage(Message message) {
    }

    /**
     * Updates the shared running state and switches the event gate: entering 5 suspends it, while
     * any other value resumes it.
     */
    void setState(int newState) {
        RunningState.RunningStateData state = clientState;
        int oldState = state.runningState;
        state.runningState = newState;
        Message message = new Message();
        message.what = 3;
        message.arg1 = newState;
        if (clientState.runningState == 5) {
            eventRules.suspend();
        } else {
            // Leaving the connected state also resets the rate limiter, so the first reconnect
            // attempt is not throttled; for example, a move from 5 to 3 resets and then resumes.
            if (oldState == 5) {
                rateLimiter.reset();
            }
            eventRules.resume();
        }
    }

    /**
     * Cancels first, so repeated reconnects do not stack several timers; adding this service as
     * observer lets each tick reach onPollTick.
     */
    void startPolling() {
        pollTimer.cancelAll();
        pollTimer.addObserver(this);
        pollTimer.schedule(0, 30000, true);
    }

    /**
     * Moves to state 4 and stops the old client before starting a new one with the current
     * credentials; returns whether the client started.
     */
    boolean connect() {
        clientSettings.clear();
        // Grab the state before changing it.
        int oldState = clientState.runningState;
        setState(4);
        stopClient();
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.clientId = userId;
        timeoutTimer.touch();
        // With no user id the client is not started and the state stays 4, so the next poll tick
        // sees a connecting state with no running client and retries.
        if (clientInfo.clientId == null || clientInfo.clientId.length() == 0) {
            return false;
        }
        client.setState(clientInfo);
        client.clientKey = authToken;
        if (client.start()) {
            return true;
        }
        return false;
    }

    /**
     * Always returns false; callers ignore the result.
     */
    boolean stopClient() {
        client.stop();
        return false;
    }


    /**
     * Each unregister method nulls its field after unregistering, so a second call does nothing.
     */
    void unregisterMessageObserver() {
        if (messageObserver != null) {
            getContentResolver().unregisterContentObserver(messageObserver);
            messageObserver = null;
        }
    }

    void unregisterMessageListener() {
        if (messageListener != null) {
            getContentResolver().unregisterContentObserver(messageListener);
            messageListener = null;
        }
    }

    void unregisterSendRpcObserver() {
        if (messageObserver != null) {
            getContentResolver().unregisterContentObserver(sendRpcObserver);
            sendRpcObserver = null;
        }
        if (sendRpcContentObserver != null) {
            getContentResolver().unregisterContentObserver(sendRpcContentObserver);
            sendRpcContentObserver = null;
        }
    }

    /**
     * Unregisters without a null check, so it relies on registerSettingsObserver having run in
     * onCreate.
     */
    void unregisterSettingsObserver() {
        getContentResolver().unregisterContentObserver(settingsObserver);
        settingsObserver = null;
    }

    /**
     * Reloads the password and active SIM serial from settings and hands them to the RPC provider
     * observer. The fields are assigned before that call, so they keep the new values even if it
     * throws; every exception is swallowed.
     */
    void refreshCredentials() {
        SettingsStore store = new SettingsStore(this);
        try {
            authToken = store.loadSettings().password;
            String id = store.loadSettings().getActiveSimSerial();
            userId = id;
            sendRpcObserver.setCredentials(userId, authToken);
        } catch (Exception e) {
        }
    }

    /**
     * Uses a screen-bright wake lock that is created only on the first call.
     */
    void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ePOS:ip30 messenger");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    void loadSettingsData() {
        SettingsStore settingsStore = new SettingsStore(this);
        settings = settingsStore.loadSettings();
    }

    /**
     * Always drops to state 3 first; a connect is tried only when the rate limiter permits it and
     * a network is available. The message-list request is queued whatever connect returns.
     */
    void connectClient() {
        setState(3);
        if (rateLimiter.tryAcquire()) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                connect();
                requestMessageList();
            }
        }
    }

    void setStateIdle() {
        setState(3);
    }

    /**
     * Acquiring and at once releasing a lock flagged ACQUIRE_CAUSES_WAKEUP and ON_AFTER_RELEASE
     * turns the screen on without keeping it on. This happens only when keepServicesAwake is 1.
     */
    void wakeScreen() {
        if (settings != null) {
            if (settings.keepServicesAwake == 1) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE |
                                PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ePOS:Ip30Messenger");
                wakeLock.acquire();
                wakeLock.release();
            }
        }

    }

    /**
     * Handles event codes 1, 3, 4, 8, 9 and 11 from the client and ignores all others; only 4 and
     * 9 change the running state.
     */
    void onClientEvent(Ip30Client.ClientEvent event) {
        switch (event.what) {
            case 1:  // Connecting.
                debug.logDebug("ePOS-messenger", "Connecting.");
                break;
            case 3:  // Event client connecting.
                debug.logDebug("ePOS-messenger", "Event client is connecting.");
                break;
            case 4:  // Connected.
                debug.logDebug("ePOS-messenger", "Connected.");
                rateLimiter.reset();
                setState(5);
                break;
            case 8:  // Message received.
                // The payload is cast unchecked to a list of JobStatus; a payload of another type
                // fails here with ClassCastException.
                ArrayList<JobStatus> messages = (ArrayList<JobStatus>) event.payload;
                timeoutTimer.touch();
                if (messages != null) {
                    debug.logDebug("ePOS-messenger", String.format("Received %d message(s)", messages.size()));
                    addMessages(messages);
                }
                // Delete messages until the threshold is reached.
                trimMessages();
                break;
            case 9:  // Client terminated.
                // Capture the client settings.
                clientSettings = (LoginManager) client.loginManager.clone();
                debug.logDebug("ePOS-messenger", "Ip30Client.Event.NAME_TERMINATED Client Terminated");
                handleDisconnect();
                break;
            case 11:  // Event received.
                debug.logDebug("ePOS-messenger", "Event received.");
                timeoutTimer.touch();
                break;
        }
    }

    /**
     * Runs on every poll tick. In state 4 with no running client it waits and retries; in state 5
     * it reconnects when the client or its event thread has stopped or the timeout has expired; in
     * state 3 it tries to connect.
     */
    void onPollTick() {
        if (clientState.runningState == 4
                && !client.isClientRunning()) {
            debug.logInfo("ePOS-messenger", "Starting failed, reconnection.");
            try {
                // Blocks the notifying thread for 10 seconds before retrying, so a failed start is
                // not retried back to back.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (client.isClientRunning()) {

            }
            if (client.isEventActive()) {

            }
            connectClient();
        } else if (clientState.runningState == 5) {
            if ((!client.isClientRunning()
                    || timeoutTimer.isExpired() || !client.isEventActive())) {
                if (timeoutTimer.isExpired()) {
                    debug.logDebug("ePOS-messenger", "Event thread hanged up");
                }
                debug.logDebug("ePOS-messenger", "Reconnect");
                // Restarts the timeout before reconnecting, so a hung event thread does not cause
                // a reconnect on every tick.
                timeoutTimer.touch();
                if (!client.isClientRunning()) {
                    debug.logInfo("ePOS-messenger", "mIp30Client.IsThreadAlive()==false");
                }
                if (timeoutTimer.isExpired()) {
                    debug.logDebug("ePOS-messenger", "mEventClientRules.HangedUp()");
                }
                if (!client.isEventActive()) {
                    debug.logDebug("ePOS-messenger", "mIp30Client.IsEventThreadAlive()==false");
                }
                connectClient();
            }
        } else if (clientState.runningState == 3) {
            // An idle service tries to connect on each tick; the rate limiter inside connectClient
            // spaces out the attempts.
            connectClient();
            if (eventRules.tryAcquire()) {

            }
        }
    }

    /**
     * Opens the calendar editor for accepted jobs. The label must be longer than 3 characters and
     * start with "VB " in any case, and the pending answer must match one of the two accept texts,
     * ignoring case. For example, "vb 1042" passes the prefix test, while "VB " alone is too
     * short.
     */
    void addCalendarEvent(JobStatus message) {
        /**Check the message type and text**/
        boolean isJobOpen = false;
        if (message.settings.label.length() > 3) {
            String vbString = message.settings.label.substring(0, 3);
            if (vbString.compareToIgnoreCase("VB ") == 0) {
                if (message.pendingAnswer.compareToIgnoreCase("Auftrag annehmen") == 0
                        || message.pendingAnswer.compareToIgnoreCase("Annehmen") == 0) {
                    isJobOpen = true;
                }
            }
        }

        /**Create a new Event with job data**/
        if (true == isJobOpen) {
            try {
                RpcXml rpcXml = new RpcXml();
                // The message number holds an RpcXml item; its "Text" child becomes the event
                // description. Any parse or start failure is only logged.
                Element.Node node = rpcXml.parseItem(message.number);
                String msg = node.getValue("Text");
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra(Events.TITLE, message.settings.label);
                intent.putExtra(Events.DESCRIPTION, msg);
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, message.settings.maxDelay);
                // The event lasts one hour: 60 * 60 * 1000 = 3,600,000 ms after the begin time
                // taken from maxDelay.
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, message.settings.maxDelay + 60 * 60 * 1000L);
                // Needed because the activity is started from a service context rather than from
                // an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
                debug.logInfo("ePOS-messenger", "Exception by adding a entry to calender " + ex.toString());
            }
        }
    }

    /**
     * Sends messages with settings code 70 to the taximeter store and insert-replaces all others
     * into the message provider.
     */
    void addMessages(ArrayList<JobStatus> messages) {
        MessageDao dao = new MessageDao(this,
                "com.obtafen.epda2.messages");
        ContentResolver resolver = getContentResolver();
        if (messages != null) {
            debug.logDebug("ePOS-messenger", String.format("AddMessagesToCp %d new message(s) received.", messages.size()));
            for (JobStatus message : messages) {
                if (message.settings.code != 70) {
                    debug.logDebug("ePOS-messenger", String.format("Adding standard message %s.", message.message));
                    dao.insertReplace(resolver, message);
                } else {
                    debug.logDebug("ePOS-messenger", String.format("Adding taximeter message %s.", message.message));
                    addTaximeterMessage(message);
                }
            }
        } else {
            debug.logInfo("ePOS-messenger", "AddMessagesToCp messages = null.");
        }
    }

    /**
     * Builds a sync record from the message's count and last-update time and stores its data under
     * the record's timestamp.
     */
    void addTaximeterMessage(JobStatus message) {
        TaximeterCpAdapter adapter = new TaximeterCpAdapter(this);
        SyncRecordBuilder builder = new SyncRecordBuilder();
        builder.counter = message.settings.count;
        builder.timestamp = message.settings.lastUpdate;
        SyncRecord syncRecord = builder.build();
        adapter.insertRecord(syncRecord.getTimestamp(), syncRecord.copyData());
    }

    /**
     * Stops only on the exact, case-sensitive value "True"; null or any other value is ignored.
     */
    void stopIfRequested(String value) {
        if ("True".equals(value)) {
            stopSelf();
        }
    }

    /**
     * Wraps the parsed children of the message number as the input of an "IP30MessageSend" request
     * element; callers set the element value to the row's request id.
     */
    Element buildSendRequest(JobStatus message) {
        Element element = new Element();
        element.name = "IP30MessageSend";
        RpcXml rpcXml = new RpcXml();
        Element.Node node = rpcXml.parseItem(message.number);
        element.input.children = node.children;
        return element;
    }

    JobStatus getCurrentMessage() {
        MessageDao dao = new MessageDao(this,
                "com.obtafen.epda2.messages");
        JobStatus message = null;
        if (currentMessageId > 0) {
            message = dao.findById(currentMessageId);
        }
        return message;
    }

    /**
     * Queues a "MessageTextListGet" request as a row in the RPC provider and keeps its id. The
     * result arrives through SendRpcObserver and handleSendRpcResult.
     */
    public void requestMessageList() {
        Element element = new Element();
        element.name = "MessageTextListGet";
        SendRpcDao dao = new SendRpcDao(this,
                "com.obtafen.epda2.send_rpc");
        sendRpcId = dao.insertRpcForContext(element);
    }

    /**
     * Returns index -1 and a null message when the provider reports no last row (a negative id).
     */
    MessagePosition findLatestMessage() {
        MessagePosition position = new MessagePosition();
        MessageDao dao = new MessageDao(this,
                "com.obtafen.epda2.messages");
        int lastId = dao.getLastRowId();
        if (lastId >= 0) {
            position.index = lastId;
            position.message = dao.findById(lastId);
        }
        return position;
    }

    /**
     * A null message maps to the default priority from Priority.create(), so callers can always
     * compare two priorities.
     */
    JobStatus.Priority getMessageStatus(JobStatus message) {
        JobStatus.Priority priority;
        if (message != null) {
            priority = message.toPriority();
        } else {
            priority = JobStatus.Priority.create();
        }
        return priority;
    }

    /**
     * The observer is bound to this LifecycleService, so it stops receiving values when the
     * service is destroyed.
     */
    void observeStopAllServices() {
        stringDb = StringDb.Companion.getInstance(this);
        stopAllData = stringDb.stringDao().observe("StopAllServices");
        stopAllData.observe(this, new androidx.lifecycle.Observer<String>() {
            @Override
            public void onChanged(String value) {
                stopIfRequested(value);
            }
        });
    }

    /**
     * A status code of "300" or a state of 6 moves to state 8, which no poll branch handles; any
     * other termination returns to idle, where the next tick reconnects.
     */
    void handleDisconnect() {
        if (clientSettings.statusCode.equals("300")
                || clientState.runningState == 6) {
            setState(8);
        } else {
            setStateIdle();
        }
    }

    /**
     * Acts only once the outstanding request's row has processing type 3 or 4. A non-empty
     * response is saved and reported as (13, 0); an empty response is reported as (13, 1) for type
     * 4 and (13, 3) otherwise. A missing row only clears the id.
     */
    void handleSendRpcResult(SendRpcDao dao) {
        if (sendRpcId == null) {
            return;
        }
        SendRpcDao.RpcRecord record = dao.getRowByRequestId(sendRpcId);
        // Use the same row if the result is not finished.
        if (record != null
                && record.processingType != 3 && record.processingType != 4) {
            return;
        }
        // Cleared before the row is deleted, so any further change notification for this table
        // returns at the null check.
        sendRpcId = null;
        if (record != null) {
            String text = record.response;
            if (text != null && text.length() > 0) {
                MessageStore messageStore = new MessageStore(this);
                messageStore.save(record.response);
                sendMessage(13, 0, 0);
            } else {
                if (record.processingType == 4) {
                    sendMessage(13, 1, 0);
                } else {
                    sendMessage(13, 3, 0);
                }
            }
            dao.deleteRow(record.rowId);
        }
    }


    /**
     * Opens the message screen only when the newest row's priority is higher than the current
     * message's and its rank is above 0. That row's index then becomes the current message, so an
     * equal or lower priority arrival does not interrupt it.
     */
    void notifyNewMessage() {
        JobStatus currentMessage = getCurrentMessage();
        JobStatus.Priority currentPriority = null;
        if (currentMessage != null) {
            currentPriority = getMessageStatus(currentMessage);
        } else {
            currentPriority = JobStatus.Priority.create();
        }
        MessagePosition last = findLatestMessage();
        JobStatus.Priority lastPriority;
        if (last.message != null) {
            lastPriority = getMessageStatus(last.message);
        } else {
            lastPriority = JobStatus.Priority.create();
        }
        if (lastPriority.isHigherThan(currentPriority)
                && lastPriority.rank > 0) {//Start Messagebox
            currentMessageId = last.index;
            Intent intent = new Intent(this, Ip30MessageActivity.class);

            MessageDao dao = new MessageDao(this,
                    "com.obtafen.epda2.messages");
            // When no message id is found, no activity starts and the screen is not woken,
            // although the current id has already moved to the new row.
            String messageId = dao.getLastMessageId();
            if (messageId != null) {
                intent.putExtra("MessageId", messageId);
                intent.putExtra("PlayNotificationSound", true);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                wakeScreen();
            }
        }
    }

    /**
     * Below Android 10 only; from Android 10 on, nothing in this service calls notifyNewMessage.
     */
    void notifyIfLegacy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            notifyNewMessage();
        }
    }

    /**
     * Settings load first because later steps read them. refreshCredentials runs before the RPC
     * observers exist, and registerSendRpcObservers comes last.
     */
    @Override
    public void onCreate() {
        debug.logDebug("ePOS-messenger", "Creating MessengerService");
        super.onCreate();
        loadSettingsData();
        observeStopAllServices();
        registerMessageListener();
        registerMessageObserver();
        refreshCredentials();
        try {
            rpcClient.setCallback(new ClientEventListener());
        } catch (Exception ex) {
        }
        SendMessageStore sendMessageStore = new SendMessageStore(this,
                "com.obtafen.epda2.send_messages");
        // Delete rows older than 48 hours.
        sendMessageStore.deleteOlderThan(1000 * 60 * 60 * 48);
        // Without this registration, client events would never reach update().
        client.addObserver(this);
        notifyIfLegacy();
        // Listen for changes in general settings.
        registerSettingsObserver();

        // Listen for connectivity changes.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        trimMessages();
        acquireWakeLock();
        registerSendRpcObservers();
    }

    @Override
    public void onDestroy() {
        // Polling stops first, so no tick can reconnect while the client is being stopped.
        pollTimer.cancelAll();

        // Stop the event client.
        stopClient();

        setState(8);
        debug.logDebug("ePOS-messenger", "Service Destroyed");
        Toast toast = Toast.makeText(this, R.string.gui_ip30_service_stopped,
                Toast.LENGTH_SHORT);
        toast.show();
        // Ends in state 0 after passing through 8, so the rate limiter and event gate see a final
        // non-connected state.
        setState(0);
        // Unregister all listeners.
        unregisterReceiver(connectivityReceiver);
        connectivityReceiver = null;
        unregisterSettingsObserver();
        releaseWakeLock();
        unregisterSendRpcObserver();
        unregisterMessageListener();
        unregisterMessageObserver();
        super.onDestroy();
    }

    /**
     * A null intent, as on a system restart, returns START_REDELIVER_INTENT without reconnecting.
     * A "StopService" extra stops the service as non-sticky. A missing or zero "Action"
     * reconnects, and any other action only trims the stored messages.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action = 0;
        super.onStartCommand(intent, flags, startId);
        if (intent == null) {
            return START_REDELIVER_INTENT;
        }
        trimMessages();
        if (intent.hasExtra("StopService")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        action = intent.getIntExtra("Action", 0);
        if (action == 0) {
            reconnect();
        }


        return START_STICKY;
    }

    /**
     * Sends every pending row, one RPC per row, and marks a row processing type 2 only when send()
     * reports success; failed rows stay pending for the next send-message change.
     */
    void sendPendingMessages() {
        SendMessageStore sendMessageStore = new SendMessageStore(this,
                "com.obtafen.epda2.send_messages");
        ArrayList<SendMessageStore.MessageRow> messages = sendMessageStore.getPending();
        AuthRequest request = new AuthRequest();
        request.userId = "www.dispatch.example";
        for (SendMessageStore.MessageRow row : messages) {
            Element element = buildSendRequest(row.message);
            element.value = row.rpcRequestId;
            // The same request object is reused, so clearing it first keeps exactly one element
            // per send.
            request.elements.elements.clear();
            request.elements.elements.add(element);
            if (element != null) {
                // Credentials are reloaded per row, so a settings change made during the loop
                // applies to the rows that follow.
                refreshCredentials();
                request.merchantId = userId;
                request.password = authToken;
                if (rpcClient.send(request)) {
                    sendMessageStore.updateProcessingType(row.id, 2);
                }
            }
        }
    }

    /**
     * Ignores unfinished results. The saved response covers every "IP30MessageSend" element, but
     * only elements with index 0 that carry both "Text" and "ReplyToMessageID" update the reply
     * text and may add a calendar event.
     */
    void handleRpcResponse(AuthResult result) {
        if (result.finished) {
            SendMessageStore sendStore = new SendMessageStore(this,
                    "com.obtafen.epda2.send_messages");
            for (Element element : result.elements.elements) {
                if (element.name.equals("IP30MessageSend")) {
                    if (element.index == 0) {
                        String msg = element.input.getValue("Text");
                        String messageId = element.input.getValue("ReplyToMessageID");
                        if (msg != null && messageId != null) {
                            MessageDao dao = new MessageDao(this,
                                    "com.obtafen.epda2.messages");
                            dao.updateReplyText(messageId, msg);
                            JobStatus message = dao.findByMessageId(messageId);
                            if (message != null) {
                                addCalendarEvent(message);
                            }
                        }
                    }
                    sendStore.saveResponse(element, result.status);
                }
            }
        }
    }

    /**
     * Stores a fresh random 10-character id under a shared key. A later service instance
     * overwrites it, which makes this instance's listener deactivate itself on its next change.
     */
    void registerMessageListener() {
        // Listen for message changes on devices below Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String serviceId = RandomCodes.generate(10);
            StringDb db = StringDb.Companion.getInstance(this);
            db.stringDao().put("Ip30MessengerService.MessageListener.ID", serviceId);
            messageListener = new MessageListener(handler, serviceId);
            getContentResolver().registerContentObserver(
                    MessageCp.authorityUri("com.obtafen.epda2.messages"), true, messageListener);
        }
    }

    void registerMessageObserver() {
        getContentResolver().registerContentObserver(
                SendMessageCp.contentUri("com.obtafen.epda2.send_messages"), true, messageObserver);
    }

    /**
     * MessageObserver watches the provider's base URI and all descendants; SendRpcObserver watches
     * only the exact table URI, since descendants are off.
     */
    void registerSendRpcObservers() {
        SendRpcCp cp = new SendRpcCp(
                "com.obtafen.epda2.send_rpc");
        ContentResolver contentResolver = getContentResolver();
        sendRpcObserver = new MessageObserver(this, handler,
                "com.obtafen.epda2.send_rpc");
        contentResolver.registerContentObserver(
                cp.getBaseUri(), true, sendRpcObserver);
        sendRpcContentObserver = new SendRpcObserver(handler);
        getContentResolver().registerContentObserver(cp.getTableUri(), false, sendRpcContentObserver);
    }

    /**
     * On any settings change it reloads settings and stops the service if the messenger is
     * disabled. Otherwise it reconnects only when the SIM serial or password differ from the
     * values in use.
     */
    void registerSettingsObserver() {
        ContentResolver resolver = getContentResolver();
        settingsObserver = new ContentObserver(settingsHandler) {
            @Override
            public void onChange(boolean selfChange) {
                String newUserId = "";
                String newPassword = "";
                SettingsStore store = new SettingsStore(Ip30MessengerService.this);
                newUserId = store.loadSettings().getActiveSimSerial();
                newPassword = store.loadSettings().password;
                loadSettingsData();
                acquireWakeLock();
                if (!settings.useIp30Messenger) {
                    stopSelf();
                } else {
                    // Nulls are normalised to empty strings, so the equals calls below cannot
                    // throw and a null-to-empty change does not count as a change.
                    if (newUserId == null) {
                        newUserId = "";
                    }
                    if (newPassword == null) {
                        newPassword = "";
                    }
                    if (userId == null) {
                        userId = "";
                    }
                    if (authToken == null) {
                        authToken = "";
                    }
                    if (!userId.equals(newUserId)
                            || !authToken.equals(newPassword)) // Configuration changed.
                    {
                        refreshCredentials();
                        reconnect();
                    }
                }
            }
        };
        resolver.registerContentObserver(SettingsContract.CONTENT_URI, true, settingsObserver);
    }

    /**
     * The two checks are independent, so an Observable other than the client or the poll timer is
     * ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Notification from Ip30Client or poll timer
        if (o == client) {
            onClientEvent((Ip30Client.ClientEvent) arg);
        }
        if (o == pollTimer) {
            onPollTick();
        }
    }

    void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Keeps the message provider at 20 rows, the limit applied in onCreate, onStartCommand and
     * after each receive.
     */
    void trimMessages() {
        MessageDao dao = new MessageDao(this, "com.obtafen.epda2.messages");
        dao.trimTo(20);
    }

    /**
     * Clears the old login snapshot and reloads credentials before the limits are reset and
     * polling restarts, so the immediate connect uses fresh values and is not throttled.
     */
    void reconnect() {
        clientSettings.clear();
        refreshCredentials();
        rateLimiter.reset();
        eventRules.reset();
        startPolling();
        connectClient();
    }

    /**
     * Packs the code and two arguments into a Message for dispatchMessage.
     */
    void sendMessage(int what, int param1, int param2) {
        Message message = new Message();
        message.what = what;
        message.arg1 = param1;
        message.arg2 = param2;
        dispatchMessage(message);
    }

    /*
     * Receives the results of sent RPC requests.
     */
    class ClientEventListener implements RpcClient.Callback {
        @Override
        public void onResult(RpcClient.Message2 msg) {
            // Only results with code 1 and a non-null object are handled, and the object is cast
            // to an Envelope.
            if (msg.what == 1) {
                if (msg.obj != null) {
                    RpcClient.Envelope envelope = (RpcClient.Envelope) msg.obj;
                    handleRpcResponse(envelope.result);
                }
            }
        }
    }

    /*
     * Observer for the RPC request provider used to handle the result of the
     * message list request.
     */
    class SendRpcObserver extends ContentObserver {
        /**
         * Created with the outer service as its context, so it reads the same RPC provider into
         * which requestMessageList inserts rows.
         */
        SendRpcDao sendRpcDao = new SendRpcDao(Ip30MessengerService.this,
                "com.obtafen.epda2.send_rpc");

        public SendRpcObserver(Handler h) {
            super(h);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true keeps notifications raised by this observer's own changes, such as
            // the row deletion in handleSendRpcResult.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            debug.logDebug("ePOS-messenger", "Send message db changed.");
            handleSendRpcResult(sendRpcDao);
            super.onChange(selfChange);
        }
    }

    /*
     * Observer for the send message storage provider used to send web requests
     * when a new message is added.
     */
    class MessageProviderObserver extends ContentObserver {
        public MessageProviderObserver(Handler h) {
            super(h);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            debug.logDebug("ePOS-messenger", "Ip30Message context provider changed.");
            sendPendingMessages();
            super.onChange(selfChange);
        }
    }

    /*
     * Listens for changes of the message provider and stops handling them once
     * another service instance has stored a different service ID.
     */
    class MessageListener extends ContentObserver {
        private String serviceId = "";
        StringDao stringDao;
        boolean deactivated = false;

        public MessageListener(Handler h, String serviceId) {
            super(h);
            this.serviceId = serviceId;
            this.stringDao = StringDb.Companion.getInstance(Ip30MessengerService.this).stringDao();
        }

        /**
         * A missing key counts as changed, just like a different stored id.
         */
        boolean isServiceIdChanged() {
            StringsEntry newServiceId = stringDao.getByKey("Ip30MessengerService.MessageListener.ID");
            if (newServiceId != null && newServiceId.getValue().equals(serviceId)) {
                return false;
            }
            Log.w("ePOS", String.format("Service ID changed from %s to %s", serviceId,
                    newServiceId != null ? newServiceId.getValue() : null));
            return true;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Once deactivated, the listener ignores all later changes for the rest of its life.
            if (!deactivated) {
                debug.logDebug("ePOS-messenger", "Ip30Message context provider changed.");
                if (isServiceIdChanged()) {
                    deactivated = true;
                    Log.w("ePOS", String.format("Content provider deactivated."));
                } else {
                    notifyIfLegacy();
                    super.onChange(selfChange);
                }
            }
        }
    }

    /**
     * Defaults of -1 and null mean that no latest message was found.
     */
    public static class MessagePosition {
        /** Cp row index of the message**/
        public int index = -1;
        /**Message with the highest priority**/
        public JobStatus message = null;
    }
}
