/*
 * Tracks whether the service has gone too long without sending and without restarting. Before
 * activate() it always answers false. After that, shouldRestart is true only when both the last
 * send and the last restart lie more than ten minutes back. reset() and activate() restart the
 * second clock.
 */
package com.obtafen.epda2.ip30;

import com.obtafen.epda2.Debug;

public class RestartRules
{
	private static final long SOME_IDLE_TIME = 10 * 60 * 1000;
	long lastRestartTime;
	/**
	 * Zero until setLastSendTime is called, so the send gap counts as huge until then and only the
	 * restart clock holds shouldRestart back.
	 */
	long lastSendTime;
	boolean activated = false;
	private Debug debug = Debug.getInstance();

	public void activate()
	{
		debug.logDebug( "ePOS-ip30-restart-rules", "activated." );
		activated = true;
		lastRestartTime = System.currentTimeMillis();
	}

	public boolean shouldRestart()
	{
		if ( !activated )
		{
			return false;
		}

		long timeDiffToLastSend = System.currentTimeMillis() - lastSendTime;
		long timeDiffToLastRestart = System.currentTimeMillis() - lastRestartTime;

		// Example: a last send 12 minutes ago and a last restart 11 minutes ago give true; a
		// restart 5 minutes ago gives false, whatever the send gap.
		boolean result = timeDiffToLastSend > SOME_IDLE_TIME && timeDiffToLastRestart > SOME_IDLE_TIME;
		if ( result )
		{
			debug.logError( "ePOS-ip30-restart-rules", String.format( "Need to restart. Time without sending %ds, time from " +
					"last restart %ds", timeDiffToLastSend / 1000, timeDiffToLastRestart / 1000 ) );
		}

		return result;
	}

	public void reset()
	{
		debug.logDebug( "ePOS-ip30-restart-rules", "reset" );
		lastRestartTime = System.currentTimeMillis();
	}

	public void setLastSendTime ( long timestamp )
	{
		lastSendTime = timestamp;
	}
}
