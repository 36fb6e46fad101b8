/*
 * Drives a card reader as a started service and reports its events as broadcasts on the
 * readerService action. A read request creates a fresh CardChecker and opens the reader. Each
 * card-data event (code 4) goes through the checker, which either asks for another try and leaves
 * the service running, or settles success and keeps tracks 2 and 3. Codes 4 and 7 stop the
 * service, and onDestroy sends the final broadcast with the success flag and the tracks, encrypted
 * with AES-GCM when the start intent carried a key and IV. The static helpers build those start
 * intents and let a receiver read and decrypt the tracks.
 */
package com.obtafen.epda2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsStore;
import com.obtafen.printing.DummyCardReader;
import com.obtafen.printing.PortiCardReader;
import com.obtafen.printing.PrinterBase;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReaderService extends Service implements Observer {
    private PrinterBase reader = null;
    private CardChecker state = null;
    private Boolean success = false;
    /**
     * Kept only from a successful card check and sent in onDestroy; null means the track is left
     * out of the final broadcast.
     */
    private String track2 = null;
    private String track3 = null;
    /**
     * Taken from the start intent of a read request; when either this or iv is null the tracks are
     * sent as plain text.
     */
    private SecretKeySpec key = null;
    private byte[] iv = null;

    public ReaderService(){
        Debug.getInstance();

        // Created here so update has a checker even before configureReader replaces it for a read.
        state = new CardChecker();
    }

    static public Intent createReadIntent(Context context){
        Intent intent = new Intent( context, ReaderService.class);
        intent.putExtra("Action", 1);

        // The key is generated before the IV, so if generation throws, the intent may lack one or
        // both extras, and onDestroy then sends the tracks unencrypted.
        try {
            intent.putExtra("Key", generateKey());
            intent.putExtra("IV", generateIv());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return intent;
    }

    static public Intent createPrintServiceIntent(Context context){
        return new Intent(context, ReaderService.class);
    }

    /**
     * Returns 16 random bytes, used as the GCM nonce for track 2 and, after trackIv, for track 3.
     */
    static public byte[] generateIv() throws NoSuchAlgorithmException {
        SecureRandom ranGen = SecureRandom.getInstance("SHA1PRNG");
        return ranGen.generateSeed(16);
    }

    /**
     * Generates a 128-bit AES key and returns its 16 raw bytes, which getKey wraps back into a
     * SecretKeySpec.
     */
    static public byte[] generateKey() throws NoSuchAlgorithmException {
        SecureRandom ranGen = SecureRandom.getInstance("SHA1PRNG");

        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(128, ranGen);

        Key temp = keyGen.generateKey();
        SecretKeySpec key = new SecretKeySpec(temp.getEncoded(), "AES");

        return key.getEncoded();
    }

    /**
     * Returns null on any of the caught crypto exceptions, including a failed GCM tag check when
     * the key or IV does not match. The bytes become a String with the platform default charset,
     * the same one encryptTrack uses for getBytes.
     */
    static String decryptTrack( byte[] encrypted, SecretKeySpec key, byte[] iv ){
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            IvParameterSpec ivs = new IvParameterSpec(iv);
            cipher.init( Cipher.DECRYPT_MODE, key, ivs );
            byte[] decr = cipher.doFinal(encrypted);
            return new String(decr);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e){
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null on any caught exception, in which case onDestroy leaves that track out of the
     * broadcast.
     */
    static byte[] encryptTrack(String track, SecretKeySpec key, byte[] iv){
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            AlgorithmParameterSpec ivSpec = new GCMParameterSpec(128, iv);

            cipher.init( Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv) );

            return cipher.doFinal( track.getBytes() );
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e){
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the IV and XORs its last byte with the track number, so track 3 is not encrypted with
     * the same key and nonce as track 2; a last byte of 0x10 becomes 0x13. The input array is left
     * unchanged.
     */
    private static byte[] trackIv(byte[] iv, int track){
        byte[] out = iv.clone();
        out[out.length - 1] ^= (byte) track;
        return out;
    }

    /**
     * Slot 0 is always null; slots 1 and 2 hold tracks 2 and 3. Encrypted extras are read after
     * plain ones, so they win if both are present, and they use the same IV derivation as
     * onDestroy.
     */
    static public String[] getTracks(Intent intent, SecretKeySpec key, byte[] iv){
        String[] result = new String[3];
        result[0] = result[1] = result[2] = null;

        if( intent==null )
            return result;

        if( intent.hasExtra("Track2") ){
            result[1] = intent.getStringExtra("Track2");
        }
        if( intent.hasExtra("Track2E") ){
            result[1] = decryptTrack( intent.getByteArrayExtra("Track2E"), key, iv);
        }
        if( intent.hasExtra("Track3") ){
            result[2] = intent.getStringExtra("Track3");
        }
        if( intent.hasExtra("Track3E") ){
            result[2] = decryptTrack( intent.getByteArrayExtra("Track3E"), key, trackIv(iv, 3));
        }
        return result;
    }

    static public byte[] getIv(Intent intent){
        if( intent==null )
            return null;

        if ( intent.hasExtra("IV") ){
            return intent.getByteArrayExtra("IV");
        }
        return null;
    }

    /**
     * Returns null when the intent or its Key extra is absent, which onDestroy treats as a request
     * for plain tracks.
     */
    static public SecretKeySpec getKey(Intent intent){
        if( intent==null )
            return null;

        SecretKeySpec key = null;
        if ( intent.hasExtra("Key")  ){
            byte[] keyData = intent.getByteArrayExtra("Key");
            key = new SecretKeySpec( keyData, 0, keyData.length, "AES" );
        }
        return key;
    }

    void broadcastPid(){
        Intent intent = new Intent();
        intent.setPackage("com.obtafen.epda2");
        intent.setAction("com.obtafen.epda2.readerService");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("Pid", android.os.Process.myPid());
        sendBroadcast(intent);
    }

    void initBluetooth(){
        BluetoothAdapter.getDefaultAdapter();
    }

    void onReady(){
    }


    /**
     * Settings are reloaded for each request, and a new CardChecker replaces the old one before
     * the reader is opened, so checks from a previous read are not reused.
     */
    public boolean configureReader(){
        Settings.Data settings = new SettingsStore(this).loadSettings();
        reader.options.connectionType = settings.btApi;
        reader.options.delimiter = settings.btWorkaround1;
        reader.options.deviceName = settings.printerName;
        state = new CardChecker();
        reader.open();
        return reader.isConnected();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initBluetooth();

        Settings.Data settings = new SettingsStore(this).loadSettings();

        // Only this one printer name selects DummyCardReader; every other name gets
        // PortiCardReader.
        if ( settings.printerName.equals("CILICO-CM550") ){
            reader = new DummyCardReader();
        } else {
            reader = new PortiCardReader();
        }

        reader.addObserver(this);
        onReady();
    }

    @Override
    public void onDestroy() {
        Intent intent = new Intent();
        intent.setPackage("com.obtafen.epda2");
        intent.setAction("com.obtafen.epda2.readerService");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("ServiceFinished", true);
        intent.putExtra("Success", success);
        // tracks are sent encrypted when the caller supplied both key and IV
        if( track2 != null ) {
            if (key == null) {
                intent.putExtra("Track2", track2);
            } else if (iv == null) {
                intent.putExtra("Track2", track2);
            } else {
                // Track 2 uses the IV as given and track 3 a derived one, matching getTracks. An
                // encryption failure drops the track rather than falling back to plain text.
                byte[] enc = encryptTrack(track2, key, iv);
                if( enc!=null )
                    intent.putExtra( "Track2E", enc);
            }
        }
        if( track3 != null ){
            if (key == null) {
                intent.putExtra("Track3", track3);
            } else if( iv == null ){
                intent.putExtra("Track3", track3);
            } else {
                byte[] enc = encryptTrack(track3, key, trackIv(iv, 3));
                if( enc!=null )
                    intent.putExtra("Track3E", enc);
            }
        }
        sendBroadcast(intent);
        reader.close();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent nothing is done and the redelivery start mode is returned.
        if(intent==null)
            return Service.START_REDELIVER_INTENT;

        success = false;
        broadcastPid();
        int r = super.onStartCommand(intent, flags, startId);

        int action = intent.getIntExtra("Action", 0);

        switch(action){
            case 1:
                // The key and IV are only stored here and are first used in onDestroy.
                configureReader();
                key = getKey(intent);
                iv = getIv(intent);
                break;
            case 2:
                reader.close();
                stopSelf();
                break;
        }

        return r;
    }

    @Override
    public boolean stopService(Intent name) {
        reader.close();
        return super.stopService(name);
    }

    @Override
    public void update(Observable o, Object arg) {
        if( o != reader )
            return;

        PrinterBase.StatusEvent result = (PrinterBase.StatusEvent)arg;
        // Codes 1, 2, 3, 4 and 7 are forwarded and others are dropped; only 4 and 7 can end the
        // service.
        if( result.code == 1
            || result.code == 3
            || result.code == 2
            || result.code == 4
            || result.code == 7 ) {
            Intent intent = new Intent();
            intent.setAction("com.obtafen.epda2.readerService");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            if( result.code == 4 ){
                state.check( result.message, result.detail );
                CardChecker.CheckState stateCheck = state.getState();
                // A retry is reported as event 3 with argument 0 and returns early, so the service
                // stays alive and the stored tracks and success flag are unchanged.
                if( stateCheck.tryAgain ){
                    intent.putExtra("EventName", 3);
                    intent.putExtra("EventArgument", 0);
                    reader.isConnected();
                    sendBroadcast(intent);
                    return;
                }
                intent.putExtra("EventName", result.code);
                intent.putExtra("EventArgument", result.flags );
                // Tracks are kept only when the checker reports success, so a failed final check
                // sends no track data.
                success = stateCheck.success;
                if( success ){
                    track2 = result.message;
                    track3 = result.detail;
                }
            } else {
                intent.putExtra("EventName", result.code);
                intent.putExtra("EventArgument", result.flags);
            }
            sendBroadcast(intent);
        }

        // Stopping here triggers onDestroy, which sends the tracks gathered above.
        if( result.code == 4 || result.code == 7 ){
            stopSelf();
        }
    }
}
