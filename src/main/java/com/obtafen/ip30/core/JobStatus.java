/*
 * Holds the dispatch state of one job and derives from it whether a reply is still needed, how
 * long remains before its deadline, and a rank used to order jobs. The reply checks read the job's
 * attribute tree, where only replies with Positivity 1 count as accepted answers. The nested
 * TextMessage splits a multi-line job text into address parts and builds a navigation URI, and
 * parseAddressText reuses it to get the street. Priority pairs the rank with a timestamp so that
 * two jobs can be compared.
 */
package com.obtafen.ip30.core;

import app.auth.rpc.Element.Node;
import java.util.ArrayList;
import java.util.Calendar;

public class JobStatus {

	/**
	 * Returns true only when pendingAnswer exactly matches the text of a positive reply. With no
	 * attributes or no positive replies the list is empty and the result is false.
	 */
	public boolean isReplyAccepted(Node jobAttributes) {

		String[] replies = getPositiveReplies(jobAttributes);

		for(String reply : replies) {
			if (reply.equals(pendingAnswer)) {
				return true;
			}
		}

		return false;
	}

	public boolean needsRdpReply(Node jobAttributes) {

		if (jobAttributes == null) {
			return false;
		}

		// A missing Rdp child counts as 0, so only an explicit value of 1 can require a reply.
		return (jobAttributes.getIntChild("Rdp", 0) == 1)
				&& !isReplyAccepted(jobAttributes);
	}

	public static class TextMessage {

		String addressLine = "";
		String houseNumber = "";
		String cityName = "";
		String street = "";

		void clear() {
			addressLine = "";
			houseNumber = "";
			cityName = "";
			street = "";
		}

		/**
		 * street is not checked here; parse always sets it whenever the address line exists.
		 */
		public boolean isComplete() {
			return addressLine.length() > 0
					&& houseNumber.length() > 0
					&& cityName.length() > 0;

		}

		public String toNavigationUri() {

			if (!isComplete()) {
				return "";
			}

			// Example: address line "Main St 5", house number "10115" and city "Big City" give
			// google.navigation:q=Main+St+5+10115+Big+City. The list is never empty because
			// houseNumber is always added, so get(0) cannot fail even when the address line is
			// only spaces.
			String[] addressTokens = addressLine.split(" ");
			String[] cityTokens = cityName.split(" ");

			ArrayList<String> t = new ArrayList<String>(); 

			for(String token : addressTokens) {
				t.add(token);
			}

			t.add(houseNumber);

			for(String token : cityTokens) {
				t.add(token);
			}

			StringBuilder uri = new StringBuilder("google.navigation:q=");

			uri.append(t.get(0));
			t.remove(0);

			for(String token : t) {
				uri.append("+");
				uri.append(token);
			}

			return uri.toString();
		}

		public void parse(String text) {

			clear();

			String[] lines = text.split("\n");

			if (lines.length < 3) {
				return;
			}

			addressLine = lines[1];

			int idx = addressLine.lastIndexOf(' ');
			// The street is the address line up to its last space, e.g. "Main St 5" gives "Main
			// St"; without a space the whole line is used.
			street = idx >= 0 ? addressLine.substring(0, idx) : addressLine;

			String cityLine = lines[2];

			idx = cityLine.indexOf(' ');

			if (idx < 0) {
				clear();
				return;
			}

			houseNumber = cityLine.substring(0, idx);

			if (idx + 1 <= cityLine.length()) {
				cityName = cityLine.substring(idx + 1);
			}
		}

	}

	public static class TimingSettings {

		public TimingSettings() {
		}

		public long minDelay = 0;
		public long maxDelay = 0;
		public boolean enabled = false;
		public int priority = 0;
		public int code = 0;
		public String label = "";
		public int count = 0;
		public long lastUpdate = 0;
	}

	public String message = "";
	public int flags = 0;
	public int state = 0;
	public String number = "";
	public TimingSettings settings = new TimingSettings();
	public String pendingAnswer = "";
	public long lastTime = 0;

