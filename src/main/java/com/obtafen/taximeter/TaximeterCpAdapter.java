/*
 * Maps taximeter records, raw history blobs and state snapshots to and from content provider rows
 * whose URIs come from TaximeterCp. Records are matched by their payload column, either as an SQL
 * blob literal or, where MatrixCursor lacks getBlob, as a case-insensitive hex string. BlobSupport
 * decides which form is used for both reads and queries. Lookups return a Record built by
 * readRecord, or null when no row matches, and close their cursor before returning.
 */
package com.obtafen.taximeter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obtafen.util.DataUtils;

import java.util.ArrayList;
import java.util.Locale;

public class TaximeterCpAdapter {
	Context context;
	
	public TaximeterCpAdapter(Context context){
		this.context = context;
	}
	
	static String toBlobLiteral(byte []blob){
		if(blob==null) return null;
		return "X'"+DataUtils.toHexString(blob)+"'";
	}
	
	/**
	 * Copies the cursor's current row into a Record, so the cursor must already sit on a row; the
	 * type column goes to length and synchronization_state goes to offset.
	 */
	public static Record readRecord(Cursor cursor) {
		Record r = new Record();
		cursor.getInt(cursor.getColumnIndex("_id"));
		r.timestamp = cursor.getLong(cursor.getColumnIndex("local_creation_time"));
		r.length = cursor.getInt(cursor.getColumnIndex("type"));
		int blobIndex = cursor.getColumnIndex("mtaxrecord");
		// Without getBlob support, the payload column is read as text and hex-decoded.
		if(BlobSupport.isBlobSupported()){
			r.payload = cursor.getBlob(blobIndex);
		}else{
			String hexstr = cursor.getString(blobIndex);
			r.payload = DataUtils.hexToBytes(hexstr);
		}
		r.offset = cursor.getInt(cursor.getColumnIndex("synchronization_state"));
		return r;
	}

	/**
	 * Returns true when the provider hands back a URI for the inserted row.
	 */
	public boolean insertRecord(long timestamp, byte []data){
		ContentValues values = new ContentValues();
		values.put("local_creation_time", timestamp);
		values.put("mtaxrecord", data);
		return context.getContentResolver().insert(TaximeterCp.recordsUri(), values)!=null;
	}
	
	/**
	 * Inserts a record stamped with the current time.
	 * @param blob record data
	 */
	boolean insertWithCurrentTime(byte []blob){
		return insertRecord(System.currentTimeMillis(), blob);
	}
	
	public Cursor queryAllCursor(){
		Cursor cur = context.getContentResolver().query(TaximeterCp.recordsUri(), null, null, null, null);
		return cur;
	}
	
	/**
	 * Returns the first row whose payload equals blob, or null when none matches.
	 */
	public Record findRecord(byte []blob) {
		String where = buildBlobWhere(blob);
		Cursor cur = context.getContentResolver().query(TaximeterCp.recordsUri(), null, where, null, null);
		Record r = null;
		if(cur.getCount()>0){
			cur.moveToFirst();
			r = readRecord(cur);
		}
		if (cur != null && !cur.isClosed()) {
			cur.close();
		}
		return r;
	}
	
	public Record findFirstRecord() {
		Cursor cur = context.getContentResolver().query(TaximeterCp.firstNotSentUri(), null, null, null, null);
		Record r = null;
		if(cur.getCount()>0){
			cur.moveToFirst();
			r = readRecord(cur);
		}
		if (cur != null && !cur.isClosed()) {
			cur.close();
		}
		return r;
	}
	
	/**
	 * Returns the history bytes only when the history query yields exactly one row; zero or
	 * several rows give null.
	 */
	public byte []readFirstBlob() {
		Cursor cur = context.getContentResolver().query(TaximeterCp.historyUri(), null, null, null, null);
		if(cur!=null){
			cur.moveToFirst();
			byte []data = null;
			if(cur.getCount()==1){
				data = TaximeterCp.cursorToHistory(cur);
			}
			cur.close();
			cur = null;
			return data;
		}else{
			return null;
		}
	}
	public Record findLastRecord() {
		Cursor cur = context.getContentResolver().query(TaximeterCp.lastNotSentUri(), null, null, null, null);
		Record r = null;
		if(cur.getCount()>0){
			cur.moveToFirst();
			r = readRecord(cur);
		}
		if (cur != null && !cur.isClosed()) {
			cur.close();
		}
		return r;
	}

	public byte []getLastBlob(){
		Record r = findLastRecord();
		if(r!=null){
			return r.payload;
		}else{
			return null;
		}
	}
	
	public Record findNewestRecord() {
		Cursor cur = context.getContentResolver().query(TaximeterCp.lastRecordUri(), null, null, null, null);
		Record r = null;
		if(cur.getCount()>0){
			cur.moveToFirst();
			r = readRecord(cur);
		}
		if (cur != null && !cur.isClosed()) {
			cur.close();
		}
		return r;
	}

	public byte []getNewestBlob(){
		Record r = findNewestRecord();
		if(r!=null){
			return r.payload;
		}else{
			return null;
		}
	}
	
