package com.obtafen.ip30.core;

public class MessageHeader {
	static final byte[] MAGIC = {105, 80, 51, 48, 1};
	int type;
	int size;

	
	int readInt(byte[] packet, int offset) {
		int result = (0xff & (int)packet[offset + 3]);
		result <<= 8;
		result += (0xff & (int)packet[offset + 2]);
		result <<= 8;
		result += (0xff & (int)packet[offset + 1]);
		result <<= 8;
		result += (0xff & (int)packet[offset + 0]);
		return result;
	}

	void writeInt(byte[] packet, int offset, int value) {
		int val = value;
		packet[offset + 0] = (byte)(val & 0xff);
		val >>= 8; 
		packet[offset + 1] = (byte)(val & 0xff);
		val >>= 8; 
		packet[offset + 2] = (byte)(val & 0xff);
		val >>= 8; 
		packet[offset + 3] = (byte)(val & 0xff);		
	}
	
	// 1 test connection, 2 send position, 3 fetch messages, 4 acknowledge
	boolean isValidType(int type) {
		return type == 1 ||
			   type == 2 ||
			   type == 3 ||
			   type == 4;  
	}
	
	byte[] toBytes() {
		byte[] result = new byte[MAGIC.length + 5];

		if(!isComplete()) {
			return null;
		}
		for(int i = 0; i < MAGIC.length; i++) {
			result[i] = MAGIC[i];
		}
		result[MAGIC.length] = (byte)type;
		writeInt(result, MAGIC.length + 1, size);
		return result;
	}
	
	boolean isComplete() {
		return isValidType(type) && size > 0;
	}

	boolean isReady() {
		return isValidType(type) && size > 0;
	}
			
	public boolean isValidPacket(byte[] packet) {
		if(packet == null)
			return false;		
		if(packet.length != (MAGIC.length + 5))
		    return false;
		for(int i = 0; i < MAGIC.length; i++) {
			if(MAGIC[i] != packet[i])
				return false;
		}
		if(!isValidType(packet[MAGIC.length]))
			return false;  
		if(readInt(packet, MAGIC.length + 1) <= 0)
			return false;
		return true;
	}
	
	public boolean parse(byte[] packet) {
		if(isValidPacket(packet)) {
			type = packet[MAGIC.length];
			size = readInt(packet, MAGIC.length + 1);
		} else {
			reset();
			return false;
		}
		return true;
	}
	
	void reset() {
		type = 0;
		size = -1;
	}
}
