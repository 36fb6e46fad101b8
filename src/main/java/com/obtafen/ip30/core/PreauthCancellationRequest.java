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
	

	public SettingsManager.Settings2 queryData()
    {
    	SettingsManager.Settings2 dr = new SettingsManager.Settings2();    	    	
    	Cursor c = context.getContentResolver().query(
    			cp.getServicePreferencesUri(), 
    			SettingsStore.columnNames, 
    			null, null, null);
    	c.moveToFirst();
    	SettingsStore.readSettings(c, dr);     	    	
    	c.close();    	
    	return dr;
    }

}
