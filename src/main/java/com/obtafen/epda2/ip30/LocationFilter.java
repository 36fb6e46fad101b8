/*
 * Decides whether a new GPS fix is worth reporting. It keeps the last reported fix and the
 * wall-clock time of the last true answer. shouldSend accepts a fix when it is the first valid
 * one, or when it has moved far enough or waited long enough since the last reported fix. It also
 * answers true once five minutes pass without a true answer, whatever the fix.
 */
package com.obtafen.epda2.ip30;

import android.location.Location;

import com.obtafen.epda2.Debug;
import com.obtafen.ip30.core.GpsData;

public final class LocationFilter
{
	/**
	 * Replaced by newLocation.clone() only on the two fix-based accept paths, never by the idle
	 * rule.
	 */
	private GpsData lastLocation = new GpsData();
	/**
	 * Zero until the first acceptance, so the idle check passes on the first call that reaches it.
	 */
	private long lastUpdateTime;
	private final Debug debug;

	public LocationFilter()
	{
		debug = Debug.getInstance();
	}

	private final float distanceFrom ( GpsData location )
	{
		float[] results = new float[2];
		Location.distanceBetween( lastLocation.lat, lastLocation.lon, location.lat, location.lon, results );
		debug.logDebug( "ePOS-location-rules", String.format( "distance is %fm", results[0] ) );
		return results[0];
	}

	private final long timeDifferenceFrom ( GpsData location )
	{
		// Absolute difference of the fix timestamps in milliseconds, so a fix older than the
		// stored one also counts as far apart.
		long diff = location.timeUtc - lastLocation.timeUtc;
		if ( diff < 0 )
		{
			debug.logDebug( "ePOS-location-rules", String.format( "time difference = %d sec", diff / 1000 ) );
			diff = -diff;
		}
		else
		{
			debug.logDebug( "ePOS-location-rules", String.format( "time difference = %d sec", diff / 1000 ) );
		}

		return diff;
	}

	private final void markUpdate()
	{
		lastUpdateTime = System.currentTimeMillis();
	}

	private final long timeSinceUpdate()
	{
		return System.currentTimeMillis() - lastUpdateTime;
	}

	public final boolean shouldSend ( GpsData newLocation )
	{
		// if has become valid
		if ( !lastLocation.Valid() && newLocation.Valid() )
		{
			lastLocation = newLocation.clone();
			debug.logDebug( "ePOS-location-rules", "invalid -> valid, return true" );
			markUpdate();
			return true;
		}

		// if moved far enough within the minimum time, or moved at all after the maximum time
		if ( lastLocation.Valid() && newLocation.Valid() )
		{
			double distance = distanceFrom( newLocation );
			long timeDiff = timeDifferenceFrom( newLocation );
			// Example: 60 m after 40 s passes the first test; 10 m after 90 s fails both; 1 m
			// after 150 s passes the second. A distance of zero passes neither.
			if ( ( distance >= 50 && timeDiff >= 30 * 1000 ) ||
					( distance > 0 && timeDiff >= 120 * 1000 ) )
			{
				lastLocation = newLocation.clone();
				debug.logDebug( "ePOS-location-rules", "(min distance and min time) or max time difference satisfied, return true" );
				markUpdate();
				return true;
			}
		}

		debug.logDebug( "ePOS-location-rules", String.format( "idle time difference %d seconds", timeSinceUpdate() / 1000 ) );
		// Five minutes since the last true answer gives true even for an invalid or unmoved fix.
		// lastLocation is kept, so the next distance is still measured from the last reported fix.
		if ( timeSinceUpdate() > 300000 )
		{
			debug.logDebug( "ePOS-location-rules", String
					.format( "max idle time difference is reached after %d seconds, return true",
							timeSinceUpdate() / 1000 ) );
			markUpdate();
			return true;
		}

		debug.logDebug( "ePOS-location-rules", "return false" );
		return false;
	}
}
