package com.obtafen.epda2.ip30;

import com.obtafen.ip30.core.GpsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** LocationFilter's rules, fed one shared GpsData as the services do. */
@RunWith(RobolectricTestRunner.class)
public class LocationFilterTest {

    private final LocationFilter filter = new LocationFilter();
    private final GpsData fix = new GpsData();

    /** A fix metres north of 52.52/13.405 (a thousandth of a degree is about 111 m), seconds after the first. */
    private boolean send(double metres, long seconds) {
        fix.lat = 52.52 + metres / 111_195.0;
        fix.lon = 13.405;
        fix.timeUtc = 1_000_000_000_000L + seconds * 1000;
        return filter.shouldSend(fix);
    }

    @Test
    public void firstValidFixSendsThenFarAndSoonOrAnyMoveAfterTwoMinutes() {
        assertTrue(send(0, 0));
        assertFalse(send(60, 20));   // far, too soon
        assertFalse(send(20, 60));   // soon, too near
        assertTrue(send(60, 40));    // 60 m in 40 s
        assertFalse(send(60, 100));  // no move since the last sent fix
        assertTrue(send(61, 170));   // 1 m after 130 s
        assertTrue(send(120, 130));  // an older fix counts by the size of its gap: 59 m, 40 s
    }

    @Test
    public void idleRuleSendsEvenAnInvalidFixOnlyAfterFiveMinutes() {
        assertTrue(filter.shouldSend(fix));   // never updated: idle since the epoch
        assertFalse(filter.shouldSend(fix));  // just updated
        assertTrue(send(0, 0));
        assertFalse(send(0, 600));            // standing still sends only through the idle rule
    }
}
