/*
 * Pulls messages from the server with one authenticated IP30MessageGet call and keeps each
 * returned Message node as a JobStatus in messages. fetchMessages builds a fresh request on the
 * shared session and runs it. It then walks the reply's output children and fills each JobStatus
 * from whichever optional child nodes are present. The list is replaced at the start of every
 * call, so a failed fetch leaves it empty.
 */
package com.obtafen.ip30.core;

import app.auth.rpc.Authenticator;
import app.auth.rpc.Authenticator.AuthRequest;
import app.auth.rpc.Element;
import app.auth.rpc.RpcXml;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MessageFetcher {

	public String userId = "";
	public String password = "";
	public Authenticator session = new Authenticator();

	ArrayList<JobStatus> messages = new ArrayList();

	/**
	 * Parses a timestamp with a numeric zone offset into epoch milliseconds; text that does not
	 * match prints a stack trace and returns 0.
	 */
	private static long parseDateTime(String text) {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		long t = 0;
		try {
			// A trailing Z is rewritten to +0000 because the Z pattern letter reads a numeric
			// offset, not the letter Z.
			Date date = format.parse(text.replaceAll("Z$", "+0000"));
			t = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}

	public boolean fetchMessages() {
		messages = new ArrayList<>();
		
		session.request = new AuthRequest();
		session.request.merchantId = password;
		session.request.password = userId;
		session.request.userId = "www.dispatch.example";

		Element action = new Element();
		action.name = "IP30MessageGet";
		action.input.addTextAttribute("MessageID", "0", true);

		session.request.elements.elements.add(action);

		if (session.execute() != false) {
			Element reply = session.result.elements.findElement("IP30MessageGet");
			RpcXml xml = new RpcXml();

			// Taken once before the loop, so every message from one fetch gets the same lastTime.
			long timeInMillis = Calendar.getInstance().getTimeInMillis();
			if (reply != null) {
				for (Element.Node node : reply.output.children) {
					if (node.name.equals("Message")) {
						JobStatus m = new JobStatus();
						m.flags = 1;
						m.message = node.getValue("ID");
						// Message nodes with a missing or empty ID are skipped and never added.
						if (m.message != null && m.message.length() != 0) {
							Element.Node child;
							m.state = 2;
							m.lastTime = timeInMillis;
							// Each optional child is read only when present; otherwise its setting
							// keeps the value JobStatus gives it.
							child = node.getChild("TimeToReply");
							if (child != null) {
								m.settings.priority = child.parseIntValue(0);
							}
							child = node.getChild("ReplyRequired");
							if (child != null && child.parseIntValue(0) != 0) {
								m.settings.enabled = true;
							}
							child = node.getChild("SendTimeUTC");
							if (child != null) {
								m.settings.minDelay = child.getLongValue(0L);
							}
							child = node.getChild("FixedTimeUTC");
							if (child != null) {
								m.settings.maxDelay = child.getLongValue(0L);
							}
							child = node.getChild("Type");
							if (child != null) {
								m.settings.code = child.parseIntValue(0);
							}
							child = node.getChild("Subject");
							if (child != null) {
								m.settings.label = child.value;
							}
							child = node.getChild("DigitaxAmount");
							if (child != null) {
								m.settings.count = child.parseIntValue(0);
							}
							child = node.getChild("DigitaxTime");
							if (child != null) {
								m.settings.lastUpdate = parseDateTime(child.value);
							}
							// The whole node is kept as XML text in number.
							m.number = xml.itemToXml(node, 0);
							messages.add(m);
						}
					}
				}
				// True only when the call succeeded and the reply held an IP30MessageGet element,
				// even if that element had no Message children.
				return true;
			}
		}
		if (session.result.message.length() > 0) {
			String errorMessage = session.result.message;
		}
		return false;
	}
}
