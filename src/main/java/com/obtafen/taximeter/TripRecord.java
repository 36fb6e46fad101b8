package com.obtafen.taximeter;

/**
 * Klasa do obsługi wiadomości kursu taksówki.
 */
public final class TripRecord extends ByteBlock {
	/**
	 * Stworzenie record.
	 * 
	 * @param aData - payload
	 */
	public TripRecord(byte[] aData) {
		super(aData);
	}
	
	public TripRecord(byte []src, int offset, int length) {
		super(src, offset, length);
	}

	public static boolean startsWithHeader(byte []data) {
		return matchesHeaderAt(data, 0);
	}

    /**
     * Liczenie sumy
     * 
     * @param aData - dane
     * @param aOff - indeks startowy offset
     * @param aLen - długość
     * 
     * @return wartość sumy
     */
    public static byte xorChecksum(byte[] aData, int aOff, int aLen) {
        byte a = aData[aOff];
        for (int i = aOff + 1; i < aOff + aLen; i++) {
            a ^= aData[i];
        }

        return a;
    }

	/**
	 * Szuka w tablicy pierwszego rekordu z poprawnym nagłówkiem i sumą kontrolną.
	 * 
	 * @param data - dane
	 * @param offset - indeks startowy
	 * @return indeks rekordu lub -1
	 */
	public static int indexOfRecord(byte []data, int offset) {
		// Tries every start that leaves room for 22 bytes, so arrays shorter than 22 return -1.
		for (; offset <= data.length - 22; offset++) {
			if (matchesHeaderAt(data, offset) && xorChecksum(data, offset, 21) == data[offset + 21]) {
				return offset;
			}
		}
		return -1;
	}
	
    /**
     * Obiekt klonowany.
     * 
     * @return obiekt record
     */
    @Override
	public TripRecord clone() {
        TripRecord cloned = new TripRecord(data);
        return cloned;
    }
	
	/**
	 * Sprawdza czy tablica ma poprawne rozmiary, prawidlowy naglówek i zgodną sumę kontrolną.
	 * 
	 * @return true jezeli struktura jest prawidłowa.
	 */
	public boolean isValid() {
		return data!=null && data.length == 22 && hasHeader() && isChecksumValid();
	}

	/**
	 * Sprawdza czy dane maja same zero.
	 * 
	 * @return prawda jeżeli w payload nie ma nie równych 0 momentów.
	 */
	boolean isAllZero() {
		// An empty array counts as all zero.
		for(int i=0;i<data.length;i++){
			if(data[i]!=0){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sprawdza czy tablica wejściowa ma potencjalnie poprawne wartości w nagłówku.
	 * 
	 * @return true jeżeli nagłówek jest poprawny.
	 */
	public boolean hasHeader() {
		return matchesHeaderAt(data, 0);
	}
	
	public static boolean matchesHeaderAt(byte []data, int offset) {
		// The length check keeps offset + 1 in range.
		return ((data.length > offset + 1) && (data[offset] == 0x04) && (data[offset + 1] == 0x0B));
	}
	
	/**
	 * Pobiera kolejny numer seqyncyjny kursu.
	 * 
	 * @return
	 */
	public int getSequence() {
		return readUnsigned(13, 3);
	}
	
	/**
	 * Pobiera dystans przejechany kursem.
	 * 
	 * @return wartość
	 */
	public int getDistanceUnits() {
		return readUnsigned(5, 3);
	}
	/**
	 * Pobiera dystans przejechany kursem w metrach.
	 * 
	 * @return wartość
	 */
	public int getDistanceMeters() {
		// Units of 100 m, so 25 units give 2500.
		return (getDistanceUnits() * 100); 
	}
	
	/**
	 * Pobiera czas przejazdu ogółem.
	 * 
	 * @return wartość czasu
	 */
	public int getTimeUnits() {
		return readUnsigned(10, 3);
	}

	/**
	 * Pobiera czas przejadu ogülem w milisekundach.
	 * 
	 * @return wartość czasu
	 */
	public int getTimeMillis() {
		// Units of 100 ms, so 25 units give 2500.
		return getTimeUnits() * 100; 
	}	
	
	/**
	 * Pobiera stan taryfy.
	 * 
	 * @return wartość
	 */
	public int getStatus() {
		return readUnsigned(8, 1);
	}

	public int getFareLow() {
		return readUnsigned(16, 2);
	}

	public boolean isChecksumValid() {
		// The header check comes first, so null data returns false instead of throwing.
		return isHeaderPresent() && (xorChecksum(data, 0, 21) == data[21]);
	}

	public int getFareHigh() {
		return readUnsigned(18, 2);
	}

	public boolean isHeaderPresent() {
		return data!=null ? matchesHeaderAt(data, 0) : false;
	}

	public int getFareTotal() {
		return getFareHigh() + getFareLow();
	}
	
	/**
	 * Pobiera bajt flag.
     * 
	 * @return wartość
	 */
	public int getFlag() {
		return readUnsigned(9, 1);
	}

	/**
	 * Zwraca rodzaj wersji.
	 * 
	 */
	public int getVersion() {
		return readUnsigned(2, 1);
	}

	@Override
	public int expectedLength() {
		return 22;
	}
}
