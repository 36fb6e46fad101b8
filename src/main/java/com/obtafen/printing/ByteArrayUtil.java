package com.obtafen.printing;

public class ByteArrayUtil{
	// returns null if the range lies outside the data
	public static byte[] copyRange(byte[] data, int offset, int length){
		byte[] result = new byte[length];
		try{
			System.arraycopy(data, offset, result, 0, length);
		}
		catch (Exception objException){
			result = null;	
		}		
		return result;
	}
	
	// поиск в массиве другого массива (где искать, что искать, с какой позиции искать)
	/**
	 * Метод поиска последовательности байт в более длинном массиве.
	 * @param data byte[]
	 * @param pattern byte[]
	 * @param offset int
	 * @return int
	 */	
    public static int indexOf(byte[] data, byte[] pattern, int offset) {
        if (data == null || pattern == null) {
            return -1;
        }
        int dataLength = data.length;
        int patternLength = pattern.length;
        for (int i = offset; i <= dataLength - patternLength; i++) {
            boolean match = true;
            for (int j = 0; j < patternLength; j++) {
                if (data[i + j] != (byte) pattern[j]) {
                	match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }	
		
}
