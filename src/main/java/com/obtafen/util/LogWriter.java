/*
 * Process-wide singleton that writes text to an output stream and can be closed for good. close
 * releases the stream, while shutdown also sets a flag that makes each later write return at once.
 */
package com.obtafen.util;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class LogWriter{
  private static LogWriter instance = null;
  private OutputStream stream;
  DateFormat dateFormat;

  private boolean closed = false;
 
  private LogWriter(){
    initDateFormat();
  }
  
  public static synchronized LogWriter getInstance(){
    if(instance == null){
      instance = new LogWriter();
    }
    return instance;
  }
  public synchronized void close(){
    if(stream != null){
      try{ 
	  stream.close();
      }catch(IOException e){
    	  e.printStackTrace();      
	  }
    }
  }
  public synchronized void shutdown(){
    close();
    closed = true;
  }
  @SuppressLint("SimpleDateFormat")
	void initDateFormat(){
    TimeZone tz = TimeZone.getTimeZone("UTC");
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    dateFormat.setTimeZone(tz);
  }
 
  /**
   * Writes nothing while stream is null; after a write error the stream is dropped, so later
   * writes do nothing.
   */
  public void write(String data){
	if(closed) return;
    if(stream != null){
      try{
		  stream.write(data.getBytes());
	  }catch(IOException e){
		  e.printStackTrace();
		  stream = null;
	  }
    }
  }
}
