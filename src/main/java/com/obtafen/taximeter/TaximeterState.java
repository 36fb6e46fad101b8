/*
 * Holds a snapshot of the taximeter connection: status, retry phase, device identity, key, and the
 * last non-empty message with the time it was set.
 */
package com.obtafen.taximeter;

import com.obtafen.taximeter.StatusCommand.Status;

public class TaximeterState implements java.lang.Cloneable {
	long startTime = 0l;
	public int status = 1;
	public boolean enabled = false;
	boolean connected = false;
	public byte [] key;
	public String deviceName;
	public String serial;
	public int mode = 1;
	public int retryPhase = 0;

	
	public String message;
	public long lastMessageTime;
	public Status config;
	
	void setMessage(String msg){
		if(msg!=null && msg.length()>0){
			message = msg;
			lastMessageTime = System.currentTimeMillis();
		}
		
	}

	/**
	 * Gives the copy its own key array and a cloned config, so changes to the original's key bytes
	 * don't reach it; all other fields are copied as they are.
	 */
	@Override
	public TaximeterState clone() {
		TaximeterState state = null;
		try {
			state = (TaximeterState) super.clone();
			if(this.key!=null){
			    state.key = new byte[this.key.length];
			    System.arraycopy(this.key, 0, state.key, 0, this.key.length);
			}
			if(this.config!=null){
				state.config = this.config.clone();
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return state;
	}
	
}
