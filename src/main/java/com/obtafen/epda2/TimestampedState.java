package com.obtafen.epda2;

/**
 * A state value with the time it was last set (epoch ms, 0 = never set).
 */
public class TimestampedState
{
	/**
	 * The state that markNotSupported sets, when there is nothing to read a state from.
	 */
	public static final int NOT_SUPPORTED = -1;
	public int state;
	public long lastUpdate;

	public void setState ( int state )
	{
		this.state = state;
		lastUpdate = System.currentTimeMillis();
	}

	public void markNotSupported()
	{
		setState( NOT_SUPPORTED );
	}
}
