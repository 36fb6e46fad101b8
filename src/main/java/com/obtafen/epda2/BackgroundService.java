/*
 * Runs a lifecycle-aware foreground service that watches several content providers and reacts on
 * the main thread. Taximeter inserts bring the permissions activity forward, and taximeter state
 * changes do so once per change into busy. Settings changes reload settings and re-acquire a
 * screen wake lock, and on Android 10 and up message-provider changes open the message activity
 * when a higher-priority message arrives. A persisted StopAllServices flag stops the service when
 * set to True, and a handler checks every two minutes whether the Ip30 service should be
 * restarted. onDestroy undoes the registrations and sets the flag.
 */
package com.obtafen.epda2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.obtafen.epda2.database.StringDao;
import com.obtafen.epda2.database.StringDb;
import com.obtafen.epda2.database.StringsEntry;
import com.obtafen.epda2.ip30.Ip30MessageActivity;
import com.obtafen.epda2.ip30.Ip30MessengerService;
import com.obtafen.epda2.ip30.RestartRules;
import com.obtafen.epda2.ip30.SimpleIp30Service;
import com.obtafen.epda2.settings.PermissionsActivity;
import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsContract;
import com.obtafen.epda2.settings.SettingsStore;
import com.obtafen.ip30.core.JobStatus;
import com.obtafen.ip30.core.MessageCp;
import com.obtafen.ip30.core.MessageDao;
import com.obtafen.taximeter.TaximeterCp;
import com.obtafen.taximeter.TaximeterCpAdapter;
import com.obtafen.taximeter.TaximeterState;
import com.obtafen.util.RandomCodes;

/*
 * ePOS background service:
 *   Observe Ip30Messages content provider for changes.
 *   Play sound after incoming message.
 *   Release all resources on destroy.
 *   Bring the activity forward on taximeter status change to Busy.
 */

public class BackgroundService extends LifecycleService
{
    /**
     * Tracks the last busy reading; it stays UDETERMINED until updateBusyState gets a usable
     * reading, so the first busy reading counts as a change into busy.
     */
    enum BusyState
    {
        UDETERMINED,
        ON,
        OFF
    }

    ContentObserver stateObserver;
    ContentObserver busyObserver;
    ContentObserver settingsObserver;

    /**
     * Long-lived screen wake lock, created lazily by acquireServiceWakeLock and released in
     * onDestroy; separate from the short-lived lock in pulseWakeLock.
     */
    PowerManager.WakeLock wakeLock;
    String channelId = "epos_channel";
    /**
     * Handler bound to the thread that constructs the service, the main thread; it runs the
     * two-minute restart checks and delivers MessageIdObserver callbacks.
     */
    private Handler restartHandler = new Handler();
    private MessageIdObserver messageObserver = null;
    TaximeterCpAdapter taximeterAdapter = null;
    ActivityTimestamps messageStrings = null;
    BusyState busyState = BusyState.UDETERMINED;
    /**
     * Starts as default data, so the first refreshSettings compares the stored settings against
     * these defaults.
     */
    Settings.Data settings = new Settings.Data();
    private Handler observerHandler = new Handler();      // Observer handler.
    private Debug logger = Debug.getInstance();
    RestartRules ip30Manager = new RestartRules();
    RestartRunnable restartTask = new RestartRunnable();
    /**
     * Provider row index of the message opened last; -1 means none yet, and getStoredMessage only
     * looks up values above zero.
     */
    private int messageId = -1;
    private StringDb database = null;
    private LiveData<String> stopAllServicesLive = null;

    public BackgroundService()
    {
    }

    /**
     * Writing False to the persisted StopAllServices key clears the stop request;
     * suspendAllServices writes True, which observeStopAllServices turns into stopSelf.
     */
    public static void resumeAllServices(Context context)
    {
        StringDb.Companion.getInstance(context).stringDao().put("StopAllServices", "False");
    }

    public static ComponentName startBackgroundService(Context context)
    {
        return context.startService(new Intent(context, BackgroundService.class));
    }

    public static void suspendAllServices(Context context)
    {
        StringDb.Companion.getInstance(context).stringDao().put("StopAllServices", "True");
    }

    /**
     * Reloads settings from SettingsStore, keeping the previous copy to detect a switch of
     * useIp30Messenger; only a change from off to on acts, by calling applyBootSetting.
     */
    void refreshSettings()
    {
        SettingsStore settingsStore = new SettingsStore(this);
        Settings.Data oldSettings = settings;
        settings = settingsStore.loadSettings();
        if ( oldSettings != null )
        {
            if ( oldSettings.useIp30Messenger == false && settings.useIp30Messenger == true )
            {
                // Use Ip30 service changed to true (ON).
                this.applyBootSetting();
            }
            else if ( oldSettings.useIp30Messenger == true )
            {
                if ( settings.useIp30Messenger != true ) // Use Ip30 service changed to false (OFF).
                {
                }
            }
        }
    }

