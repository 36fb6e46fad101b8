package com.obtafen.ip30.core;

import android.os.Handler;
import android.os.Message;

import com.obtafen.util.DataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Observable;

public class EventClient extends Observable {
	
	public static class EventMessage {
		public int what = 0; 
		public boolean stopped = false;
	}
	
	public static class ServerConfig {
		public String host = "";
		public int  port = -1;
		public String username = "";
		public String secret = "";		
	}
	
	public static class ConnectionState {
		public Socket socket = null;
		public boolean connected = false;
		public boolean authorized = false;
		public long lastEventTime = 0;
		public ServerConfig config = null;
		public MessageHeader header = new MessageHeader();
		public InputStream in;
		public OutputStream out;
	}
	
	static class EventThread extends Thread {
		public volatile boolean stopRequested = false;
		ServerConfig config;
		public EventHandler handler;
		
		public EventThread(ServerConfig config) {
			this.config = config;
		}
		
		static boolean sleep(int msec) {
			try {
				Thread.sleep(msec);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		void sendEvent(EventClient.ConnectionState state) {
			if(!state.connected)   {
				return;
			}
			Logger logger = Logger.getInstance();
			MessageHeader response = new MessageHeader();
			response.size = state.header.size;
			// acknowledge
			response.type = 4;
			if(response.isReady()) {
				byte[] packet = response.toBytes();
				if(packet != null) {
					try {
					    logger.logInfo("ip30-event-client", String.format("Sending Event %s", DataUtils.toArrayString(packet)));
						state.out.write(packet);
						state.out.flush();
						logger.logInfo("ip30-event-client", "Event ack sent.");
					} catch (IOException e) {
						state.connected = false;
						e.printStackTrace();
						logger.logWarning("ip30-event-client", "Network error.");
					}
				}
			}
		}
		
		boolean authorize(ConnectionState state) {
			try {
				state.out.write(state.config.username.getBytes());
				int numRead;
				long startTime = Calendar.getInstance().getTimeInMillis();
				do {
					if(stopRequested || Calendar.getInstance().getTimeInMillis() - startTime > 240000L) {
						return false;
					}
					numRead = state.in.available();
					sleep(50);
				} while(numRead == 0);
				while(true) {
					int n = state.in.available();
					sleep(50);
					if(n <= numRead) {
						break;
					}
					numRead = n;
				}
				byte[] buffer = new byte[numRead];
				numRead = state.in.read(buffer);
				if(numRead != state.config.secret.length()) {
					return false;
				}
				String s = new String(buffer);
				if(s.equals(state.config.secret))
					return true;
				return false;
			} catch(IOException e) {
				e.printStackTrace();				
			}
			return false;
		}
		
		void handleEventType(EventClient.ConnectionState state) {			
			Logger logger = Logger.getInstance();
			switch(state.header.type) {
				case 3: // fetch messages
					logger.logInfo("ip30-event-client", "Fetch message event.");
					handler.sendEmptyMessage(2);
					break;
				case 1: // test connection
					logger.logInfo("ip30-event-client", "Test connection event.");
					handler.sendEmptyMessage(3);
					break;
				case 2: // send position
					logger.logInfo("ip30-event-client", "Send positon event.");
					handler.sendEmptyMessage(4);
					break;					
			}			
		}
		
		boolean connect(ConnectionState state) {
			try {
				state.socket = new Socket(state.config.host, state.config.port);
				state.in = state.socket.getInputStream();
				state.out = state.socket.getOutputStream();				
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		boolean receiveEvent(ConnectionState state) {
			Logger logger = Logger.getInstance();
			if(!state.connected)
				return false;
			int numRead;
			state.header.reset();
			long currTime = Calendar.getInstance().getTimeInMillis();
			if(state.lastEventTime == 0)
				state.lastEventTime = currTime;
			if(currTime - state.lastEventTime > 240000L)
			{
				logger.logWarning("ip30-event-client", "Error: Max time without events reached");				
				state.connected = false;
				return false;
			}
			byte[] buffer = new byte[MessageHeader.MAGIC.length + 5];
			try {				
				state.in.available();
				long tmpTime;
				while(true) {
					tmpTime = Calendar.getInstance().getTimeInMillis();
					if(tmpTime - state.lastEventTime > 240000L)
					{
						logger.logWarning("ip30-event-client", "Error: Max time without events reached");						
						state.connected = false;
						return false;						
					}					
				    if(stopRequested) {
				    	return false;
				    }
				    numRead = state.in.available();
				    if(numRead >= (MessageHeader.MAGIC.length + 5)) {
				    	break;
				    }
				    if(numRead != 0) {
				    	// Partial header, wait for the rest
				    	sleep(50);
				    	continue;
				    }
				    sleep(1000);
				}
				state.in.read(buffer, 0, MessageHeader.MAGIC.length + 5);
				logger.logInfo("ip30-event-client", String.format("Received Event %s", DataUtils.toArrayString(buffer)));
				if(!state.header.parse(buffer)) {
				    logger.logWarning("ip30-event-client", "Error: Corrupted Event.");
			    	logger.logWarning("ip30-event-client", buffer.toString());
					state.connected = false;
					return false;
				}
				state.lastEventTime = tmpTime;
				return true;
			} catch (IOException e) {
				state.connected = false;
				e.printStackTrace();
			    logger.logWarning("ip30-event-client", String.format("Error exception %s", e));
			}
			return false;
		}

		@Override
		public void run() {
			Logger logger = Logger.getInstance();
			logger.logInfo("ip30-event-client", "start thread.");
			ConnectionState state = new ConnectionState();
			state.config = this.config;
			if(connect(state)) {
				if(authorize(state)) {
					logger.logInfo("ip30-event-client", "connected and authorized");
					Calendar now =  Calendar.getInstance();
					long currTime = now.getTimeInMillis();
					state.connected = true;
					state.authorized = false;
					handler.sendEmptyMessage(6);
					while(state.connected && !state.authorized && !stopRequested) {
						logger.logInfo("ip30-event-client", "while start");
						if(receiveEvent(state)) {
							logger.logError("ip30-event-client", "received event");
							handleEventType(state);
							sendEvent(state);
						}
						else if(!state.connected) {
							break;
						}
						logger.logInfo("ip30-event-client", "while stop");
					}					
					state.authorized = true;
				}
			}
			if(state.socket != null) {
				try {
					state.socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Message msg = new Message();
			msg.what = 5;
			msg.arg1 = 0;
			if(state.authorized) {
				msg.arg1 = 1;
			}
			handler.sendMessage(msg);						
			logger.logError("ip30-event-client", "Event thread stopped.");
		}
	}
	
	class EventHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			switch(message.what) {
			case 1:
				dispatchEvent(1);
				return;
			case 2: // fetch messages
				dispatchEvent(2);
				return;
			case 3: // test connection
				dispatchEvent(3);
				return;
			case 4: // send position
				dispatchEvent(6);
				return;
			case 5: // event thread stopped
				EventMessage event = new EventMessage();
				event.what = 4;
				event.stopped = (message.arg1 == 0) ? false : true;
				notifyChange(event);
				return;
			case 6: // connected and authorized
				dispatchEvent(5);
				return;
			default:
				super.handleMessage(message);
				return;
			}
		}		
		
	}
	
	private void dispatchEvent(int what) {
		EventMessage event = new EventMessage();
		event.what = what;
		notifyChange(event);
	}
	
	private void notifyChange(EventMessage event) {
		setChanged();
		notifyObservers(event);
	}
	
	private EventThread eventThread;
	public ServerSession.ServerInfo serverInfo;
	private EventHandler handler;
	 
	public boolean isRunning() {
		return eventThread != null && eventThread.isAlive(); 
	}
	
	public EventClient() {
		Logger.getInstance();
		serverInfo = new ServerSession.ServerInfo();
		handler = new EventHandler();
		eventThread = null;
	}

	public boolean start() {
		stop();
		if(serverInfo == null) {
			return false;
		}
		ServerConfig sci = new ServerConfig();
		sci.host = serverInfo.host; 
		sci.port = serverInfo.port;
		sci.secret = serverInfo.secret;
		sci.username = serverInfo.username;
		eventThread = new EventThread(sci);
		handler = new EventHandler(); 
		eventThread.handler = handler;
		eventThread.start();
		return true;
	}

	public boolean stop() {
		if(eventThread != null && eventThread.isAlive()) {
			eventThread.stopRequested = true;
			eventThread.interrupt();
			eventThread = null;
		}
		return true;
	}
}
