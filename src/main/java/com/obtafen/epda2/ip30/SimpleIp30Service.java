/*
 * Background service that follows the GPS position and the Bluetooth state and reports them to the
 * IP30 service. Fixes come from platform location updates and from a 30-second polling runnable
 * that reads the last known fix. Both paths go through processLocation, which fills one shared
 * GpsData and asks LocationFilter whether to send a LocationReport. A start intent can instead
 * trigger a status report or a reinitialisation, a settings change reloads credentials, and a
 * database flag can stop the service.
 */
package com.obtafen.epda2.ip30;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;

import com.obtafen.epda2.ActivityTimestamps;
import com.obtafen.epda2.Debug;
import com.obtafen.epda2.TimestampedState;
import com.obtafen.epda2.database.StringDb;
import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsContract;
import com.obtafen.epda2.settings.SettingsStore;
import com.obtafen.ip30.core.GpsData;

import java.util.Observable;
import java.util.Observer;

public class SimpleIp30Service extends LifecycleService implements Observer
{
	Settings.Data settings = null;
	/**
	 * A single object, overwritten by each fix and passed by reference to both reports; a null
	 * location leaves the previous values in place.
	 */
	GpsData gpsData = new GpsData();
	LocationFilter locationFilter = new LocationFilter();
	LocationManager locationManager = null;
	LocationListener locationListener = null;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * creates the service.
	 */
	Handler handler = new Handler();
	private Handler observerHandler = new Handler();
	ContentObserver settingsObserver;
	private Debug debug = Debug.getInstance();
	private TimestampedState bluetoothState = new TimestampedState();
	private LocationReport locationReport = new LocationReport();
	ActivityTimestamps eventLogger = null;
	PowerManager.WakeLock wakeLock;
	SoundPool soundPool = null;
	int sendCount = 0;
	int restartCount = 0;
	private StringDb database = null;
	private LiveData<String> stopAllLiveData = null;
	/**
	 * Static, so all instances share them; both default to zero and are passed unchanged to
	 * requestLocationUpdates.
	 */
	public static float minDistance;
	public static long minTime;

