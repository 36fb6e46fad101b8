/*
 * Base for one request to the IP30 service: subclasses supply the URL, the POST body and a
 * readiness check. Each instance owns its own HttpsAsyncClient. send() fills that client and
 * starts it. The request observes its client and passes each client event on to its own observers,
 * so callers watch the request and not the client.
 */
package com.obtafen.epda2.ip30;

import com.obtafen.epda2.Debug;
import com.obtafen.util.HttpsAsyncClient;

import java.util.Observable;
import java.util.Observer;

public abstract class Ip30Request extends Observable implements Observer
{
	public String userName = "";
	public String password = "";
	public int messageType = 237;
	HttpsAsyncClient httpClient = null;

	public Ip30Request()
	{
		Debug debug = Debug.getInstance();
		httpClient = new HttpsAsyncClient();
		httpClient.addObserver( this );
	}

	abstract public String getUrl();

	public void stop()
	{
		httpClient.Stop();
	}

	public boolean hasCredentials()
	{
		return userName.length() > 0 && password.length() > 0;
	}

	abstract public boolean canSend();

	abstract public String getPostData();

	/**
	 * Any earlier transfer is stopped first, even when nothing new is sent. Returns false when
	 * either credential is empty or canSend refuses; otherwise it returns whatever Start reports.
	 */
	public boolean send()
	{
		httpClient.Stop();
		if ( hasCredentials() && canSend() )
		{
			httpClient.url = getUrl();
			httpClient.postData = getPostData();
			return httpClient.Start();
		}

		return false;
	}

	@Override
	public void update ( Observable o, Object arg )
	{
		// Events from other observables are ignored; the argument is cast, so a client event must
		// be a NotifyEvent.
		if ( o == httpClient )
		{
			HttpsAsyncClient.NotifyEvent event = (HttpsAsyncClient.NotifyEvent)arg;
			setChanged();
			notifyObservers( event );
		}
	}
}
