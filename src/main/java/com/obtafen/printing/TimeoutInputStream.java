/*
 * Adds a timeout to reads from a blocking stream. A background thread copies the source one byte
 * at a time into an unbounded queue, and read(byte[], int, int) drains that queue, waiting only as
 * long as the timeout allows.
 */
package com.obtafen.printing;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TimeoutInputStream extends InputStream {
	
	class ReaderThread extends Thread
	{
		InputStream source;
		
		public ReaderThread(InputStream source) {
			super("reading input thread");
			this.source = source;	
			
		}
		
		@Override
		public void run() {
			PrintLog logger = PrintLog.getInstance();			
			String tag = String.format("Reading thread %d", this.getId());
			int read;
			do
			{
				try
				{					
					read = source.read();		
				}catch(IOException ex)
				{					
					logger.logError(tag, ex.toString());
					return;
				}
				if(read < 0)
				{
					logger.logDebug(tag, "End of stream, reading thread exiting");
					return;
				}					
				try
				{					
					buffer.put((byte)read);
					logger.logDebug(tag, String.format("Reading thread read %d", read));
				}catch(InterruptedException ex)
				{
					logger.logError(tag, ex.toString());
					logger.logError(tag, "Reading thread exiting.");
					return;
				}
			}while(true);
		}
		
		
	}
	
	ReaderThread readerThread;
	LinkedBlockingQueue<Byte> buffer;
	long timeoutMillis;

	public TimeoutInputStream(InputStream source, long timeoutMillis) {
		super();
		this.timeoutMillis = timeoutMillis;
		buffer = new LinkedBlockingQueue<Byte>();
		readerThread = new ReaderThread(source);
		readerThread.start();
	}
	
	/**
	 * Counts bytes already queued, without touching the source.
	 */
	@Override
	public int available() {
		return buffer.size();
	}

	@Override
	public int read() {
		return 0;
	}

	@Override
	public int read(byte[] buffer, int offset, int size) throws IOException {
		if(!readerThread.isAlive() && this.buffer.isEmpty())
			throw new IOException("Reading thread is dead.");
		
		int count = 0;
		
		long start_time = System.currentTimeMillis();
		
		long elapsed;
		long msecs = this.timeoutMillis;
		while(size > 0 && msecs > 0 && count < size)
		{						
			Byte b = null;
			try {
				b = this.buffer.poll(msecs, TimeUnit.MILLISECONDS);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(b != null)
			{
				buffer[offset + count++] = b;
			}
			long stopTime = System.currentTimeMillis();
			elapsed = stopTime - start_time;
			msecs = this.timeoutMillis - elapsed;
		}
		return count;
	}
}
