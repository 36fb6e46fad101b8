/*
 * Reports the current position to the IP30 service as a URL with an empty POST body, and only when
 * the fix is valid. The URL carries the credentials, the fix and a fixed status code. The
 * Bluetooth state is then appended in the same way StatusReport does it.
 */
package com.obtafen.epda2.ip30;

import com.obtafen.epda2.TimestampedState;
import com.obtafen.ip30.core.GpsData;
import com.obtafen.ip30.core.ServiceUrlBuilder;
import com.obtafen.util.DataUtils;

public class LocationReport extends Ip30Request
{
	public GpsData gpsData = new GpsData();
	public TimestampedState bluetoothState = new TimestampedState();

	@Override
	public boolean canSend()
	{
		return gpsData.Valid();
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
		// Location reports always use code 4, the one value StatusReport.canSend refuses, so the
		// two request types never send the same status code.
		urlBuilder.state.status.statusCode = 4;

		return appendBluetoothState( urlBuilder.buildDynamicUrl() );
	}

	/**
	 * Appends the Bluetooth state and its formatted timestamp as two extra query parameters after
	 * the built URL.
	 */
	public String appendBluetoothState ( String url )
	{
		return url + String.format( "&BluetoothState=%s&BluetoothUTC=%s",
				bluetoothState.state,
				DataUtils.formatTimestamp( bluetoothState.lastUpdate ) );
	}
}