	String[] getPositiveReplies(Node jobAttributes) {

		ArrayList<String> replies = new ArrayList<String>();

		if (jobAttributes != null) {

			Node possibleReplies = jobAttributes.getChild("PossibleReplies");

			if (possibleReplies != null) { 

				for (Node reply : possibleReplies.getChildren("Reply")) {

					String text = reply.getValue("Text"); 
					int positivity = reply.getIntChild("Positivity", 0); 

					if (text != null && positivity == 1) {
						replies.add(text);
					}
				}
			}
		}

		return replies.toArray(new String[replies.size()]);
	}

	/**
	 * Returns the street only when the text parsed into a complete message, and an empty string
	 * otherwise. Null text is treated as empty.
	 */
	public String parseAddressText(app.auth.rpc.Element.Node jobAttributes) {

		if (jobAttributes != null) {

			String text = jobAttributes.getValue("Text");

			TextMessage m = new TextMessage();
			m.parse(text != null ? text : "");

			if (m.isComplete()) {
				return m.street;
			}
		}

		return "";
	}

	/**
	 * Reads the fourth line and returns what follows a leading "Tel. " in any letter case, e.g.
	 * "TEL. 123" gives "123". Every other case returns null, unlike parseAddressText, which
	 * returns an empty string.
	 */
	public static String parseTelephone(app.auth.rpc.Element.Node jobAttributes) {

		if (jobAttributes != null) {
			String text = jobAttributes.getValue("Text");
			String blocks[] = (text != null ? text : "").split("\n");
			if (blocks.length >= 4) {
				String line = blocks[3];

				if (line.length() > 4) {
					String header = line.substring(0, 5);
					if (header.equalsIgnoreCase("Tel. ")) {
						return line.substring(5);
					}
				}
			}

		}
		return null;
	}

	public boolean isSilent() {
		// A set 0x20 bit makes getRemainingMillis report no time left.
		return (state & 0x20) != 0;
	}

	public long getRemainingMillis() {

		if (isSilent()) {
			return 0;
		}

		// The deadline is priority seconds after the later of minDelay and lastTime, measured
		// against the current time in milliseconds. Example: priority 30, minDelay 1000000 and
		// lastTime 0 give 1030000; once that moment has passed the result is clamped to 0.
		long maxDelay = settings.priority*1000 + Math.max(settings.minDelay, lastTime); 
		long millis = maxDelay 
				- Calendar.getInstance().getTimeInMillis();

		return millis > 0 ? millis : 0;
	}

	boolean hasDeadline() {

		return settings.priority > 0;
	}

	/**
	 * The rank is 0 unless the lowest bit of flags is set. It then becomes 2 while time remains,
	 * state bit 8 is clear, no answer is pending and the settings are enabled. One more is added
	 * unless state bit 0x10 is set, or code is 101 and state bit 0x40 is set, so ranks run from 0
	 * to 3.
	 */
	public int getPriority() {

		long remainingSeconds = getRemainingMillis();

		int priority = 0;

		if ((flags & 1) != 0) {

			if (((hasDeadline() && remainingSeconds > 0) 
					|| remainingSeconds > 0) 
					&& (state & 8) == 0
					&& pendingAnswer.length() == 0 
					&& settings.enabled) {

				priority = 2;
			}

			if ((state & 0x10) == 0
					&& (settings.code != 101 || (state & 0x40) == 0)) {
				++priority;
			}
		}

		return priority;
	}

	public Priority toPriority() {

		Priority p = new Priority();

		p.rank = getPriority();
		// The timestamp carries minDelay, which isHigherThan uses to break ties between two rank-1
		// priorities.
		p.timestamp = settings.minDelay;

		return p;
	}

	public final static class Priority {

		public int rank = 0;

		long timestamp = 0;

		public static Priority create() {
			return new Priority();
		}

		public Priority() {
		}

		public boolean isHigherThan(Priority other) {

			// Only a tie at rank 1 is decided by timestamp, with the larger one winning. Any other
			// tie returns false.
			if (rank == other.rank && rank == 1) {				  
				return timestamp > other.timestamp;
			}
			else {
				return this.rank > other.rank;
			}
		}

		@Override
		public Priority clone() {
			Priority p = new Priority();
			p.rank = rank;
			p.timestamp = timestamp;
			return p;
		}
	}
}
