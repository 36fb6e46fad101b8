/*
 * Runs SimpleIp30Service and SimpleIp30JobService against DispatchServer with a shadowed GPS
 * provider, and counts the report lines the server records for this test's client ID. setUp writes
 * matching credentials to the settings provider, grants fine-location permission and enables the
 * GPS provider; fix then feeds a location and idles the main looper so listeners run. The service
 * test checks that only fixes far enough apart in distance and time are reported, and that a
 * status start adds destination fields. The job tests check one report for the last known fix, and
 * a second one when a far fix arrives while the job runs.
 */
package com.obtafen.epda2.ip30;

import android.Manifest;
import android.app.Application;
import android.app.job.JobParameters;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.obtafen.epda2.settings.SettingsContract;
import com.obtafen.phone.DispatchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location and status reports of SimpleIp30Service and SimpleIp30JobService, at the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system LocationManager, kept so fix can push simulated locations.
     */
    private ShadowLocationManager gps;

    @Before
    public void setUp() throws Exception {
        DispatchServer.start();
        DispatchServer.clientId = "89490200025";
        DispatchServer.password = "geheim";
        DispatchServer.received.clear();
        ContentValues values = new ContentValues();
        values.put("ManualSimSerialNumber", "89490200025");
        values.put("Password", "geheim");
        app.getContentResolver().update(SettingsContract.CONTENT_URI, values, null, null);
        // Granted so the services' location requests are not refused for lack of permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        // The simulated fix goes to the registered listeners and becomes the last known location,
        // which the job tests rely on when they set fixes before the job starts.
        gps.simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** This client's reports at the server (other tests' clients may still report), once count of them came in and no more followed. */
    private List<String> reports(int count) throws InterruptedException {
        // Waits up to 200 rounds of 50 ms for count reports, then 300 ms more, so an unwanted
        // extra report still arrives and fails the size assertions.
        for (int i = 0; i < 200 && reports().size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        return reports();
    }

    private List<String> reports() {
        synchronized (DispatchServer.class) {
            // Matching the client ID followed by "&" keeps out reports from other clients still
            // reporting.
            return DispatchServer.received.stream().filter(r -> r.startsWith("report ") && r.contains("ClientID=89490200025&")).collect(Collectors.toList());
        }
    }

    @Test
    public void serviceReportsFixesFarApartAndAStatusWithItsDestination() throws Exception {
        ServiceController<SimpleIp30Service> service = Robolectric.buildService(SimpleIp30Service.class).create().startCommand(0, 1);
        // The first valid fix is always reported.
        fix(52.52, 13.405, 1_000_000_000_000L);
        assertEquals(1, reports(1).size());
        // 0.0006 degrees of latitude is about 67 m, and 40 s later is both far and late enough, so
        // this becomes the second report.
        fix(52.5206, 13.405, 1_000_000_040_000L); // 67 m, 40 s later
        // Only 1 m from the last sent fix, so no position report follows. The status report below
        // still carries this latest latitude, 52.520610.
        fix(52.52061, 13.405, 1_000_000_100_000L); // 1 m, 60 s later: not yet
        // startStatusService only records the started intent under Robolectric, so the intent is
        // fetched and fed to the running service controller by hand.
        SimpleIp30Service.startStatusService(app, 1, "-1", "Hauptbahnhof");
        Intent status = shadowOf(app).getNextStartedService();
        service.withIntent(status).startCommand(0, 2);

        List<String> reports = reports(3);
        assertEquals(3, reports.size());
        // PositionUTC is the fix time in UTC as year, month, day, hour, minute and second.
        // Latitude and longitude have six decimals.
        assertTrue(reports.get(0).contains("ClientID=89490200025&Password=geheim&ApplicationName=ePay&ClientStatus=4"
                + "&PositionSource=Gps&Latitude=52.520000&Longitude=13.405000&PositionUTC=20010909014640"));
        assertTrue(reports.get(1).contains("ClientStatus=4&PositionSource=Gps&Latitude=52.520600&Longitude=13.405000"));
        // The status report carries ClientStatus=1 instead of 4, with the current position and
        // then the destination ID and text.
        assertTrue(reports.get(2).contains("ClientStatus=1&PositionSource=Gps&Latitude=52.520610"));
        assertTrue(reports.get(2).contains("&DestinationID=-1&DestinationText=Hauptbahnhof&BluetoothState="));
    }

    @Test
    public void jobReportsTheLastFixOnce() throws Exception {
        fix(52.52, 13.405, 1_000_000_000_000L);
        // Both fixes arrive before the job exists, and only the later one, 48.137/11.575, is
        // reported.
        fix(48.137, 11.575, 1_000_000_300_000L);
        SimpleIp30JobService job = Robolectric.buildService(SimpleIp30JobService.class).create().get();
        // Returning true from onStartJob means the job's work goes on after the call, which lets
        // the next test see a second report.
        assertTrue(job.onStartJob(new JobParameters(null, null, 1, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null)));

        List<String> reports = reports(1);
        assertEquals(reports.toString(), 1, reports.size());
        assertTrue(reports.get(0).contains("ClientStatus=4&PositionSource=Gps&Latitude=48.137000&Longitude=11.575000"));
    }

    @Test
    public void jobReportsAFixFarOnWhileItRuns() throws Exception {
        fix(52.52, 13.405, 1_000_000_000_000L);
        SimpleIp30JobService job = Robolectric.buildService(SimpleIp30JobService.class).create().get();
        job.onStartJob(new JobParameters(null, null, 1, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null));
        assertEquals(1, reports(1).size());
        // 0.01 degrees of latitude is about 1.1 km and 60 s later, so the running job reports it
        // as a second fix.
        fix(52.53, 13.405, 1_000_000_060_000L);

        List<String> reports = reports(2);
        assertEquals(reports.toString(), 2, reports.size());
        assertTrue(reports.get(1).contains("ClientStatus=4&PositionSource=Gps&Latitude=52.530000&Longitude=13.405000"));
    }
}