    /**
     * Acquiring and at once releasing a lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
     * ON_AFTER_RELEASE keeps it on a little after release; this happens only when
     * keepServicesAwake is 1.
     */
    void pulseWakeLock()
    {
        if ( settings != null && settings.keepServicesAwake == 1 )
        {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "ePOS:Ip30Messenger"
                    );
            wakeLock.acquire();
            wakeLock.release();
        }
    }

    void onTaximeterDataChanged()
    {
        this.bringActivityToForeground();
    }

    /**
     * Skips everything when tours begin manually, the taximeter is disabled or its config is
     * invalid, leaving busyState unchanged. reverseBusySwitch inverts the reading. Only a change
     * into busy brings the activity forward: after OFF, a busy reading calls it once, and a second
     * busy notification with busyState already ON does not.
     */
    void updateBusyState()
    {
        TaximeterState state = this.taximeterAdapter.readState();
        if ( settings.manualTourBegin == true || state.enabled == false || state.config.isValid() == false ) { return; }
        boolean busy = state.config.isBusy();
        if ( settings.reverseBusySwitch == true )
        {
            busy = !busy;
        }
        if ( busy == true && busyState != BusyState.ON )
        {
            logger.logDebug("ePOS-background-service", "Taximeter status changed to Busy. Bringing main activity to foreground.");
            bringActivityToForeground();
        }
        busyState = busy ? BusyState.ON : BusyState.OFF;
    }

    void bringActivityToForeground()
    {
        Intent intent = new Intent(this, PermissionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        // NEW_TASK is needed to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        logger.logDebug("ePOS-background-service",  "Bring activity to foreground");
        startActivity(intent);
    }

    /**
     * Called by the StopAllServices observer; any value other than exactly "True", including null,
     * leaves the service running.
     */
    void stopIfRequested(String resumeState)
    {
        if ( "True".equals(resumeState) )
        {
            stopSelf();
        }
    }

    /**
     * Builds the notification that startForeground needs. From API 26 a channel must exist first,
     * so it is created here with low importance; older versions use the compat builder with
     * priority -1 instead.
     */
    Notification createForegroundNotification()
    {
        Intent intent = new Intent(this, PermissionsActivity.class);
        intent.setAction( Intent.ACTION_MAIN );
        intent.addCategory( Intent.CATEGORY_LAUNCHER );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = null;

        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )
        {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "ePOS Background Service", importance);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder notificationBuilder = new Notification.Builder(this, channelId);
            notification = notificationBuilder.setSmallIcon(R.drawable.ic_app_statusbar)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.gui_bring_app_to_foreground))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent).build();
        }
        else
        {
            androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this);

            notificationBuilder.setSmallIcon(R.drawable.ic_app_statusbar);
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setContentText(getString(R.string.gui_bring_app_to_foreground));
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setPriority(-1);
            notification = notificationBuilder.build();
        }

        return notification;
    }

    /**
     * Returns the job opened last, or null while messageId is still -1 or 0.
     */
    JobStatus getStoredMessage()
    {
        JobStatus status = null;
        MessageDao database = new MessageDao(this, "com.obtafen.epda2.messages");
        if ( messageId > 0 )
        {
            status = database.findById(messageId);
        }
        return status;
    }

    Ip30MessengerService.MessagePosition getLatestMessageInfo()
    {
        Ip30MessengerService.MessagePosition position = new Ip30MessengerService.MessagePosition();
        MessageDao dao = new MessageDao(this, "com.obtafen.epda2.messages");
        int id = dao.getLastRowId();
        // A negative row ID leaves the position with no index and no message set.
        if ( id >= 0 )
        {
            position.index = id;
            position.message = dao.findById(id);
        }
        return position;
    }

    JobStatus.Priority getMessageStatus(JobStatus status)
    {
        return status == null ? ((JobStatus.Priority) null).create() : status.toPriority();
    }

    /**
     * Observes the StopAllServices key through LiveData tied to this service's lifecycle, so the
     * observer is dropped when the service is destroyed.
     */
    void observeStopAllServices()
    {
        database = StringDb.Companion.getInstance(this);
        stopAllServicesLive = database.stringDao().observe("StopAllServices");
        stopAllServicesLive.observe(
                this,
                new Observer<String>() {
                    @Override
                    public void onChanged(String value)
                    {
                        stopIfRequested(value);
                    }
                }
        );
    }

    /**
     * Compares the priority of the message opened last with that of the newest row. Only a higher
     * status with a positive rank opens a message, and the newest index is then remembered so
     * later checks compare against it.
     */
    void checkNewMessage()
    {
        JobStatus storedJob = getStoredMessage();
        JobStatus.Priority storedStatus = storedJob  != null ? getMessageStatus(storedJob) :  ((JobStatus.Priority) null).create();
        Ip30MessengerService.MessagePosition newPosition = getLatestMessageInfo();
        JobStatus newJob = newPosition.message;
        JobStatus.Priority newStatus = newJob != null ? getMessageStatus(newJob) : ((JobStatus.Priority) null).create();
        if ( newStatus.isHigherThan(storedStatus) && newStatus.rank > 0 )
        {
            messageId = newPosition.index;
            MessageDao database = new MessageDao(this, "com.obtafen.epda2.messages");
            // The message opened is the key from getLastMessageId, not one looked up by the
            // remembered index; when the key is null nothing is opened or woken, though messageId
            // has already been updated.
            String key = database.getLastMessageId();
            if ( key != null )
            {
                openMessage(key);
                pulseWakeLock();
            }
        }
    }

    /**
     * Message checks run only on API 29 and up, the same bound registerMessageObserver uses.
     */
    void checkMessagesOnApi29()
    {
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q )
        {
            checkNewMessage();
        }
    }

    void registerMessageObserver()
    {
        // A random listener ID is stored so that an older observer can detect that it was replaced
        // and deactivate itself.
        if ( android.os.Build.VERSION.SDK_INT >= 29 )
        {
            String listenerId = RandomCodes.generate(10);
            StringDb database = StringDb.Companion.getInstance(this);
            database.stringDao().put("Ip30MessengerService.MessageListener.ID", listenerId);
            messageObserver = new MessageIdObserver(restartHandler, listenerId);
            getContentResolver().registerContentObserver(MessageCp.authorityUri("com.obtafen.epda2.messages"), true, messageObserver);
        }
    }

    void registerSettingsObserver()
    {
        ContentResolver resolver = getContentResolver();
        // onChange runs on the observer handler's thread; each settings change reloads settings
        // and re-acquires the service wake lock.
        settingsObserver = new ContentObserver(observerHandler)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                super.onChange(selfChange);
                refreshSettings();
                acquireServiceWakeLock();
            }
        };
        resolver.registerContentObserver(SettingsContract.CONTENT_URI, true, settingsObserver);
    }

    void registerTaximeterObservers()
    {
        ContentResolver resolver = getContentResolver();
        stateObserver = new ContentObserver(observerHandler)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                super.onChange(selfChange);
                onTaximeterDataChanged();
            }
        };

        busyObserver = new ContentObserver(observerHandler)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                super.onChange(selfChange);
                updateBusyState();
            }
        };

        // Changes under stateUri reach busyObserver and go through updateBusyState; inserts under
        // insertedUri reach stateObserver and always bring the activity forward.
        resolver.registerContentObserver(TaximeterCp.stateUri(), true, busyObserver);
        resolver.registerContentObserver(TaximeterCp.insertedUri(), true, stateObserver);
    }

    /**
     * The isHeld check avoids releasing a lock that is not held, which would throw.
     */
    void releaseWakeLock()
    {
        if ( wakeLock != null && wakeLock.isHeld() )
        {
            wakeLock.release();
        }
    }

    void releaseResources()
    {
    }

    /**
     * Observers are registered before startForeground and before settings load, so a change
     * arriving during startup is handled like any later one.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        taximeterAdapter = new TaximeterCpAdapter(this);
        messageStrings = new ActivityTimestamps(this);

        observeStopAllServices();
        registerTaximeterObservers();
        registerSettingsObserver();
        registerMessageObserver();
        // Notification ID 1 keeps the service in the foreground; startForeground requires a
        // nonzero ID.
        startForeground(1, createForegroundNotification());
        refreshSettings();

        acquireServiceWakeLock();
        ip30Manager.activate();

        SimpleIp30Service.startPlainService(this);

        // Check every 2 minutes whether the Ip30 service needs a restart.
        scheduleRestartCheck();
        checkMessagesOnApi29();
        applyBootSetting();
    }

    /**
     * Stops the restart loop, unregisters every observer, releases the wake lock and writes
     * StopAllServices as True, which persists after the service is gone.
     */
    @Override
    public void onDestroy()
    {
        cancelRestartCheck();
        unregisterTaximeterObservers();
        releaseResources();
        unregisterSettingsObserver();
        unregisterMessageObserver();
        releaseWakeLock();
        suspendAllServices(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        if ( intent == null ) return START_REDELIVER_INTENT;

        if ( intent.hasExtra("StopService") )
        {
            stopSelf();
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }


    /**
     * Feeds the time last recorded under Ip30ServiceTryToSendLocation into RestartRules; when
     * shouldRestart is true, the Ip30 service is started through startRestartService and the rules
     * are reset, so the next restart needs a fresh decision.
     */
    void restartIp30IfNeeded()
    {
        logger.logDebug("ePOS-background-service", "RestartIp30ServiceIfNecessary()");

        ip30Manager.setLastSendTime(messageStrings.getLastTime("Ip30ServiceTryToSendLocation"));

        if ( ip30Manager.shouldRestart() == true )
        {
            logger.logDebug("ePOS-background-service", "Need to restart. Restarting.");
            SimpleIp30Service.startRestartService(this);
            ip30Manager.reset();
        }
    }

    void openMessage(String messageId)
    {
        Intent intent = new Intent(this, Ip30MessageActivity.class);
        intent.putExtra("MessageId", messageId);
        intent.putExtra("PlayNotificationSound", true);
        // setFlags replaces any other flags with NEW_TASK, which a start from a service needs.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    void applyBootSetting()
    {
        if ( settings.useIp30Messenger == true )
        {
        }
    }

    /**
     * 120000 ms is two minutes; RestartRunnable re-posts itself, so one call here starts a
     * repeating loop that lasts until cancelRestartCheck.
     */
    void scheduleRestartCheck()
    {
        restartHandler.postDelayed(restartTask, 120000);
    }

    void cancelRestartCheck()
    {
        restartHandler.removeCallbacks(restartTask);
    }

    void unregisterMessageObserver()
    {
        if ( messageObserver != null )
        {
            getContentResolver().unregisterContentObserver(messageObserver);
            messageObserver = null;
        }
    }

    void unregisterSettingsObserver()
    {
        getContentResolver().unregisterContentObserver(settingsObserver);
        settingsObserver = null;
    }

    void unregisterTaximeterObservers()
    {
        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(stateObserver);
        resolver.unregisterContentObserver(busyObserver);

        stateObserver = null;
        busyObserver = null;

    }

    /**
     * One wake lock is created once and reused; acquiring only when it is not held keeps its
     * reference count at one, so the single release in releaseWakeLock frees it.
     */
    void acquireServiceWakeLock()
    {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if ( wakeLock == null )
        {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ePOS:background service");
        }
        if ( wakeLock.isHeld() == false )
        {
            wakeLock.acquire();
        }
    }

    /**
     * Watches the message provider, including descendant URIs and self-notifications. Each
     * instance carries the listener ID it was registered with; once the stored ID differs or is
     * missing, it deactivates itself for good and ignores further changes, though it stays
     * registered until unregisterMessageObserver.
     */
    class MessageIdObserver extends ContentObserver
    {
        /**
         * Listener ID this instance was created with, compared against the stored one.
         */
        private String messageId = "";
        boolean deactivated = false;
        StringDao database;

        // Creates a content observer.
        public MessageIdObserver(Handler handler, String messageId)
        {
            super(handler);
            this.messageId = messageId;
            database = StringDb.Companion.getInstance(BackgroundService.this).stringDao();
        }

        /**
         * True when the stored listener ID is missing or differs; a newer observer writing its own
         * ID makes an older one return true. Only that case is logged.
         */
        boolean messageIdChanged()
        {
            StringsEntry idEntry = database.getByKey("Ip30MessengerService.MessageListener.ID");
            boolean result = true;
            if ( idEntry != null )
            {
                result = !idEntry.getValue().equals(messageId);
            }
            if ( result == true )
            {
                Log.w("ePOS", String.format("Service ID changed from %s to %s", this.messageId, idEntry != null ? idEntry.getValue() : null));
            }
            return result;
        }

        @Override
        public boolean deliverSelfNotifications()
        {
            return true;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            if ( deactivated == true ) return;

            logger.logDebug("ePOS-background-service", "Ip30Message context provider changed.");

            if ( messageIdChanged() == true )
            {
                deactivated = true;
                Log.w("ePOS", String.format("Content provider deactivated."));
            }
            else
            {
                checkMessagesOnApi29();
                super.onChange(selfChange);
            }
        }
    }

    /**
     * Runs restartIp30IfNeeded and re-posts itself after two minutes in finally, so the loop is
     * rescheduled even when the check throws.
     */
    class RestartRunnable implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                restartIp30IfNeeded();
            }

            // Finally, reschedule for another 2 minutes.
            finally
            {
                restartHandler.postDelayed(this, 120000);
            }
        }
    }

}
