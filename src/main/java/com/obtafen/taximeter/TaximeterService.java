/*
 * Runs the taximeter Bluetooth client as an Android service and stores what it reports. A start
 * command applies connection options from intent extras, starts the client and begins a one-second
 * watchdog tick; a stop extra stops the service instead. Each client notification reaches update,
 * which stores the state snapshot, saves received trip records or history, and restarts the client
 * according to its retry phase. onCreate must run first, since it builds the client, the adapter
 * and the Bluetooth state receiver.
 */
package com.obtafen.taximeter;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.obtafen.util.BluetoothConnector.ConnectOptions;
import com.obtafen.util.DataUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * A service for maintain communication with taximeter.
 * To switch on the service emit intent of this class.
 */
public class TaximeterService extends Service implements Observer {
	/**Names for storing options in Intent.*/
	private final static String KEY_BT_MODE_NAME = "BtApi";
	private final static String KEY_BT_WORKAROUND_NAME = "BtWorkaround";

	/**Name to stop the service.*/
	private final static String KEY_COMMAND_STOP = "StopService";
	
	/**Binder to run service locally.*/
	public class LocalBinder extends Binder {
	}

	//TAG for logs
	private final static String TAG = "taximeter-service";
	
    private BluetoothTaximeterClient controller;

    /**Binder given to clients*/
    private final IBinder binder = new LocalBinder();
	private TaximeterLogger log = TaximeterLogger.getInstance();

    /**
     * Notifications from any other observable are ignored. data is cast to Message, so the client
     * must always send one: type 2 carries trip records and type 3 carries raw history.
     */
    @Override
    public void update(Observable observer, Object data) {
        if (observer == controller) {
        	TaximeterState state = controller.getState();
            adapter.insertState(state);
            BluetoothTaximeterClient.Message msg = (BluetoothTaximeterClient.Message) data;
        	if(msg.type==2){
                BluetoothTaximeterClient.RecordsMessage rm = (BluetoothTaximeterClient.RecordsMessage) msg;
                log.logDebug(TAG,String.format("Receiving %d hala record as obverver", rm.records.length));
                for(TripRecord rec : rm.records){
                    // Each record is stored with its arrival time, not a time read from the
                    // record.
                    adapter.insertWithCurrentTime(rec.data);
                    log.logDebug(TAG,"Added to adapter "+DataUtils.toHexString(rec.data));
                }
        	}else if(msg.type==3){
        		BluetoothTaximeterClient.RawDataMessage rdm = (BluetoothTaximeterClient.RawDataMessage) msg;
        		byte []history = rdm.data;
        		if(history!=null){
        			log.logDebug(TAG, String.format("Receiving %d bytes of historical hala data.", history.length));
        			// Empty history arrays are logged but not stored.
        			if(history.length>0){
                        adapter.insertBlob(history);
                        log.logDebug(TAG,"Added history to adapter "+DataUtils.toHexString(history));
        			}
        		}else{
        			log.logDebug(TAG, "Receiving null as hisotrical hala data.");
        		}
        	}
        	// Retry phase 1 restarts at once only when Bluetooth is on; otherwise
        	// onBluetoothStateChanged restarts the client when the adapter turns on. Phase 2
        	// restarts after 30 seconds.
        	if(state.connected && !controller.isStopped()){
	        	if(state.retryPhase==1 && isBluetoothEnabled()){
	        		controller.start();
	        	}else if(state.retryPhase==2){
	        		handler.postDelayed(new Runnable(){
	        			@Override
	        			public void run() {
	        				controller.start();
	        			}
	        		}, 30000);
	        	}
        	}
        }
    }

    /**
     * Null options give an intent with no extras, which onStartCommand turns into default
     * ConnectOptions.
     */
    public static Intent createStartIntent(Context context, ConnectOptions options) {
        Intent i = new Intent(context, TaximeterService.class);
        if (options != null) {
	        i.putExtra(KEY_BT_MODE_NAME, options.mode);
	        i.putExtra(KEY_BT_WORKAROUND_NAME, options.enabled);
        }
        return i;
    }
    
    public static Intent createStopIntent(Context context) {
    	Intent i = new Intent(context, TaximeterService.class);
    	i.putExtra(KEY_COMMAND_STOP, true);
        return i;
    }

    public static boolean hasBluetoothExtras(Intent intent){
    	return intent.hasExtra(KEY_BT_WORKAROUND_NAME) || intent.hasExtra(KEY_BT_MODE_NAME);
    }
    
