/*
 * Queries the running state through the content resolver at a URI that Ip30Cp builds from the
 * given package name, and returns the data read from the first row.
 */
package com.obtafen.ip30.core;

import android.content.Context;
import android.database.Cursor;

public class RunningStateReader {

	public RunningState.RunningStateData loadRunningState() {

		RunningState runningState = new RunningState();
		
		Cursor cursor = 
			    context.getContentResolver()
			    	.query(ip30Client.getServiceStateUri(), RunningState.columns, null, null, null);

		// On an empty result, moveToFirst leaves the cursor off any row, so readFrom returns the
		// default values.
		cursor.moveToFirst();

		runningState.readFrom(cursor);

		cursor.close();

		return runningState.data;
	}

	public RunningStateReader(Context context, String packageName) {
		this.context = context;
		ip30Client = new Ip30Cp(packageName);
	}

	private final Context context;
	private Ip30Cp ip30Client;
}
