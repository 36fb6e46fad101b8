/*
 * Drives a Bluetooth taximeter session as a state machine on a worker thread and reports results
 * to observers on the thread that owns the Handler. Each State's execute reads the shared
 * FsmContext and installs the next state, and the worker loop steps it, posting records (state
 * code 9), history bytes (code 6) or otherwise a cloned TaximeterState snapshot. The normal path
 * runs init, device search, socket open and version read, then an optional history fetch, status
 * polling, a hala read and record parsing, and loops back to history or status. Connected steps
 * end through DisconnectState in FailureState, the only state whose isFinished is true, so
 * reaching it stops the loop. The SocketPool generation counter and closed flag, shared under its
 * lock, let stop and reconnect retire an old thread and abort its blocking reads.
 */
package com.obtafen.taximeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obtafen.taximeter.StatusCommand.Status;
import com.obtafen.util.BluetoothConnector;
import com.obtafen.util.BluetoothConnector.ConnectOptions;
import com.obtafen.util.DataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.regex.Pattern;

/**
 * Applies Observer pattern on notifications - calling notification via
 * observable.
 *
 */
public class BluetoothTaximeterClient extends Observable {
	
	/**
	 * Carries the id of the posting thread with the payload, so the handler can drop status
	 * updates from a worker that is no longer current.
	 */
	static final class MessagePayload {
		long threadId;
		Object payload;
	}
	
    /**
     * Base of the objects passed to notifyObservers; type is 1 for status, 2 for records and 3 for
     * raw data, matching the handler's message codes.
     */
    static class Message {
        public int type;
        Message(int type) {
            this.type = type;
        }
    }

    static class StatusMessage extends Message {
        StatusMessage(int status) {
            super(1);
        }
    }

    static class RecordsMessage extends Message {
        /**
         * Defaults to an empty array; the handler replaces it with the array posted by the worker.
         */
        TripRecord[] records = new TripRecord[0];
        RecordsMessage() {
            super(2);
        }
    }

    static class RawDataMessage extends Message {
        byte[] data = null;
        RawDataMessage() {
            super(3);
        }
    }

    /**
     * Closes the socket's streams and then the socket, and hands over to a FailureState that
     * carries the status code, message and retry count; state code 10.
     */
    private static final class DisconnectState implements State {
        private BluetoothSocket socket;
        private int statusCode = 1;
        private String message;
        /**
         * Copied into the FailureState; connected steps set 1 when Bluetooth is disabled and 2
         * otherwise, while the exception paths leave it 0.
         */
        int retryCount = 0;
        public DisconnectState(BluetoothSocket socket, int statusCode) {
            this.socket = socket;
            this.statusCode = statusCode;
        }