	/**
	 * With location permission, feeds the last known GPS fix through processLocation. It always
	 * reschedules itself, even with no location manager or no permission, so polling continues
	 * until cancelLocationCheck.
	 */
	Runnable periodicLocationCheck = new Runnable()
	{
		@Override
		public void run()
		{
			if ( locationManager != null )
			{
				if ( ContextCompat.checkSelfPermission( SimpleIp30Service.this, Manifest.permission.ACCESS_FINE_LOCATION ) ==
				        PackageManager.PERMISSION_GRANTED
				        || ContextCompat.checkSelfPermission( SimpleIp30Service.this,
				        Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
				{
					Location lastKnownLocation = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
					processLocation( lastKnownLocation );
				}
			}
			scheduleLocationCheck();
		}
	};

	private StatusReport statusReport = new StatusReport();
	/**
	 * Keeps bluetoothState in step with adapter broadcasts; the state falls back to
	 * BluetoothAdapter.ERROR when the extra is missing.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( action.equals( BluetoothAdapter.ACTION_STATE_CHANGED ) )
			{
				final int state = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR );
				bluetoothState.setState( state );
			}
		}
	};

	/**
	 * Action 0 makes onStartCommand reinitialize the service.
	 */
	public static Intent createRestartIntent ( Context context )
	{
		Intent intent = new Intent( context, SimpleIp30Service.class );
		intent.putExtra( "Action", 0 );
		return intent;
	}

	/**
	 * Action 4 makes onStartCommand send a status report built from these extras.
	 */
	public static Intent createStatusIntent ( Context context, int status, String destinationId,
	                                          String destinationText )
	{
		Intent intent = new Intent( context, SimpleIp30Service.class );
		intent.putExtra( "Action", 4 );
		intent.putExtra( "Status", status );
		intent.putExtra( "DestinationId", destinationId );
		intent.putExtra( "DestinationTEXT", destinationText );
		return intent;
	}

	public static boolean startRestartService ( Context context )
	{
		// startService returns null when the service cannot be found, so the boolean tells whether
		// the start was accepted.
		ComponentName name = context.startService( createRestartIntent( context ) );
		return name != null;
	}

	public static boolean startStatusService ( Context context, int status, String destinationId,
	                                           String destinationText )
	{
		return context.startService( createStatusIntent( context, status, destinationId, destinationText ) ) != null;
	}

	public static boolean startPlainService ( Context context )
	{
		return context.startService( new Intent( context, SimpleIp30Service.class ) ) != null;
	}

	/**
	 * Without an adapter the state is marked as not supported instead of being read.
	 */
	void updateBluetoothState()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if ( adapter != null )
		{
			int state = BluetoothAdapter.getDefaultAdapter().getState();
			bluetoothState.setState( adapter.getState() );
		}
		else
		{
			bluetoothState.markNotSupported();
		}
	}

	void loadSettings()
	{
		SettingsStore settingsStore = new SettingsStore( this );
		settings = settingsStore.loadSettings();
	}

	/**
	 * Only the exact string "True" stops the service; null or any other value is ignored.
	 */
	void handleStopAll ( String value )
	{
		if ( "True".equals( value ) )
		{
			stopSelf();
		}
	}

	/**
	 * The observation is bound to this LifecycleService, so it ends when the service is destroyed.
	 */
	void observeStopAllServices()
	{
		database = StringDb.Companion.getInstance( this );
		stopAllLiveData = database.stringDao().observe( "StopAllServices" );
		stopAllLiveData.observe( this, new androidx.lifecycle.Observer<String>()
		{
			@Override
			public void onChanged ( String value )
			{
				handleStopAll( value );
			}
		} );
	}

	void checkSendCount()
	{
		isSendAllowed( sendCount, 0 );
	}

	void checkRestartCount()
	{
		isSendAllowed( restartCount, 0 );
	}

	// Currently always returns false.
	boolean isSendAllowed ( int n, int maxDifference )
	{
		return false;
	}

	/**
	 * The receiver hears only later changes, so the current adapter state is read right after
	 * registering.
	 */
	void registerBluetoothReceiver()
	{
		IntentFilter filter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
		this.registerReceiver( bluetoothReceiver, filter );
		updateBluetoothState();
	}

	/**
	 * Without fine or coarse location permission it returns after creating the listener, with no
	 * updates requested and no fix processed.
	 */
	void startLocationUpdates()
	{
		locationManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
		locationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged ( Location location )
			{
				processLocation( location );
			}

			@Override
			public void onStatusChanged ( String provider, int status, Bundle extras )
			{
			}

			@Override
			public void onProviderEnabled ( String provider )
			{
			}

			@Override
			public void onProviderDisabled ( String provider )
			{
			}
		};

		if ( !(
				ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager
						.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager
								.PERMISSION_GRANTED
		) )
		{
			return;
		}

		locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener );
		// The last known fix is processed at once, so a report can go out before the first update
		// arrives; it may be null, which processLocation accepts.
		Location location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );

		processLocation( location );
	}

	void registerSettingsObserver()
	{
		ContentResolver resolver = getContentResolver();
		// Any change under the settings URI, including descendants, reloads settings and replaces
		// the wake lock.
		settingsObserver = new ContentObserver( observerHandler )
		{
			@Override
			public void onChange ( boolean selfChange )
			{
				super.onChange( selfChange );
				loadSettings();
				acquireWakeLock();
			}
		};
		resolver.registerContentObserver( SettingsContract.CONTENT_URI, true, settingsObserver );
	}

	void releaseWakeLock()
	{
		if ( wakeLock != null && wakeLock.isHeld() )
		{
			wakeLock.release();
		}
	}

	void releaseSoundPool()
	{
		if ( soundPool != null )
		{
			soundPool.release();
			soundPool = null;
		}
	}

	/**
	 * Reloads settings, drops and re-requests location updates and restarts the 30-second timer.
	 * Receivers and observers registered in onCreate stay as they are.
	 */
	void reinitialize()
	{
		SettingsStore settingsStore = new SettingsStore( this );
		settings = settingsStore.loadSettings();
		stopLocationUpdates();
		startLocationUpdates();
		scheduleLocationCheck();
	}

	void ensureInitialized()
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		debug.logDebug( "ePOS-ip30-service", "onCreate" );

		ensureInitialized();
		// The logger must exist before startLocationUpdates, whose immediate processLocation
		// records an activity on it.
		eventLogger = new ActivityTimestamps( this );
		database = StringDb.Companion.getInstance( this );
		observeStopAllServices();
		// Settings must be loaded before location updates start, because the first fix may send a
		// report that reads credentials from them.
		loadSettings();
		startLocationUpdates();
		registerSettingsObserver();
		registerBluetoothReceiver();
		scheduleLocationCheck();
		acquireWakeLock();
	}

	@Override
	public void onDestroy()
	{
		// Location sources and both in-flight requests stop before observers and receivers are
		// unregistered; the wake lock and sound pool go last.
		debug.logDebug( "ePOS-ip30-service", "Simple ip30 service destroyed" );
		stopLocationUpdates();
		cancelLocationCheck();
		locationReport.stop();
		statusReport.stop();
		unregisterSettingsObserver();
		unregisterBluetoothReceiver();
		releaseWakeLock();
		releaseSoundPool();
		super.onDestroy();
	}

	@Override
	public int onStartCommand ( Intent intent, int flags, int startId )
	{
		int result = super.onStartCommand( intent, flags, startId );
		debug.logDebug( "ePOS-ip30-service", "onStartCommand" );
		// A null intent is answered with START_REDELIVER_INTENT and no action.
		if ( intent == null )
		{
			return START_REDELIVER_INTENT;
		}

		// A StopService extra of any value stops the service and asks the system not to recreate
		// it.
		if ( intent.hasExtra( "StopService" ) )
		{
			stopSelf();
			debug.logDebug( "ePOS-ip30-service", "return Sticky" );
			return START_NOT_STICKY;
		}

		// A missing Action extra defaults to 0, so a plain start intent reinitializes the service.
		// Unknown actions do nothing but still return START_STICKY.
		int action = intent.getIntExtra( "Action", 0 );
		switch ( action )
		{
			case 4:
			{
				debug.logDebug( "ePOS-ip30-service", "Send ip30 status" );
				// Status defaults to 4 when missing, a value StatusReport refuses to send.
				int status = intent.getIntExtra( "Status", 4 );
				String destinationId = intent.getStringExtra( "DestinationId" );
				// Missing destination extras become empty strings, so the report never holds null
				// for them.
				if ( destinationId == null )
				{
					destinationId = "";
				}

				String destinationText = intent.getStringExtra( "DestinationTEXT" );
				if ( destinationText == null )
				{
					destinationText = "";
				}

				sendStatus( status, destinationId, destinationText );
				break;
			}
			case 0:
			{
				debug.logDebug( "ePOS-ip30-service", "Restart service" );
				reinitialize();
				break;
			}
		}

		debug.logDebug( "ePOS-ip30-service", "return Sticky" );
		return START_STICKY;
	}

	/**
	 * Called from the location listener, from the polling runnable and from startLocationUpdates.
	 * A null location leaves gpsData unchanged, yet the filter is still asked, so its idle rule
	 * can resend the previous fix.
	 */
	void processLocation ( Location location )
	{
		eventLogger.recordActivity( "Ip30ServiceCheckLocation" );
		checkSendCount();

		if ( location != null )
		{
			gpsData.lat = location.getLatitude();
			gpsData.lon = location.getLongitude();
			gpsData.timeUtc = location.getTime();
			if ( location.hasSpeed() )
			{
				gpsData.speed = location.getSpeed();
			}
			else
			{
				gpsData.UnsetSpeed();
			}

			if ( location.hasBearing() )
			{
				// The bearing is truncated to whole degrees.
				gpsData.course = (int)location.getBearing();
			}
			else
			{
				gpsData.UnsetCourse();
			}
		}

		if ( locationFilter.shouldSend( gpsData ) )
		{
			debug.logDebug( "ePOS-ip30-service",
					String.format( "SendLocationIfNecessary() Sending position %f,%f", gpsData.lon, gpsData.lat ) );
			sendLocation( gpsData );
		}
	}

	/**
	 * Removing first keeps at most one pending check, so the calls from onCreate, reinitialize and
	 * each run never stack timers.
	 */
	void scheduleLocationCheck()
	{
		handler.removeCallbacks( periodicLocationCheck );
		handler.postDelayed( periodicLocationCheck, 30000 );
	}

	void cancelLocationCheck()
	{
		handler.removeCallbacks( periodicLocationCheck );
	}

	void sendStatus ( int status, String destinationId, String destinationText )
	{
		// Credentials are read from settings at send time, so a settings change takes effect with
		// the next report.
		statusReport.userName = settings.getActiveSimSerial();
		statusReport.password = settings.password;
		// The shared gpsData and bluetoothState go in by reference, so the report uses whatever
		// they hold when it builds its URL.
		statusReport.gpsData = gpsData;
		statusReport.bluetoothState = bluetoothState;
		statusReport.status = status;
		statusReport.destinationId = destinationId;
		statusReport.destinationText = destinationText;
		// The activity is recorded only when the request actually started.
		if ( statusReport.send() )
		{
			debug.logDebug( "ePOS-ip30-service", "Update time for ACTIVITY_IP30_SERVICE_TRY_TO_SEND_LOCATION" );
			eventLogger.recordActivity( "Ip30ServiceTryToSendLocation" );
		}
	}

	@Override
	public void update ( Observable o, Object arg )
	{
	}

	void sendLocation ( GpsData location )
	{
		checkRestartCount();
		locationReport.userName = settings.getActiveSimSerial();
		locationReport.password = settings.password;
		locationReport.gpsData = location;
		locationReport.bluetoothState = bluetoothState;
		// A false result here means missing credentials, an invalid fix or a client that did not
		// start.
		if ( locationReport.send() )
		{
			debug.logDebug( "ePOS-ip30-service", "Update time for ACTIVITY_IP30_SERVICE_TRY_TO_SEND_LOCATION" );
			eventLogger.recordActivity( "Ip30ServiceTryToSendLocation" );
		}
		else
		{
			debug.logInfo( "ePOS-ip30-service", "TryToSentLocation() failed" );
		}
	}

	void unregisterBluetoothReceiver()
	{
		unregisterReceiver( bluetoothReceiver );
	}

	/**
	 * Updates are removed only while permission is granted; the listener is then cleared, so a
	 * second call returns early.
	 */
	void stopLocationUpdates()
	{
		if ( locationListener == null )
		{
			return;
		}

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) ==
		        PackageManager.PERMISSION_GRANTED
		        || ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) ==
		        PackageManager.PERMISSION_GRANTED )
		{
			locationManager.removeUpdates( locationListener );
			locationListener = null;
		}
	}

	void unregisterSettingsObserver()
	{
		ContentResolver resolver = getContentResolver();
		resolver.unregisterContentObserver( settingsObserver );
		settingsObserver = null;
	}

	void acquireWakeLock()
	{
		// the lock of an earlier settings change goes first, so only one is ever held
		releaseWakeLock();
		PowerManager pm = (PowerManager)getSystemService( POWER_SERVICE );
		// A screen-bright wake lock keeps the screen on at full brightness while it is held.
		wakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ePOS:ip30 service" );
		if ( !wakeLock.isHeld() )
		{
			wakeLock.acquire();
		}
	}
}
