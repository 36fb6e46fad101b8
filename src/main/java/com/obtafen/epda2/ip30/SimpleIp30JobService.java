/*
 * Runs as a scheduled job that plays a sound, starts GPS updates, and reports positions with the
 * settings credentials through LocationReport. onStartJob loads sounds and settings before
 * starting location updates, because sending reads settingsData and the sound ids. It then sends
 * the last known fix at once, without LocationFilter. onStopJob removes the listener, and later
 * fixes then stop.
 */
package com.obtafen.epda2.ip30;

import android.Manifest;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.obtafen.epda2.R;
import com.obtafen.epda2.TimestampedState;
import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsStore;
import com.obtafen.ip30.core.GpsData;

/**
 * Job that reports the GPS position along with the active SIM serial and the password from
 * settings, at its start and on each new fix that LocationFilter passes. minTime and
 * sampleInterval are static and passed as the minimum time in ms and the minimum distance in
 * metres for location updates.
 */
public class SimpleIp30JobService extends JobService {
    /**
     * Static and defaulting to 0 until assigned.
     */
    public static float sampleInterval;
    public static long minTime;
    Settings.Data settingsData = null;
    GpsData gpsData = new GpsData();
    LocationFilter locationFilter;
    LocationManager locationManager;
    /**
     * Reused for every send; its fields are overwritten before each send.
     */
    private LocationReport report;
    SoundPool soundPool;
    int beepSoundId;
    int alarmSoundId;
    /**
     * Sent as the report's Bluetooth state.
     */
    private TimestampedState timestampedState;
    LocationListener locationListener;


    public SimpleIp30JobService() {
        locationFilter = new LocationFilter();
        locationManager = null;
        report = new LocationReport();
        soundPool = null;
        beepSoundId = 0;
        alarmSoundId = 0;
        timestampedState = new TimestampedState();
        locationListener = null;
    }

    /**
     * Releases any earlier pool first, so a job started again does not keep the old one; the pool
     * plays at most 2 streams at once.
     */
    void loadSounds() {
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
        beepSoundId = soundPool.load(this, R.raw.messagebeep, 1);
        alarmSoundId = soundPool.load(this, R.raw.offlinealarm, 1);
    }

    void playBeep() {
        playSound(beepSoundId, 0);
    }

    /**
     * SoundPool.play returns 0 on failure, so the result is true only when a stream started; an
     * unloaded id or a missing pool gives false. It plays once, at normal rate, with the same
     * volume on both channels.
     */
    boolean playSound(int soundId, int priority) {
        float volume = getVolume();
        boolean played = false;
        if (soundPool != null
                && soundPool.play(soundId, volume, volume, priority, 0, 1.0f) != 0) {
            played = true;
        }
        return played;
    }

    void playAlarm() {
        playSound(alarmSoundId, 0);
    }

    /**
     * The listener is created before the permission check, so requestLastLocation, which needs a
     * non-null listener, can run after this. It still checks permission again.
     */
    void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateGpsData(location);
                if (locationFilter.shouldSend(gpsData))
                    sendGpsData(gpsData);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, sampleInterval, locationListener);
            // Get the last GPS location if available.
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The last known fix can be null, and then the GPS data keeps its earlier values.
            updateGpsData(gpsLocation);
        }
    }

    /**
     * Beeps on every call, even with a null location. Speed and course are unset when the fix
     * lacks them, so stale values do not carry over.
     */
    void updateGpsData(Location location) {
        playBeep();
        if (location != null) {
            gpsData.lat = location.getLatitude();
            gpsData.lon = location.getLongitude();
            gpsData.timeUtc = location.getTime();
            if (location.hasSpeed()) {
                gpsData.speed = location.getSpeed();
            } else {
                gpsData.UnsetSpeed();
            }
            if (location.hasBearing()) {
                gpsData.course = (int) location.getBearing();
            } else {
                gpsData.UnsetCourse();
            }
        }
    }

    /**
     * Needs loadSettings to have run, because it reads the SIM serial and password from
     * settingsData.
     */
    void sendGpsData(GpsData data) {
        playAlarm();
        report.userName = settingsData.getActiveSimSerial();
        report.password = settingsData.password;
        report.gpsData = data;
        report.bluetoothState = timestampedState;
        report.send();
    }

    /**
     * Sends the last known fix at once, bypassing LocationFilter, so each job start reports a
     * position if permission is granted.
     */
    void requestLastLocation() {
        if (locationListener != null && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Get the last GPS location if available.
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            updateGpsData(gpsLocation);
            sendGpsData(gpsData);
        }
    }

    void loadSettings() {
        SettingsStore settingsStore = new SettingsStore(this);
        settingsData = settingsStore.loadSettings();
    }

    /**
     * Scales playback to the ring stream's level; for example, level 5 of a maximum of 7 gives
     * about 0.71.
     */
    float getVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        float streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        float streamVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING);
        float volume = streamVolume / streamMaxVolume;
        return volume;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        loadSounds();
        loadSettings();
        startLocationUpdates();
        requestLastLocation();
        // Returning true keeps the job running after this method, so location callbacks can go on
        // until onStopJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        // Returning false asks the scheduler not to reschedule the stopped job.
        return false;
    }
}
