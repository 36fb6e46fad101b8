/*
 * Holds one position fix with its coordinates, time, speed, satellite count and source. NaN
 * coordinates mark an unset fix, and isValid rejects them because every comparison with NaN is
 * false.
 */
package com.obtafen.ip30.core;

public class GpsFix implements Cloneable {

	public void reset() {
		latitude = Double.NaN;
		longitude = Double.NaN;
		timestamp = 0;
	}

	public boolean isValid() {
		return latitude >= -90 && latitude <= 90 && longitude >= -180
				&& longitude <= 180;
	}

	@Override
	public GpsFix clone() throws CloneNotSupportedException {
		return (GpsFix)super.clone();
	}

	public double latitude = Double.NaN;
	public double longitude = Double.NaN;
	public long timestamp = 0;
	public double speed;
	public int satellites;
	public String provider = "";

}
