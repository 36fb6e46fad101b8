/*
 * Maps a running-state number to its localized display text from string resources. Each state from
 * 2 to 8 has its own text. Any other value, including 0 and 1, returns an empty string, so callers
 * can show the result without a null check.
 */
package com.obtafen.ip30.core;

import android.content.Context;

public class StateTextResolver {

	final Context context;

	public StateTextResolver(Context context) {
		this.context = context;
	}

	public String getStateText(int runningState2) {

		switch (runningState2) {

		case 2:
			return context.getString(StringResourceIds.gui_running_state_starting);
		case 3:
			return context.getString(StringResourceIds.gui_running_state_waiting_for_connection_permission);
		case 4:
			return context.getString(StringResourceIds.gui_running_state_ip30_client_starting);
		case 5:
			return context.getString(StringResourceIds.gui_running_state_ip30_client_running);
		case 6:
			return context.getString(StringResourceIds.gui_running_state_ip30_stop_request);
		case 7:
			return context.getString(StringResourceIds.gui_running_state_ip30_logging_out);
		case 8:
			return context.getString(StringResourceIds.gui_running_state_ip30_client_stopped);
		}

		return "";
	}
}
