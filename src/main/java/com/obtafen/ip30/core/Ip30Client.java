package com.obtafen.ip30.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.TreeSet;

public class Ip30Client extends Observable implements Observer {
	
	public static class ClientEvent {
		public int what = 0;
		public Object payload = null;
	}
	
	private EventClient eventClient;
	public ServerSession.ServerInfo serverInfo;
	private ClientInfo state = new ClientInfo();
    public String clientKey = "";
    public TreeMap<String, ClientInfo.ContactInfo> dynamicEntries = new TreeMap<String, ClientInfo.ContactInfo>();
    private ClientThread clientThread;
    private Handler handler;
    private Logger logger;
    
    public LoginManager loginManager;    
    
    public Ip30Client() {
    	new TreeMap<String, ClientInfo.ClientStatus>();
    	new TreeMap<String, String>();
    	logger = Logger.getInstance();
    	loginManager = new LoginManager();
    	new ServerSession.ServerInfo();
    }
    
    public void sendFetchMessage() {
    	if(handler != null) {
    		// fetch messages
    		handler.sendEmptyMessage(3);
    	}
    }
    
    private void sendState(int newState) {
    	sendStatus(newState, 0, 0);
    }
	
	private void sendStatus(int what, int status, int payload) {
		notifyListeners(what, status, payload, null);
	}
	
	private void notifyListeners(int what, int status, int payload, Object o) {
		ClientEvent clientEvent = new ClientEvent();
		clientEvent.what = what;
		clientEvent.payload = o;
		setChanged();
		notifyObservers(clientEvent);
	}
	
	public boolean isEventActive() {
		return eventClient != null && eventClient.isRunning();
	}
	
	public boolean isClientRunning() {
		return clientThread != null && clientThread.isAlive();
	}
	