	/**
	 * With blob support, the clause compares against an X'..' literal; otherwise both sides are
	 * upper-cased so the case of the hex digits doesn't matter.
	 */
	String buildBlobWhere(byte []blob) {
		if(BlobSupport.isBlobSupported()){
			String where = "mtaxrecord"+" = "+ toBlobLiteral(blob);
			return where;
		}else{
	        String where = String.format("UPPER(%s)=UPPER('%s')", "mtaxrecord", DataUtils.toHexString(blob));
			return where;
		}
	}
	
	public TaximeterState readState() {
		Cursor cur = context.getContentResolver().query(TaximeterCp.stateUri(), TaximeterCp.stateColumns, null, null, null);
		if(cur!=null){
			cur.moveToFirst();
			TaximeterState state = null;
			if(cur.getCount()==1){
				state = TaximeterCp.cursorToState(cur);
			}
			cur.close();
			cur = null;
			return state;
		}else{
		    return null;	
		}
	}
	
	/**
	 * Reads the list of the records and finds the older.
	 * @param r - the object to check
	 * @return the older record or null if not possible to compare.
	 */
	public Record findSimilarRecord(Record r) {
		// Candidates must start with header 04 0B followed by the previous version byte (version 0
		// wraps to 0xFF), share r's type value, and be created no later than 60 s after r.
		if(r==null) return null;
		
		TripRecord tr = new TripRecord(r.payload);
		
		int version = tr.getVersion();
        byte []header = new byte[3];
        header[0] = 4;
        header[1] = 11;
        header[2] = version > 0 ? (byte) (version - 1) : (byte) 0xFF;
        String whereStart;
		if(BlobSupport.isBlobSupported()){
			whereStart = String.format("SUBSTR(%s,1,3)=%s", "mtaxrecord", toBlobLiteral(header));
		}else{
	        whereStart = String.format("SUBSTR(UPPER(%s),1,2*3)=UPPER('%s')", "mtaxrecord", DataUtils.toHexString(header));
		}
        
		String where = whereStart;
		where += String.format(Locale.ROOT, " AND %s=%d", "type", r.length);
        where += String.format(Locale.ROOT, " AND %s<=%d", "local_creation_time", r.timestamp+60*1000L);
        
		Cursor cur = context.getContentResolver().query(TaximeterCp.recordsUri(), null, where, null, "_id"+" ASC");
		if(cur.getCount()==0){
			cur.close();
			return null;
		}else{
			cur.moveToFirst();
		}
		Record find = null;
		int lowestDelta = Integer.MIN_VALUE;
		while(!cur.isAfterLast()){
			Record rr = readRecord(cur);
			TripRecord ttr = new TripRecord(rr.payload);
			int currentSeq = ttr.getSequence();
			// Sequences above r's are treated as coming from before a wrap and are shifted down by
			// 1048575. With r at 10, candidates 5 and 1048570 become 5 and -5, so 5 wins; ties go
			// to the later _id because of >=.
			if(currentSeq>tr.getSequence()){
				//Foweard overflow
				currentSeq = currentSeq-1048575;
			}
			if(currentSeq>=lowestDelta){
				lowestDelta = currentSeq;
				find = rr;
			}
			cur.moveToNext();
		}
		cur.close();
		
		return find;
	}
	
	/**
	 * Przyjmuje jako parametr limit rekordów do zachowania
	 * @param limit - liczba rekordów do zachowania, nadmiarowe zostaną skasowane
	 * @return liczbę skasowanych rekordów
	 */
	public int deleteOld(int limit) {
		// Only synced rows count, and sorting by _id descending keeps the newest limit rows. With
		// 10 synced rows and limit 7, positions 7 to 9 are collected and those three rows are
		// deleted one by one; the summed delete counts are returned.
		String where = String.format(Locale.ROOT, "%s = %d", "synchronization_state", 1);
		String []columns = {"_id"};
		Context context = this.context;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor c = contentResolver.query(TaximeterCp.recordsUri(), columns, where, null, "_id"+" DESC");
		c.moveToFirst();
		int count = c.getCount();
		if(count<=limit){
			c.close();
			return 0;
		}
		c.moveToPosition(limit);
		ArrayList<Long> lowerLimit = new ArrayList<Long>(); 
		while(!c.isAfterLast()){
			lowerLimit.add(c.getLong(0));
			c.moveToNext();
		}
		c.close();
		int deleteCount = 0;
		for(long id : lowerLimit){
			String wherePK = String.format(Locale.ROOT, "%s=%d", "_id", id);
			deleteCount += contentResolver.delete(TaximeterCp.recordUri(), wherePK, null);
		}
		
		return deleteCount;
	}

	
	/**
	 * Sets synchronization_state to 1 on every row whose payload equals data, which makes it a
	 * candidate for deleteOld; returns the number of rows updated.
	 */
	public int markSynced(byte[] data) {
		String where = buildBlobWhere(data);
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("synchronization_state", 1);
		int result = contentResolver.update(TaximeterCp.recordsUri(), values, where, null);
		return result;
	}

	public Uri insertBlob(byte []data){
		ContentResolver cr = context.getContentResolver();
		
		ContentValues values = TaximeterCp.historyToValues(data);
		return cr.insert(TaximeterCp.historyUri(), values);
	}
	
	public Uri insertState(TaximeterState state){
		ContentResolver cr = context.getContentResolver();

		ContentValues values = TaximeterCp.stateToValues(state);
		return cr.insert(TaximeterCp.stateUri(), values);
	}
}
