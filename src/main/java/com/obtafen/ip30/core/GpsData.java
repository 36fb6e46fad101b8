/*
 * Mutable GPS fix that uses sentinel values for "unset": NaN coordinates, time 0, and negative
 * speed and course. The predicate methods test those sentinels. Unset clears only position and
 * time, while clone and equals cover all five fields.
 */
package com.obtafen.ip30.core;

public class GpsData
{
    public double lat = Double.NaN;
    public double lon = Double.NaN;
    public long timeUtc = 0;
    public double speed = -1;
    public int course = -1;

    public boolean CourseIsSet () {
        // Only 0 to 359 counts as a course; 360 or -1 reads as unset.
        return (course >= 0 && course <= 359);
    }

    public boolean SpeedIsSet () {
        return (speed >= 0);
    }
    public boolean UtcIsSet () {
        return (timeUtc > 0);
    }

    /**
     * NaN fails every comparison, so an unset position is invalid; time, speed and course are not
     * checked.
     */
    public boolean Valid() {
        return (lat >= -90.0 && lat <= 90.0 && lon >= -180.0 && lon <= 180.0);
    }
    public void UnsetCourse () {
        course = -1;
    }

    public void UnsetSpeed () {
        speed = -1;
    }
    /**
     * Speed and course are left as they are; UnsetSpeed and UnsetCourse clear them.
     */
    public void Unset () {
        lat = Double.NaN;
        lon = Double.NaN;
        timeUtc = 0;
    }

    @Override
    public GpsData clone () {
        GpsData dupe = new GpsData();
        dupe.lat = lat;
        dupe.lon = lon;
        dupe.timeUtc = timeUtc;
        dupe.speed = speed;
        dupe.course = course;
        return dupe;
    }

    @Override
    public boolean equals (Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        GpsData gpsData = (GpsData)o;
        // Double.compare treats NaN as equal to NaN, so two unset positions compare equal.
        return (Double.compare(gpsData.lat, lat) == 0)
            && (Double.compare(gpsData.lon, lon) == 0)
            && (timeUtc == gpsData.timeUtc)
            && (Double.compare(gpsData.speed, speed) == 0)
            && (course == gpsData.course);
    }
}
