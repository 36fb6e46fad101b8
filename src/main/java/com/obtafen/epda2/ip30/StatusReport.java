/*
 * Builds a status message for the IP30 service as a URL with an empty POST body. The position,
 * status code and destination fields go through ServiceUrlBuilder. The Bluetooth state and its
 * timestamp are then appended as extra query parameters.
 */
package com.obtafen.epda2.ip30;

import com.obtafen.epda2.TimestampedState;
import com.obtafen.ip30.core.GpsData;
import com.obtafen.ip30.core.ServiceUrlBuilder;
import com.obtafen.util.DataUtils;

public class StatusReport extends Ip30Request
{
	public GpsData gpsData = new GpsData();
	/**
	 * -1 means that no status has been set; canSend refuses it.
	 */
	public int status = -1;
	public TimestampedState bluetoothState = new TimestampedState();
	public String destinationId = "";
	public String destinationText = "";

	@Override
	public boolean canSend()
	{
		// Only codes other than -1 and 4 are sent; example: status 2 passes, while the default and
		// 4 return false.
		if ( status == -1 )
		{
			return false;
		}

		if ( status == 4 )
		{
			return false;
		}

		return true;
	}

	@Override
	public String getPostData()
	{
		return "";
	}

	@Override
	public String getUrl()
	{
		ServiceUrlBuilder urlBuilder = new ServiceUrlBuilder();
		urlBuilder.applicationName = "ePay";
		urlBuilder.softwareVersion = messageType;
		urlBuilder.password = password;
		urlBuilder.state.clientId = userName;
		urlBuilder.state.status.location = gpsData;
		// Unlike LocationReport, the code comes from the caller and destination fields are added.
		urlBuilder.state.status.statusCode = status;
		urlBuilder.state.status.destinationId = destinationId;
		urlBuilder.state.status.destinationText = destinationText;

		return appendBluetoothState( urlBuilder.buildDynamicUrl() );
	}

	public String appendBluetoothState ( String url )
	{
		// The state is written with %s, so its string form goes into the URL; the timestamp is
		// formatted by DataUtils.formatTimestamp.
		return url + String.format( "&BluetoothState=%s&BluetoothUTC=%s",
				bluetoothState.state,
				DataUtils.formatTimestamp( bluetoothState.lastUpdate ) );
	}
}
