/*
 * Sends a shift-management command as an RPC request. buildCommand wraps the current
 * ShiftManagement command together with the credentials. getUrl turns one such build into a URL
 * through Authenticator, and getPostData turns another into the XML body. The action set through
 * setShift decides, in canSend, whether a person id is required.
 */
package com.obtafen.epda2.ip30;

import com.obtafen.ip30.core.ShiftManagement;

import app.auth.rpc.Authenticator;
import app.auth.rpc.Element;
import app.auth.rpc.RpcXml;

public class ShiftRequest extends Ip30Request
{
	private ShiftManagement shiftManagement = new ShiftManagement();

	public ShiftRequest()
	{
	}

	@Override
	public boolean canSend()
	{
		boolean res = false;
		// Actions 1, 4 and 5 need a non-empty person id, 2 and 3 always pass, and any other value
		// is refused.
		switch ( shiftManagement.action )
		{
			case 1:
			case 4:
			case 5:
				// Reads shift.personId, so a null shift throws here for these actions.
				res = shiftManagement.shift.personId != null && !shiftManagement.shift.personId.isEmpty();
				break;
			case 2:
			case 3:
				res = true;
				break;
		}

		return res;
	}

	@Override
	public String getPostData()
	{
		Authenticator.AuthRequest theCommand = buildCommand();
		String xml = RpcXml.toXml( Authenticator.buildRequest( theCommand ), "IP30", 1 );
		return xml;
	}

	@Override
	public String getUrl()
	{
		Authenticator authenticator = new Authenticator();
		Authenticator.AuthRequest authn = buildCommand();
		authenticator.request = authn;
		String url = authenticator.buildUrl();
		return url;
	}

	/**
	 * Each call builds a new request around a new command from GetCommand, so the URL and the body
	 * come from two separate command objects.
	 */
	Authenticator.AuthRequest buildCommand()
	{
		Authenticator.AuthRequest authn = new Authenticator.AuthRequest();
		authn.merchantId = userName;
		authn.password = password;
		authn.userId = "www.dispatch-host.example";
		Element cmd = shiftManagement.GetCommand();
		authn.elements.elements.add( cmd );
		return authn;
	}

	void setShift ( int action, ShiftManagement.Shift shift )
	{
		shiftManagement.action = action;
		shiftManagement.shift = shift;
	}

	/**
	 * Only action and shift are copied; the input object itself is not kept.
	 */
	public void setShiftManagement ( ShiftManagement input )
	{
		setShift( input.action, input.shift );
	}
}
