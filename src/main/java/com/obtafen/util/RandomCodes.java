/*
 * Builds random codes of a given length from a 33-character alphabet of digits and the letters A
 * to W, using SecureRandom; a zero or negative length gives an empty string.
 */
package com.obtafen.util;

import java.security.SecureRandom;

public class RandomCodes {

	public static String generate(int length){
		String codeSoup = "0123456789ABCDEFGHIJKLMNOPQRSTUVW";
		String result = "";
		if(length <= 0)
			return result;
    SecureRandom rand= new SecureRandom();
    char[] data = new char[length];
      int p = codeSoup.length();
      for(int i = 0; i < length; i ++){
      	int w = Math.abs(rand.nextInt());
      		// floorMod keeps the index in 0..32 even when Math.abs returns a negative value for
      		// Integer.MIN_VALUE.
      		w = Math.floorMod(w, p);
      	data[i] = codeSoup.charAt(w);
      }
      result  = new String(data);
    return result.toString();
	}

}
