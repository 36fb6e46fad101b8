/*
 * Base for printer drivers that publishes status through java.util.Observable: subclasses call
 * report() or reportStatus(), which wrap code, message and detail in a StatusEvent and pass it to
 * every registered observer.
 */
package com.obtafen.printing;

import java.util.Observable;

public abstract class PrinterBase extends Observable {

	public DeviceOptions options = new DeviceOptions(); 
	
	public abstract boolean open();
	public abstract boolean isConnected();
	public abstract void close();
	
	public static class StatusEvent {
		public int code = 0;
		public String message = "";
		public String detail = "";
		
		public int flags = 0; 
	}
	
	protected void report(int code, String message){
		reportStatus(code, message, "");		
	}
	
	protected void reportStatus(int code, String message, String detail){
		StatusEvent res = new StatusEvent();
		res.code = code;
		res.message = message;
		res.detail = detail;
		
		// notifyObservers does nothing unless setChanged() was called first.
		setChanged();
		notifyObservers(res);
	}	
}
