/*
 * Assembles a 14-byte sync message: header bytes 3 and 0, the timestamp as a big-endian long in
 * bytes 2 to 9, and the counter as a big-endian int in bytes 10 to 13, the offsets SyncRecord
 * reads from.
 */
package com.obtafen.taximeter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SyncRecordBuilder{
	public long timestamp;
	public int counter;

	private void writeIntBigEndian(int value, byte []target, int offset){
	    ByteBuffer.wrap(target, offset, 4).order(ByteOrder.BIG_ENDIAN).putInt(value);
	}
	
	private void writeLongBigEndian(long value, byte []target, int offset){
	    ByteBuffer.wrap(target, offset, 8).order(ByteOrder.BIG_ENDIAN).putLong(value);
	}
	
	/*
	 * Writes record to data.
	 * 
	 * @return SyncRecord containing new record.
	 */
	public SyncRecord build(){
		byte []data = new byte[14];
		data[0] = 3; //Header 0x03
		data[1] = 0; //Header 0x00
		writeIntBigEndian(counter, data, 10);
		writeLongBigEndian(timestamp, data, 2);
        SyncRecord sr = new SyncRecord(data);
		return sr;
	}
}
