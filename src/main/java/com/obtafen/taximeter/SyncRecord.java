package com.obtafen.taximeter;

/**
 * Wiadomość synchronizacyjna do taksometru.
 * 
 */
public class SyncRecord extends ByteBlock {

	/**
	 * Tworzy nowy obiekt na bazie wiadomości danych
	 * 
	 * @param data - dane wiadomości z taksometru
	 */
	public SyncRecord(byte[] data) {
		super(data);
	}
	
	/**
	 * Sprawdza czy tablica ma poprawne rozmiary i ma prawidlowy naglówek.
	 * 
	 * @return true jezeli struktura jest prawidłowa.
	 */
	public boolean isValid() {
		// 14-byte layout: bytes 0–1 hold 03 00, bytes 2–9 the timestamp and bytes 10–13 the
		// counter.
		return data!=null && data.length == 14 && hasValidPrefix();
	}
	
	/**
	 * Sprawdza czy tablica wejściowa ma potencjalnie poprawne wartości w nagłówku.
	 * 
	 * @return true jeżeli nagłówek jest poprawny.
	 */
	public boolean hasValidPrefix() {
		return hasSyncPrefix(data);
	}

	/**
	 * There is no length check, so data must hold at least 2 bytes.
	 */
	public static boolean hasSyncPrefix(byte []data){
		return ((data[0] == 3) && (data[1] == 0));
	}
	
	/**
	 * Pobiera z danych wiadomości licznik sekwencji.
	 * 
	 * @return wartość licznika.
	 */
	public int getCounter() {
		return readInt(10);
	}

	public long getTimestamp() {
		return readLong(2);
	}

	@Override
	public int expectedLength() {
		return 14;
	}
}