	void saveSession(ServerSession session) {
		LogoutSession logout = new LogoutSession();
		logout.user = session.user;
		logout.password = session.password;
		logout.loginRequest = session.result.username;
		logout.logout();
	}
	
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			ServerSession.ServerInfo serverInfo = null;
			switch(message.what) {
				case 1: // client thread started
					sendState(1);
					return;
				case 2: // logged in, event server known
					serverInfo = (ServerSession.ServerInfo) message.obj;
					logger.logInfo("ip30-client", String.format("Event server on %s: %d",
					                  serverInfo.host, serverInfo.port));
					startEventClient(serverInfo);
					Ip30Client.this.serverInfo = (ServerSession.ServerInfo) serverInfo.clone();
					sendState(2);				    					
					return;
				case 3: // static data
					mergeStaticEntries((TreeMap<String, ClientInfo.ContactInfo>)message.obj);
					sendState(6);
					return;
				case 4: // dynamic data
					updateEntries((TreeMap<String, ClientInfo.ClientStatus>)message.obj);
					sendState(7);
					return;
				case 5: // messages
					// Notify listeners of the new messages
					ArrayList<?> messages = (ArrayList<?>)message.obj;
					if(messages != null && messages.size() > 0) {
						notifyListeners(8, 0, 0, messages.clone());
					}
					return;
				case 6: // terminated
					logger.logWarning("ip30-client", "Ip30Client.IncomingHandler.IncomingHandler MSG_TERMINATED");
					Ip30Client.this.stop();
					sendState(9);
					return;
				case 7: // handler of the client thread
					if(Ip30Client.this.clientThread == null || Ip30Client.this.clientThread.handler != this) {
						// client thread was stopped before its handler arrived: terminate it
						((Handler)message.obj).sendEmptyMessage(5);
						return;
					}
					Ip30Client.this.handler = (Handler)message.obj;
					return;
				case 8: // login failed
					
					Ip30Client.this.eventClient = null;
					Ip30Client.this.handler = null;
					
					LoginManager lm = (LoginManager)message.obj;
					if(lm != null) {
						Ip30Client.this.loginManager = lm;
					}					
					logger.logWarning("ip30-client", "Ip30Client.IncomingHandler.IncomingHandler MSG_EVENT_LOGIN_FAILED");
					sendState(9);
					return;
				case 9:
					Ip30Client.this.loginManager = (LoginManager)message.obj;
					return;
				case 10: // settings
					Ip30Client.this.snapshotStrings((TreeMap<String, String>)message.obj);
					sendState(12);
					return;
				default:
					logger.logError("ip30-client", "Received unknown message");
					super.handleMessage(message);
					return;
			}
		}
	}
	
	class ClientThread extends Thread {
		public IncomingHandler handler;
		private Handler fetchHandler;
		
		class FetchHandler extends Handler {
			
			int fetchMessages() {
				int count = -1;
				try {
					MessageFetcher fetcher = new MessageFetcher();
					fetcher.password = state.clientId;
					fetcher.userId = clientKey;
					if(fetcher.fetchMessages()) {
						count = fetcher.messages.size();
						logger.logInfo("ip30-client", String.format("FetchMessages: %d messages received.", count));
						Message msg = handler.obtainMessage(5, 0, 0, fetcher.messages);
						handler.sendMessage(msg);
					}
					else {
						logger.logWarning("ip30-client", fetcher.session.result.message);
						logger.logWarning("ip30-client", "FetchMessages: download messages failed");						
					}
				}
				catch(Exception e) {
					logger.logWarning("ip30-client", "FetchMessages: Exception");
				}
				return count;
			}
			
			boolean getDynamicData(ClientInfo state) {
				logger.logInfo("ip30-client", String.format("GetDynamicData()"));
				ServiceUrlBuilder ddr = new ServiceUrlBuilder();
				ddr.password = clientKey;
				ddr.state = state;
				if(ddr.fetch(true)) {
					Message msg = handler.obtainMessage(4, ddr.serviceStatuses);
					handler.sendMessage(msg);					
					return true;
				}
				return false;
			}
			
			boolean getStaticData() {
				ServiceUrlBuilder ddr = new ServiceUrlBuilder();
				ddr.password = clientKey;
				ddr.state = state;
				if(ddr.fetch(false)) {
					Message msg = handler.obtainMessage(3, ddr.services);
					handler.sendMessage(msg);
					msg = handler.obtainMessage(10, ddr.settings.clone());
					handler.sendMessage(msg);
					return true;
				}
				return false;
			}
			
			@Override
			public void handleMessage(Message message) {
				switch(message.what) {
					case 1: // static data
						if(getStaticData()) {
							return;
						}
						handler.sendEmptyMessage(6);
						Looper.myLooper().quit();
						return;
					case 2: // dynamic data
						if (getDynamicData((ClientInfo)message.obj)) {
							return;
						}
						handler.sendEmptyMessage(6);
						Looper.myLooper().quit();
						return;
					case 6: // retry fetching messages
						logger.logInfo("ip30-client", "Retry fetch messages");
						fetchMessages();
						return;
					case 3: // fetch messages
						if(fetchMessages() == 0) {
							sendEmptyMessageDelayed(6, 1000);
						}
						return;
					case 5: // terminate
						Looper.myLooper().quit();
						return;
					default:
						super.handleMessage(message);
						return;
				}	
			}
		}

		@Override
		public void run() {
			ServerSession session;
			Looper.prepare();
			fetchHandler = new FetchHandler();
			Message msg = handler.obtainMessage(7, fetchHandler);
			handler.sendMessage(msg);
			handler.sendEmptyMessage(1);
			session = new ServerSession();
			session.user = state.clientId;
			session.password = clientKey;			
			if(!session.login()) {
				msg = new Message();
				msg.what = 8;
				msg.obj = session.result.error.clone();
				handler.sendMessage(msg);
				return;
			}
			msg = new Message();
			msg.what = 2;
			msg.obj = session.result.clone();
			handler.sendMessage(msg);
			Looper.loop();
			saveSession(session);
			logger.logError("ip30-client", "Ip30Client.ClientThread.run(): Thread terminated.");
		}
	}
	
	public void setState(ClientInfo state) {
		this.state = state;
		sendState(10);
	}
	
	public boolean start() {
		logger.logInfo("ip30-client", "Start()");
		clientThread = new ClientThread();
		clientThread.handler = new IncomingHandler();
		loginManager.reset();
		new ServerSession.ServerInfo();
		clientThread.start();
		return true;
	}
	
	boolean startEventClient(ServerSession.ServerInfo serverInfo) {
		eventClient = new EventClient();
		eventClient.serverInfo = serverInfo;
		eventClient.addObserver(this);
		sendState(3);
		return eventClient.start();
	}
	
	public boolean stop() {
		logger.logInfo("ip30-client", "Stop()");
		if(eventClient != null && eventClient.isRunning()) {
			eventClient.deleteObserver(this);
			eventClient.stop();
			eventClient = null;
		}		
		if(clientThread != null && clientThread.isAlive()) {
			if(handler != null)
			{
				Message msg = handler.obtainMessage(5);
				handler.sendMessage(msg);
			}
			handler = null;
			clientThread = null;
		}
		return true;
	}
	
	public void reset() {
		
	}
	
	public void sendStateUpdate() {
		if(handler != null) {
			ClientInfo cl = (ClientInfo)state.clone();
			cl.status.statusCode = 4;
			Message msg = handler.obtainMessage(2, cl);
			handler.sendMessage(msg);
		}
	}
	
	public void sendRefresh() {
		if(handler != null) {
			handler.sendEmptyMessage(1);
		}
	}
	
	void handleEvent(EventClient.EventMessage event) {
		switch(event.what) {
		case 5: // logged in at the event server
			logger.logError("ip30-client", "received event logged in");
			sendState(4);
			sendRefresh();
			sendStateUpdate();
			break;
		case 6: // send position
			logger.logInfo("ip30-client", "received event send position");
			sendStateUpdate();
			break;
		case 4: // event connection closed
			logger.logError("ip30-client", "received event terminated");
			eventClient = null;
			if(event.stopped) {
				sendStatus(5, 1, 0);
			} else {
				stop();
				handler = null;
				sendStatus(5, 0, 0);
				sendState(9);
			}
			break;
		case 3: // test connection
			logger.logInfo("ip30-client", "received event test connection");
			sendStatus(11, 3, 0);
			break;
		case 2: // fetch messages
			logger.logInfo("ip30-client", "received event fetch message");
			sendFetchMessage();
			break;
		default:
			break;
		}
	}
	
	void updateEntries(TreeMap<String, ClientInfo.ClientStatus> new_entries) {
		if(new_entries == null) {
			Logger2.logInfo("Ip30", "dyn, new_entries == null");
		}
		TreeSet<String> keys = new TreeSet<String>(dynamicEntries.keySet());
		keys.removeAll(new_entries.keySet());
		for(String k : keys) {
			dynamicEntries.remove(k);
		}
		TreeMap<String, ClientInfo.ClientStatus> ce = 
			(TreeMap<String, ClientInfo.ClientStatus>)new_entries.clone();
	}
	
	void snapshotStrings(TreeMap<String, String> strings) {
		TreeMap<String, String> tmp = (TreeMap<String, String>)strings.clone();
	}
	
	void mergeStaticEntries(TreeMap<String, ClientInfo.ContactInfo> new_entries) {
		if(new_entries == null) {
			Logger2.logInfo("Ip30", "stat, new_entries == null");
		}
		dynamicEntries.putAll(new_entries);
	}

	@Override
	public void update(Observable observable, Object o) {
		if(observable == eventClient) {
			handleEvent((EventClient.EventMessage)o);
		}
	}
}
