package com.obtafen.ip30.core;

import android.content.Context;
import android.database.Cursor;

public class PreauthCancellationRequest {
	
	private final Context context;
	private Ip30Cp cp;
	
	public PreauthCancellationRequest(final Context context, final String packageName) {
		this.context = context;
		cp = new Ip30Cp(packageName);
	}
	

	public DataRecord queryData()
    {
    	DataRecord dr = new DataRecord();    	    	
    	Cursor c = context.getContentResolver().query(
    			cp.getServicePreferencesUri(), 
    			PreauthCompletionRequest.columnNames, 
    			null, null, null);
    	c.moveToFirst();
    	PreauthCompletionRequest.readSettings(c, dr);     	    	
    	c.close();    	
    	return dr;
    }

}
