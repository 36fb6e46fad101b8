package com.obtafen.taximeter;

import com.obtafen.util.DataUtils;

/**
 * Klasa do klasyfikowania wiadomości z taksometru.
 * 
 */
public class MessageClassifier {
	
	/**
	 * Wersja dla znaczków szesnastkowych.
	 * 
	 * @param data heksadecymalne znaczki
	 * @return kod wiadomości
	 */
	public static int classifyHex(String data){
		return classify(DataUtils.hexToBytes(data)); 
	}

	/**
	 * Określa rodzaj wiadomości z taksometru.
	 * 
	 * @param data wiadomość
	 * @return kod wiadomości: 0 - nieznana, 1 - rekord kursu, 2 - synchronizacja
	 */
	public static int classify(byte[] data) {
		switch (data.length) {
			case 14:
				if (SyncRecord.hasSyncPrefix(data)) {
					return 2;
				}
				break;
			case 22:
				if (TripRecord.startsWithHeader(data)) {
					return 1;
				}
				break;
		}
		return 0;
	}

}
