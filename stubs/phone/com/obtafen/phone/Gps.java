/*
 * Stand-in for the phone's GPS receiver (test scope), on Robolectric's location shadow: the location
 * permission is granted, the GPS provider is on, and `gps LAT LON [UTC]` gives a GPS_PROVIDER fix
 * (UTC as yyyyMMddHHmmss, the fix's time; now when left out).
 */
package com.obtafen.phone;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

class Gps {

    static LocationManager locationManager;

    static void attach(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static boolean command(List<String> words) {
        if (!words.get(0).equals("gps")) return false;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(words.get(1)));
        fix.setLongitude(Double.parseDouble(words.get(2)));
        fix.setTime(words.size() < 4 ? System.currentTimeMillis() : LocalDateTime.parse(words.get(3),
                DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).toInstant(ZoneOffset.UTC).toEpochMilli());
        shadowOf(locationManager).simulateLocation(fix);
        return true;
    }
}
