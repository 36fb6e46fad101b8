/*
 * Plain holder of an offset, length, timestamp and payload bytes, with no behaviour.
 */
package com.obtafen.taximeter;

public class Record {
    public int offset;
    public int length;
    public long timestamp;
    public byte[] payload;
}