	public static boolean sendStopIntent(Context context) {
		return context.startService(createStopIntent(context))!=null;
	}
    
    TickRunnable tickRunnable = new TickRunnable();
    
    class TickRunnable implements Runnable {
    	@Override
    	public void run() {
    		// The finally block re-posts the tick even when checkBlocked throws, so the watchdog
    		// keeps running until cancelTick or onDestroy removes it.
    		try{
    			checkBlocked();
    		}finally{
    			handler.postDelayed(this, 1000);
    		}
    	}
    };
    
    private Handler handler = new Handler();
    BroadcastReceiver receiver;
    
    /**
     * Only extras that are present overwrite the ConnectOptions defaults.
     */
    static ConnectOptions readOptions(Intent intent){
    	ConnectOptions options = new ConnectOptions();
    	if(intent.hasExtra(KEY_BT_MODE_NAME)){
	        options.mode = intent.getIntExtra(KEY_BT_MODE_NAME, 0);
    	}
    	if(intent.hasExtra(KEY_BT_WORKAROUND_NAME)){
	        options.enabled = intent.getBooleanExtra(KEY_BT_WORKAROUND_NAME, false);
    	}
        return options;
    }
    
    void initBluetooth(){
    	BluetoothAdapter.getDefaultAdapter();
    }
    
    boolean isBluetoothEnabled() {
    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	if(adapter!=null){
    		return adapter.isEnabled();
    	}else{
    		return false;
    	}
    }
    
    void onBluetoothStateChanged(Intent intent) {
    	final String intentAction = intent.getAction();
    	if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intentAction)){
    		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
    		boolean isOn = state == BluetoothAdapter.STATE_ON;
			if(isOn && controller.getState().connected && controller.getState().retryPhase==1){
				//Bluetooth adapter has been enabled and client waits for the change.
			    controller.start();
			}
		}
	}

    void cleanOldRecords(){
    	TaximeterCpAdapter adapter = new TaximeterCpAdapter(this);
    	// Keeps the 7 newest synced records.
    	adapter.deleteOld(7);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		controller = new BluetoothTaximeterClient(this);
        controller.addObserver(this);
        adapter = new TaximeterCpAdapter(this);
        
        receiver = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		onBluetoothStateChanged(intent);
        	}
		};
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);		
		registerReceiver(receiver, filter);
		
		initBluetooth();
	}

	void checkBlocked(){
		TaximeterState state = controller.getState();
		boolean block = false;
		//Statuses in which the communication may be blocked
		if(state.status==4
				|| state.status==7
				|| state.status==8
				|| state.status==9){
			long blockInterval = System.currentTimeMillis() - state.startTime;
			if(blockInterval>60*1000){
				block = true;
			}
		}
		if(block){
			Log.w(TAG, "Block detected, force restart");
			controller.reconnect();
		}
	}

	void scheduleTick(){
	    handler.postDelayed(tickRunnable, 1000);
	}
	
	void cancelTick(){
			handler.removeCallbacks(tickRunnable);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding also starts the client, but options are applied only when the intent carries
		// Bluetooth extras.
		if(intent!=null){
			if(hasBluetoothExtras(intent)){
		        ConnectOptions opts =  readOptions(intent);
		        controller.setConfig(opts);
			}
	        controller.start();
		}
		return binder;
	}

	@Override
	public void onDestroy() {
		// The client is stopped before the handler is cleared, so a pending delayed restart cannot
		// run afterwards; then the receiver registered in onCreate is dropped.
		controller.stop(true);
		cancelTick();
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** called when calling startService */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The return values are Android start modes: 3 (redeliver intent) for a null intent, 1
		// (sticky) for a normal start, and 2 (not sticky) after a stop request.
		int msgFlag = 3;
		if(intent!=null){
			msgFlag = 1;
			//By default sticky
			
			cleanOldRecords();
	
            if(intent.hasExtra(KEY_COMMAND_STOP)){
        		Log.w(TAG, "Stop request");
        		stopSelf();
        		msgFlag = 2;
        	}else{
                ConnectOptions options =  readOptions(intent);
                Log.d(TAG,"Try to start communication.");
                controller.setConfig(options);
                controller.start();
                scheduleTick();
        	}
		}else{
    		Log.w(TAG, "null Intent");
		}
		return msgFlag;
	}

    /**
     * Assigned in onCreate and used by update to store state, records and history.
     */
    TaximeterCpAdapter adapter;
}