        public DisconnectState(BluetoothSocket socket, int status, String string) {
            this.socket = socket;
            this.statusCode = status;
            this.message = string;
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public int getStateCode() {
            return 10;
        }

        @Override
        public boolean isTerminal() {
            return true;
        }

        @Override
        public void execute(FsmContext context) {
            // Starts from the given code and message; any close failure below replaces it with
            // code 1 and its own message, so when several fail, the socket message, set last, is
            // the one kept.
            FailureState failureState = new FailureState(statusCode, message);
            InputStream in = null;
            // A failed getInputStream only leaves in null; the remaining resources are still
            // closed.
            if(socket!=null)  {
                try 
                { 
                    in = socket.getInputStream();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
            OutputStream out = null;
            if(socket!=null) {
                try 
                {
                    out = socket.getOutputStream();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
            // Output is closed before input and the socket, and each close is tried even when an
            // earlier one failed.
            if (out!=null) {
                try 
                {
                    out.close();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                    failureState = new FailureState(1,"Failed to close the output stream.");
                }
            }
            if (in!=null) {
                try 
                {
                    in.close();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                    failureState = new FailureState(1,"Failed to close the input stream.");
                }
            }
            if (socket!=null) {
                try 
                {
                    socket.close();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                    failureState = new FailureState(1,"Failed to close the socket.");
                }
            }
            failureState.setRetryCount( this.retryCount );
            // FailureState reports isFinished true, so installing it ends the worker loop after
            // this step.
            context.setState( failureState );
        }
        void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }
    }

    /**
     * Final state of a run (code 11). Its execute does nothing, and it is the only State whose
     * isFinished is true, which ends the worker loop and, through TaximeterState.connected, lets
     * start() launch a new thread.
     */
    public static final class FailureState implements State {
        private int statusCode = 1;
        private String message;
        /**
         * Exposed to observers as TaximeterState.retryPhase: 1 where Bluetooth was found disabled,
         * 2 for other connection failures, and 0 on paths that set nothing.
         */
        int retryCount = 0;
        FailureState(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message;
        }
        int getRetryCount() {
            return retryCount;
        }
        String getMessage() {
            return message;
        }
        int getStatusCode() {
            return statusCode;
        }

        @Override
        public boolean isFinished() {
            return true;
        }

        @Override
        public int getStateCode() {
            return 11;
        }

        @Override
        public boolean isTerminal() {
            return false;
        }

        @Override
        public void execute(FsmContext context) {
        }
        void setRetryCount(int count) {
            this.retryCount = count;
        }
    }

    /**
     * Parses hala bytes into 22-byte TripRecords at construction, so the worker loop can post them
     * right after the step that created it (code 9); execute then continues the polling cycle.
     */
    public class RecordsState implements State { 
        protected byte[] data;
        ArrayList<TripRecord> records = new ArrayList<TripRecord>();
        protected BluetoothSocket socket;
        protected TimedInputStream input;
        protected OutputStream outputStream;
        RecordsState(BluetoothSocket socket, TimedInputStream input, OutputStream outputStream, byte[] data) {
            this.socket = socket;
            this.input = input;
            this.outputStream = outputStream;
            // A null data leaves data null and records empty; HalaReadState passes its buffer only
            // after a successful exchange.
            if (data!=null) {
                this.data = new byte[data.length];
                System.arraycopy(data, 0, this.data, 0, this.data.length);
                logger.logDebug( "taximeter", String.format("Process data data: %s", DataUtils.toHexString(data)) );
                // A negative index means no record starts at or after the offset; with none at all
                // the list stays empty.
                int idx = TripRecord.indexOfRecord( this.data, 0);
                if (idx<0) {
                    return;
                }
                int startIdx;
                // Each found record is taken as the 22 bytes at idx, and the search resumes just
                // past it; for example, with records at 0 and 44 in a 66-byte buffer, the searches
                // resume from 22 and then from 66, where the loop ends.
                do {
                    TripRecord tripRecord = new TripRecord(this.data, idx, 22);
                    records.add( tripRecord );
                    startIdx = idx + 22;
                    logger.logDebug( "taximeter", String.format(
                            "Added valid record with hala data: %d, Totalprice %d, Data %s"
                            ,tripRecord.getVersion()
                            ,tripRecord.getFareHigh()+tripRecord.getFareLow()
                            ,DataUtils.toHexRange( data, idx, idx+22) )
                        );
                    idx = TripRecord.indexOfRecord( this.data, startIdx);
                } while (idx>=0);
                // Reached after every scan that found at least one record; startIdx is the offset
                // of the final, unsuccessful search.
                logger.logError( "taximeter", String.format("No valid record found since %d", startIdx) );
            } else
                this.data = null;
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public int getStateCode() {
            return 9;
        }

        @Override
        public boolean isTerminal() {
            return true;
        }

        @Override
        public void execute(FsmContext context) {
            State newState;
            // hasVersion rechecks the stored version string. An expected version repeats the
            // history fetch before polling status again, and any other version goes straight back
            // to status polling with two attempts.
            if (context.hasVersion()) {
                newState = new HistoryFetchState(socket, input, outputStream, 1);
            }
            else {
                newState = new StatusReadState(socket, input, outputStream, 2);
            }
            context.setState( newState );
        }
        /**
         * Returns the field itself, which buildState exposes as TaximeterState.key.
         */
        public byte[] getRecordData() {
            return data;
        }
        public TripRecord[] getRecords() {
            return records.toArray(new TripRecord[0]);
        }
    }

    /**
     * Runs one HalaExchange (code 8) and keeps a copy of its buffer for the RecordsState that
     * follows; it is created with one attempt, so a failed exchange disconnects without a retry.
     */
    private class HalaReadState extends ConnectedStep {
        private byte[] halaData;
        HalaReadState(BluetoothSocket socket, TimedInputStream inputStream, OutputStream outputStream, int retries, int statusCode) {
            super(socket, inputStream, outputStream, retries);
        }
        @Override
        public int getStateCode() {
            return 8;
        }
        @Override
        boolean readStep(FsmContext context) throws IOException, InterruptedException {
            HalaExchange halaExchange = new HalaExchange();
            boolean result = halaExchange.exchange(input, outputStream);
            if (result) {
                this.halaData = new byte[halaExchange.buffer.length];
                System.arraycopy( halaExchange.buffer, 0, halaData, 0, halaData.length);
            }
            return result;
        }
        @Override
        State createFailureState() {
            DisconnectState state =  new DisconnectState(socket, 1, "No valid hala-data retrieved.");
            // Disabled Bluetooth is reported with retry count 1 and any other cause with 2, the
            // same split the status and version steps use.
            if (isBluetoothDisabled()) {
                state.setRetryCount( 1 );
            }
            else {
                state.setRetryCount( 2 );
            }
            return state;
        }
        @Override
        State createNextState() {
            return new RecordsState(socket, input, outputStream, halaData);
        }
    }

    /**
     * Requests the box status (code 7) and stores a clone in the context, where buildState copies
     * it into each snapshot.
     */
    private class StatusReadState extends ConnectedStep {
        private Status boxStatus;
        StatusReadState(BluetoothSocket socket, TimedInputStream inputStream, OutputStream outputStream, int retries) {
            super(socket, inputStream, outputStream, retries);
        }
        @Override
        public int getStateCode() {
            return 7;
        }
        @Override
        boolean readStep(FsmContext context) throws IOException {
            StatusCommand statusCmd = new StatusCommand();
            boolean success = statusCmd.requestStatus(input, outputStream); 
            if (success) {
                 this.boxStatus = statusCmd.getStatus();
                 context.setBoxStatus( boxStatus );
            }
            else {
                // Cleared so no status from an earlier read is kept; createNextState runs only
                // after a success, when it is set again.
                this.boxStatus = null;
            }
            return success;
        }

        @Override
        State createFailureState() {
            DisconnectState state =  new DisconnectState(socket, 1, "Does not retrieve valid status.");
            if (isBluetoothDisabled()) {
                state.setRetryCount( 1 );
            }
            else {
                state.setRetryCount( 2 );
            }
            return state;
        }

        @Override
        State createNextState() {
            State newState;
            // Polling continues until a valid status reports a positive last digit, which goes on
            // to the hala read. A successful but unusable reading passes the current retryCount as
            // the next attempt count, so the count drops by one each time: starting with 2
            // attempts (retryCount 1), the next state has retryCount 0, and any later failed read
            // disconnects at once.
            if (boxStatus.isValid() && boxStatus.getLastDigit()>0) {
                newState = new HalaReadState(socket, input, outputStream, 1, boxStatus.getLastDigit());
            }
            else {
                newState = new StatusReadState(socket, input, outputStream, retryCount);
            }
            return newState;
        }
        /**
         * A failed read starts a fresh StatusReadState whose retries equal the remaining count, so
         * 2 attempts allow one retry before createFailureState.
         */
        @Override
        State createRetryState() {
            return new StatusReadState(this.socket, this.input, this.outputStream, retryCount);
        }
    }

    /**
     * Holds a copy of the dump data (code 6) so the worker loop can post it as raw data, then
     * moves to status polling with two attempts; data must be non-null, because its length is
     * read.
     */
    public class HistoryState implements State {
        protected BluetoothSocket socket;
        protected TimedInputStream input;
        protected OutputStream outputStream;
        protected byte[] historyData;
        HistoryState(BluetoothSocket socket, TimedInputStream input, OutputStream outputStream, byte[] data) {
            this.socket = socket;
            this.input = input;
            this.outputStream = outputStream;
            this.historyData = new byte[data.length];
            System.arraycopy(data, 0, this.historyData, 0, this.historyData.length);
            logger.logDebug( "taximeter", String.format("Save history data for storage: %s", DataUtils.toHexString(data)) );
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public int getStateCode() {
            return 6;
        }

        @Override
        public boolean isTerminal() {
            return true;
        }

        @Override
        public void execute(FsmContext context) {
            context.setState( new StatusReadState(socket, input, outputStream, 2) );
        }
        public byte[] getHistoryData() {
            return historyData;
        }
    }

    /**
     * Requests a dump (code 5). Unlike the other connected steps, its failure path does not
     * disconnect: a failed read, and an IOException while the pool is open, both fall back to
     * status polling with the remaining retry count.
     */
    private class HistoryFetchState extends ConnectedStep {
        private byte[] historyData;
        HistoryFetchState(BluetoothSocket socket, TimedInputStream inputStream, OutputStream outputStream, int retryCount) {
            super(socket, inputStream, outputStream, retryCount);
        }
        @Override
        public int getStateCode() {
            return 5;
        }
        @Override
        boolean readStep(FsmContext context) throws IOException, InterruptedException {
             DumpCommand dumpCmd = new DumpCommand();
             boolean success = dumpCmd.requestDump(input, outputStream); 
            if (success) {
                historyData = dumpCmd.getData();
            }
            else {
                historyData = null;
            }
            return success;
        }
        @Override
        State createFailureState() {
            // Created with one attempt, so retryCount is 0 here; the StatusReadState gets retries
            // 0, that is retryCount -1 and a single attempt.
            return new StatusReadState(socket, input, outputStream, retryCount);
        }
        @Override
        State createNextState() {
            return new HistoryState(socket, input, outputStream, historyData);
        }
        @Override
        State createRetryState() {
            return new StatusReadState(this.socket, this.input, this.outputStream, retryCount);
        }
    }

    /**
     * Requests the version string (code 4) and records it in the context even when the request
     * fails.
     */
    private class VersionReadState extends  ConnectedStep {
        private int attempts = 0;
        private String version;
        private boolean versionValid = false;
        VersionReadState(BluetoothSocket socket, TimedInputStream inputStream, OutputStream outputStream, int retries) {
            super(socket, inputStream, outputStream, retries);
        }
        @Override
        public int getStateCode() {
            return 4;
        }
        @Override
        boolean readStep(FsmContext context) throws IOException {
            VersionCommand cmd = new VersionCommand();
            boolean success = cmd.requestVersion(input, outputStream);
            // Version and validity are taken from the command whatever success says.
            this.version = cmd.getVersion();
            this.versionValid = cmd.checkVersion();
            context.setVersion( version );
            return success;
        }
        @Override
        State createFailureState() {
            DisconnectState state =  new DisconnectState(socket, 1, "Did not retrieve valid version.");
            if (isBluetoothDisabled()) {
                state.setRetryCount( 1 );
            }
            else {
                state.setRetryCount( 2 );
            }
            return state;
        }

        @Override
        State createRetryState() {
            // attempts stays 0, so the retry state gets retries 0 and retryCount -1; with the
            // initial 2 attempts, the version is requested at most twice.
            return new VersionReadState(this.socket, this.input, this.outputStream, attempts);
        }

        @Override
        State createNextState() {
            State newState;
            // A valid version leads to a history fetch first; otherwise status polling starts
            // directly with two attempts.
            if (this.versionValid) {
                newState = new HistoryFetchState(socket, input, outputStream, 1);
            }
            else {
                newState = new StatusReadState(socket, input, outputStream, 2);
            }
            return newState;
        }
    }

    /**
     * Template for steps that talk over an open socket: execute runs readStep, picks
     * createNextState, createRetryState or createFailureState, and installs the result.
     */
    private abstract class ConnectedStep implements State {
        protected BluetoothSocket socket;
        protected TimedInputStream input;
        protected OutputStream outputStream;
        protected int retryCount = 0;
        ConnectedStep(BluetoothSocket socket, TimedInputStream inputStream, OutputStream outputStream, int retries) {
            this.socket = socket;
            this.input = inputStream;
            this.outputStream = outputStream;
            // Stores the remaining retries, not the total: retries 2 gives retryCount 1 and one
            // retry, while retries of 1 or less send a failure straight to createFailureState.
            this.retryCount = retries - 1;
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public boolean isTerminal() {
            return true;
        }

        abstract boolean readStep(FsmContext context) throws IOException, InterruptedException ;

        @Override
        public void execute(FsmContext context) {
            new VersionCommand();
            State newState = null;
            try {
                boolean success=false;
                long stime = System.currentTimeMillis();
                success = readStep( context );
                // Successful steps are stretched to at least one second; for example, a read
                // taking 300 ms is followed by a 700 ms sleep before the next state is chosen.
                if (success) {
                    long delay = System.currentTimeMillis() - stime;
                    if (delay<1000) {
                        Thread.sleep( 1000 - delay );
                    }
                    newState = createNextState();
                }
                else {
                    if (this.retryCount>0)
                        newState = createRetryState();
                    else       
                        newState = createFailureState();
                 }
                context.setState( newState );
            } catch (IOException e) {
                // When the pool is closed, as closeSockets leaves it, the exception is handled as
                // a shutdown: the step disconnects with status 2 and no retry count instead of
                // taking its own failure path.
                if (BluetoothTaximeterClient.this.isSocketPoolClosed()) {
                    context.setState( new DisconnectState(socket, 2));
                }
                else {
                    context.setState( createFailureState() );
                }
            } catch (InterruptedException e) {
                // An interrupt, as sent by stop, likewise disconnects with status 2, whether it
                // hits the one-second pause or a sleep inside readStep.
                context.setState( new DisconnectState(socket, 2));
            }
        }
        abstract State createFailureState();
        abstract State createNextState();
        /**
         * Default for steps without their own retry: a retry is handled as a failure.
         */
        State createRetryState()
        {
            return createFailureState();
        }
    }

    /**
     * Connects to the chosen address (code 3), registers the socket in the pool and wraps its
     * input in a TimedInputStream before starting the version read with two attempts.
     */
    private class SocketOpenState implements State {
        private String address;
        private ConnectOptions options;

        SocketOpenState(ConnectOptions options, String address) {
            this.options = options.clone();
            this.address = address;
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public int getStateCode() {
            return 3;
        }

        @Override
        public boolean isTerminal() {
            return true;
        }

        @Override
        public void execute(FsmContext context) {
            BluetoothSocket socket = BluetoothConnector.connect(options, address);
            State newState;
            if (socket!=null) {
                // Registered before the streams are opened so that closeSockets can close it; if
                // the pool is already closed, storeSocket closes it at once.
                BluetoothTaximeterClient.this.storeSocket( socket );
                try {
                    InputStream inputStream = socket.getInputStream();
                    OutputStream outputStream = socket.getOutputStream();
                    TimedInputStream tis = new TimedInputStream(inputStream, 10000L);
                    context.setState( new VersionReadState(socket, tis, outputStream, 2) );
                    return;
                }
                catch (IOException e) {
                    // Stream failures close the socket here, because no DisconnectState runs on
                    // this path.
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                        logger.logDebug( "taximeter", "Closing socket failed" );
                    }
                    newState = new FailureState(1, "Failed to open socket streams.");
                }
            }
            else {
                newState = new FailureState(1, "Failed to open a socket.");
            }
            ((FailureState)newState).setRetryCount( 2 );
            // Both socket failures reach FailureState directly with retry count 2, skipping
            // DisconnectState.
            context.setState( newState );
        }

    }

    /**
     * Looks for a bonded device whose name matches a fixed pattern and passes its address to
     * SocketOpenState (code 2); each failure ends in a FailureState.
     */
    private class DeviceSearchState implements State {
        private ConnectOptions options;

        DeviceSearchState(ConnectOptions options) {
            this.options = options.clone();
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public int getStateCode() {
            return 2;
        }

        @Override
        public boolean isTerminal() {
            return true;
        }

        @Override
        public void execute(FsmContext context) {
            Pattern pattern = null;
            try {
                // The (?i) flag makes the rest of the pattern ignore case, and the surrounding .*
                // let the fixed part appear anywhere in the name.
                pattern = Pattern.compile(".*(?i)EaSS-Sue.*");
            }
            catch(Exception e) {
                context.setState( new FailureState(1, "Failed to dreate device name pattern.") );
                return;
            }
            BluetoothAdapter mBluetoothAdapter = null;
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter==null) {
                context.setState( new FailureState(1, "No bluetooth support on this device.") );
                return;
            }
            // Disabled Bluetooth gets retry count 1, while a missing adapter leaves 0.
            if (!mBluetoothAdapter.isEnabled()) {
                FailureState bluetoothDisabledState = new FailureState(1, "Bluetooth is disabled");
                bluetoothDisabledState.setRetryCount( 1 );
                context.setState( bluetoothDisabledState );
                return;
            }
            String address = null; 
            BluetoothDevice device = null;
            // Only already-paired devices are checked, in the adapter's iteration order, and the
            // first matching name wins.
            for(Iterator<?> boinIter = mBluetoothAdapter.getBondedDevices().iterator(); boinIter.hasNext(); ) {
                device = (BluetoothDevice)boinIter.next();
                if (pattern.matcher(device.getName()).matches()) {
                    address = device.getAddress();
                    break;
                }
            }
            // No match gives retry count 2.
            if (address==null) {
                FailureState notFoundState = new FailureState(1, "Device not found");
                notFoundState.setRetryCount( 2 );
                context.setState( notFoundState );
                return;
            }
            context.setState( new SocketOpenState(options, address) );
        }
    }

    /**
     * Starting state (code 1) whose only effect is moving to device search; initState builds one
     * with null options only to read its codes.
     */
    private class InitState implements State {
        private ConnectOptions options;

        InitState(ConnectOptions options) {
            if (options!=null)
                this.options = options.clone();
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public int getStateCode() {
            return 1;
        }

        /**
         * Reported as TaximeterState.enabled, which is false only here and in FailureState.
         */
        @Override
        public boolean isTerminal() {
            return false;
        }

        @Override
        public void execute(FsmContext context) {
            context.setState( new DeviceSearchState(options) );
        }
    }

    /**
     * Per-run data shared by all steps: the current State, the last version and box status read,
     * and the time of the last state change.
     */
    private class FsmContext {
        State currentState;
        private String version;
        private Status boxStatus;
        private long lastChangeTime = 0;
        FsmContext(ConnectOptions options) {
            this.currentState = new InitState(options);
        }
        State getState() {
            return currentState;
        }

        /**
         * Maps the state's flags onto the snapshot: enabled comes from isTerminal and connected
         * from isFinished, so connected is true only in FailureState; failure details and record
         * bytes are added only for those two states.
         */
        TaximeterState buildState() {
            TaximeterState ts = new TaximeterState();
            ts.status = this.currentState.getStateCode();
            ts.enabled = this.currentState.isTerminal();
            ts.connected = this.currentState.isFinished();
            ts.startTime = this.lastChangeTime;
            ts.serial = this.version;
            if (boxStatus!=null) {
                // Cloned so the snapshot handed to the handler thread does not share the status
                // object kept here.
                ts.config = boxStatus.clone();
                ts.setMessage( ts.config.getText() );
            } else {
                ts.config = null;
            }
            if (currentState instanceof FailureState) {
                ts.mode = ((FailureState) currentState).getStatusCode();
                ts.deviceName = ((FailureState) currentState).getMessage();
                ts.retryPhase = ((FailureState) currentState).getRetryCount();
            }
            if (currentState instanceof RecordsState) {
                ts.key = ((RecordsState) currentState).getRecordData();
            }
            return ts;
        }

        boolean isFinished() {
            return currentState.isFinished();
        }

        /**
         * Runs one state; a state that does not call setState, like FailureState, would run again
         * on the next step.
         */
        void step() {
            currentState.execute(this);
        }

        void setBoxStatus(Status status) {
            this.boxStatus = status!=null ? status.clone() : null;
            logger.logDebug( "taximeter", String.format("FSM new cryptobox status %s.", this.boxStatus) );
        }

        /**
         * Uses VersionCommand.isExpectedVersion rather than the flag VersionReadState computed,
         * and a missing version counts as false.
         */
        boolean hasVersion() {
            if (this.version!=null) {
                return VersionCommand.isExpectedVersion( this.version );
            }
            else
                return false;
        }

        void setState(State state) {
            // Every transition stamps the time, which buildState reports as startTime.
            this.lastChangeTime = System.currentTimeMillis();
            currentState = state;
            logger.logDebug( "taximeter", String.format("FSM new state %d.", currentState.getStateCode()) );
        }

        void setVersion(String version) {
            this.version = version;
            logger.logDebug( "taximeter", String.format("FSM new version %s.", version) );
        }
    }

    /**
     * isTerminal feeds TaximeterState.enabled, and isFinished both ends the worker loop and feeds
     * TaximeterState.connected.
     */
    interface State {
        boolean isFinished();

        int getStateCode();

        boolean isTerminal();

        void execute(FsmContext context);
    }

    /**
     * True only when an adapter exists and is switched off; a device without Bluetooth gives
     * false.
     */
    public boolean isBluetoothDisabled() {
        BluetoothAdapter mBluetoothAdapter;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled();
    }

    /**
     * Lock object and shared data between the worker and the calling threads; every access to its
     * fields in this class holds its monitor.
     */
    class SocketPool {
        ArrayList<BluetoothSocket> sockets;
        /**
         * Incremented by each startThread and by stop(true); a worker leaves its loop once the
         * value differs from the one it started with.
         */
        int generation;
        /**
         * Set by closeSockets and cleared by startThread; while it is set, new sockets are closed
         * on arrival and I/O errors in connected steps are handled as a shutdown.
         */
        boolean closed;
        SocketPool() {
            sockets = new ArrayList<BluetoothSocket>();
            generation = 0;
        }
    }

    private ConnectOptions config;

    /**
     * The Handler uses the no-argument constructor, so it is bound to the Looper of the
     * constructing thread, and observers are notified on that thread.
     */
    BluetoothTaximeterClient( Context context) {
    	logger = TaximeterLogger.getInstance();
    	config = new ConnectOptions();
        initState();
        stopped = false;
        this.socketPool = new SocketPool();
        handler = new Handler() {
            @Override  
            public void handleMessage(android.os.Message msg) {
                MessagePayload mp;
                switch (msg.what) {
                case 1: // status change
                    mp = (MessagePayload)msg.obj;
                    logger.logDebug( "taximeter", String.format("Get message from thread %d", mp.threadId) );
	                // Only status from the current worker is accepted, so a replaced thread cannot
	                // overwrite the state; with no worker, as after stop, status from any thread
	                // passes.
	                if (workerThread!=null && workerThread.getId()!=mp.threadId) {
	                	logger.logDebug( "taximeter", String.format("DIFFERENT THREAD") );
	                    break;
	                }
                    // This is the snapshot that getState returns and that startThread checks
                    // before restarting.
                    state = (TaximeterState)mp.payload;
                    setChanged();
                    StatusMessage statusMsg = new StatusMessage( state.status );
                    notifyObservers(statusMsg);
                    break;
                case 2: // records updated
                    setChanged();
                    RecordsMessage recordsMsg = new RecordsMessage();
                    recordsMsg.records = (TripRecord[])((MessagePayload)msg.obj).payload;
                    logger.logDebug( "taximeter", String.format("Sending %d hala record to observer", recordsMsg.records.length) );
                	notifyObservers( recordsMsg );
                    break;
                case 3: // raw data updated
                    mp = (MessagePayload)msg.obj;
                    RawDataMessage rawMsg = new RawDataMessage();
                    // A null history buffer notifies no observer.
                    if (mp.payload==null)
                    	return;
                    byte[] data = (byte[])mp.payload;
                    rawMsg.data = new byte[data.length];
                    System.arraycopy(data, 0, rawMsg.data, 0, data.length);
                    setChanged();
                    notifyObservers( rawMsg );
                    break;
                }
            }
        };
    }

    /**
     * Tags the payload with the calling thread's id and queues it for the handler's thread, with
     * the type as msg.what.
     */
    private void sendMessage(int type, Object message) {
    	MessagePayload mp = new MessagePayload();
    	mp.threadId = Thread.currentThread().getId();
    	mp.payload = message;
        android.os.Message msg = handler.obtainMessage( type, mp );
        msg.sendToTarget();
    }

    /**
     * Resets the published snapshot to the init codes: status 1, connected and enabled false, and
     * no serial or config.
     */
    private void initState() {
        InitState initState = new InitState(null);
        this.state = new TaximeterState();
        this.state.status = initState.getStateCode();
        this.state.connected = initState.isFinished();
        this.state.enabled = initState.isTerminal();
        this.state.serial = null;
        this.state.config = null;
    }

    private Handler handler;

    private TaximeterState state;

    private TaximeterLogger logger;

    private Thread workerThread;

    private boolean stopped = false;

    SocketPool socketPool;

    /**
     * Without force, a start is refused while a run is in progress; only a FailureState snapshot
     * (connected true), or the init status with no live worker, gets through. For example, status
     * 7 with connected false returns here, while status 11 restarts.
     */
    private void startThread(boolean force) {
        if (stopped)
            return;
        else if (!force) {
            if (!state.connected && ( state.status!=1 || this.isThreadAlive() ) ) {
                Log.w( "taximeter", String.format( "Box not restarted %s, %d, %s", state.connected, state.status, this.workerThread) );
                logger.logError( "taximeter", String.format( "Box not restarted %s, %d, %s", state.connected, state.status, this.workerThread) );
                return;
            }
        }

        int startGeneration;
        // Bumping the generation makes any older worker leave its loop after its current step, and
        // reopening the pool lets the new run keep its socket.
        synchronized(socketPool) {
            startGeneration = ++this.socketPool.generation;
            this.socketPool.closed = false;
        }

        this.workerThread = new Thread() {
            // The options are cloned when the thread is built, so a later setConfig affects only
            // the next start.
            private ConnectOptions options = config.clone();
            private int generation;
            {
                this.generation = startGeneration;
            }
            @Override
            public void run() {
            	TaximeterLogger.getInstance().logDebug( "taximeter", String.format( "Enter Thread %d", Thread.currentThread().getId()) );
                FsmContext context = new FsmContext( options );
                int generation;
                do {
                    context.step();
                    // Records and history are posted only for the state just entered; every other
                    // step publishes a cloned snapshot.
                    if (context.getState().getStateCode()==9) {
                        RecordsState state = (RecordsState)context.getState();
                        sendMessage( 2, state.getRecords() );
                    }
                    else if (context.getState().getStateCode()==6) {
                        HistoryState state = (HistoryState)context.getState();
                        sendMessage( 3, state.getHistoryData() );
                    }
                    else {
                    	sendMessage( 1, context.buildState().clone() );
                    }
                    // The loop stops when FailureState is reached or when a newer startThread or
                    // stop(true) changes the generation.
                    synchronized(socketPool) { generation = BluetoothTaximeterClient.this.socketPool.generation; }
                } while ( !context.isFinished() && generation==this.generation );
                logger.logDebug( "taximeter", String.format( "Exit Thread %d", Thread.currentThread().getId()) );
            }
        };
        // Resets the published snapshot to init before the new worker starts posting.
        initState();
        this.workerThread.start();
    }

    /**
     * Marks the pool closed before closing its sockets, so a socket that SocketOpenState registers
     * afterwards is closed on arrival; closing a BluetoothSocket also aborts a read blocked on it
     * in another thread.
     */
    synchronized void closeSockets() {
        synchronized(socketPool) {
            socketPool.closed = true;
            while (socketPool.sockets.size()>0) {
                BluetoothSocket socket = socketPool.sockets.remove(0);
                try {
                    logger.logDebug( "taximeter", String.format( "Closing socket %s", socket) );
                    socket.close();
                } catch (IOException e) {
                    logger.logDebug( "taximeter", "Closing socket failed" );
                }
            }
        }
    }

    /**
     * A forced start after stop(false); stopped is left as it was, so a client stopped with
     * stop(true) does not reconnect.
     */
    public void reconnect() {
        stop(false);
        startThread( true );
    }

    TaximeterState getState() {
        return this.state;
    }

    public boolean isStopped() {
         return stopped;
    }

    boolean isSocketPoolClosed() {
        synchronized( socketPool ) {
            return socketPool.closed;
        }
    }

    boolean isThreadAlive() {
        return workerThread==null ? false : workerThread.isAlive(); 
    }

    /**
     * Read only when startThread builds a worker.
     */
    void setConfig(ConnectOptions options) {
       this.config = options.clone();
    }

    void start() {
        startThread( false );
    }

    /**
     * Interrupts the worker, closes its sockets and drops the reference; stop(true) also sets
     * stopped, which blocks every later start, and bumps the generation so the old loop exits.
     * Nothing happens when there is no worker.
     */
    public void stop(boolean stopTaxi) {
        if (workerThread!=null) {
            workerThread.getState();
            if(workerThread.isAlive()) {
                workerThread.interrupt();
            }
            closeSockets();
            workerThread = null;
            if (stopTaxi) {
            	stopped = stopTaxi;
                 synchronized(socketPool) { socketPool.generation++; }
            }
            closeSockets();
        }
    }

    /**
     * Keeps every stored socket until closeSockets runs; more than one at a time is logged as an
     * error but still stored, and a socket that arrives after closeSockets is closed at once but
     * kept in the list.
     */
    void storeSocket(BluetoothSocket socket) {
        synchronized(socketPool) {
            if (socketPool.sockets.size()>0) {
                logger.logError( "taximeter", String.format( "STORING MORE THAN ONE SOCKET", socket) );
            }
            logger.logDebug( "taximeter", String.format( "Storing socket %s", socket) );
            socketPool.sockets.add( socket );
            if (socketPool.closed) {
                try {
                    socket.close();
                } catch (IOException e) {
                    logger.logDebug( "taximeter", "Closing socket failed" );
                }
            }
        }
    }
}
