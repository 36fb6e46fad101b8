/*
 * Static helpers that turn bytes, money, colors, XML text and compact timestamps into strings and
 * back. Timestamps use a fourteen-digit yyyyMMddHHmmss form: parseUtcMillis and formatTimestamp
 * convert it in UTC, and parseTimeMillis in the device time zone. The timestamp parsers report bad
 * input by returning a default or -1 instead of throwing, while hexToBytes and parseColorOr need
 * well-formed or non-null input.
 */
package com.obtafen.util;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DataUtils {
  /**
   * Prints each byte as unsigned, so {-1, 2} gives "[255, 2]"; a null array gives the text "null".
   */
  public static String toArrayString(byte[] data){
    if(data == null){
      return "null";
    }
    StringBuilder s = new StringBuilder();
    boolean first = true;
    s.append("[");
    for(byte b : data){
      if(!first){
        s.append(", ");
      }else{
        first = false;
      }
      s.append(b & 0xff);
    }
    s.append("]");
    return s.toString();
  }

  public static String abbreviateDefault(String s){
    final int defaultMaxWidth = 6;
    return abbreviate(s, defaultMaxWidth);
  }

  /**
   * Keeps the last maxWidth characters behind "...", e.g. "ABCDEFGH" with 6 gives "...CDEFGH";
   * shorter strings and null come back unchanged.
   */
  public static String abbreviate(String s, int maxWidth){
    String result = s;
    if(result == null) return null;
    if(result.length() > maxWidth){
      int start = result.length() - maxWidth;
      result = "...".concat(result.substring(start, result.length()));
    }
    return result;
  }

  /**
   * The one-argument encode uses the platform default charset.
   */
  public static String urlEncode(String s){
    return URLEncoder.encode(s);
  }
  
  /**
   * Expects an even number of hex digits: "0aFF" gives {10, -1}. With an odd length, the last
   * substring runs past the end and throws.
   */
  public static byte[] hexToBytes(String s){
    if(s == null) return null;

    byte[] result = new byte[s.length() / 2];

    for (int i = 0; i < s.length(); i += 2){
      int val = Integer.parseInt(s.substring(i, i + 2), 16);
      result[i/2] = (byte)val;
    }
    return result;
  }

  /**
   * The negative branch works on the magnitude so the remainder stays positive: -1234 gives
   * "-12.34" and 5 gives "0.05".
   */
  public static String formatCents(int cents){
    return (cents >= 0) ? String.format(Locale.US, "%d.%02d",  cents/100, cents%100) :
        String.format(Locale.US, "-%d.%02d",  -cents/100, -cents%100);
  }

  /**
   * Reads the first fourteen characters as yyyyMMddHHmmss in the device's time zone; null, short
   * input or a non-numeric field yields defaultValue.
   */
  public static long parseTimeMillis(String data, long defaultValue){
    long result = defaultValue;    
    if((data == null) || (data.length() < 14)){
      return defaultValue;
    }
    try{
      GregorianCalendar gc = new GregorianCalendar();
      // set leaves the millisecond field at its value from the current time, so it is cleared.
      gc.set(Integer.parseInt(data.substring(0, 4)), Integer.parseInt(data.substring(4, 6)) - 1,
          Integer.parseInt(data.substring(6, 8)), Integer.parseInt(data.substring(8, 10)),
          Integer.parseInt(data.substring(10, 12)), Integer.parseInt(data.substring(12, 14)));
      gc.set(Calendar.MILLISECOND, 0);
      result = gc.getTimeInMillis();
    } catch(Exception e){
      result =  defaultValue;
    }
    return result;
  }

  /**
   * Zero is treated as no time and gives an empty string. Any other value gives the yyyyMMddHHmmss
   * form in UTC that parseUtcMillis reads back.
   */
  public static String formatTimestamp(long timeMillis){
    if(timeMillis == 0){
      return "";
    }
    try{
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTimeZone(TimeZone.getTimeZone("UTC"));
      cal.setTimeInMillis(timeMillis);
      String result = String.format(Locale.ROOT, "%04d%02d%02d%02d%02d%02d",
          cal.get(Calendar.YEAR),
          cal.get(Calendar.MONTH) + 1,
          cal.get(Calendar.DAY_OF_MONTH),
          cal.get(Calendar.HOUR_OF_DAY),
          cal.get(Calendar.MINUTE),
          cal.get(Calendar.SECOND));
      return result;
    }catch(Exception e){};
    return "";
  }

  /**
   * Tab, newline and carriage return pass through. Other control characters and everything from
   * '~' up become numeric references, e.g. 'é' gives "&#x00e9;".
   */
  public static String escapeXml(String xml){
    StringBuilder result = new StringBuilder();
    for(char c : xml.toCharArray()){
    	if((c == '\t')||(c == '\n')||(c == '\r')){
        result.append(c);
      }else if((c < ' ')||(c >= '~')){
        result.append(String.format("&#x%04x;", (int)c));
      }else{
      // Only the five XML special characters become entities; other printable ASCII is copied as
      // is.
      switch (c) {
      case '"':{
        result.append("&quot;");
      }
      break;
      case '<':{
        result.append("&lt;");
      }
      break;
      case '>':{
        result.append("&gt;");
      }
      break;
      case '&':{
        result.append("&amp;");
      }
      break;
      case '\'':{
        result.append("&apos;");
      }
      break;
      default:{
        result.append(c);
      }
      }
    }
    }
    return result.toString();
  }
  /**
   * Accepts only "#RRGGBB". Subtracting 0x1000000 from the 24-bit sum sets the top byte to 0xFF,
   * so "#FF0000" becomes 0xFFFF0000 as a signed int. s must not be null.
   */
  public static int parseColorOr(String s, int defaultColor){
    int result = 0;
    if((s.length() == 7) && (s.charAt(0) == '#')){
      try{
        result += (Integer.valueOf(Integer.parseInt(s.substring(1, 3), 16)) << 16);
        result += (Integer.valueOf(Integer.parseInt(s.substring(3, 5), 16)) << 8);
        result += Integer.parseInt(s.substring(5, 7), 16);
        result -= 0x1000000;
      }catch(Exception e){
        result = defaultColor;
      }
    }else{
      result = defaultColor;
    }
    return result;
  }
  /**
   * buf must be non-null, since its length is read before the null check in toHexRange.
   */
  public static String toHexString(byte[] buf){
    return toHexRange(buf, 0, buf.length);
  }
  /**
   * Emits two upper-case hex digits per byte from beginIndex up to but not including endIndex,
   * e.g. {0x0a, -1} gives "0AFF".
   */
  public static String toHexRange(byte[] buf, int beginIndex, int endIndex){
    if(buf == null){
      return null;
    }
    StringBuilder  stringBuf = new StringBuilder();
    for(int i = beginIndex; i < endIndex; i ++){
      stringBuf.append(String.format("%02X", buf[i] & 0xff));
    }
    return  stringBuf.toString();
  }
  /**
   * Same layout as parseTimeMillis but read in UTC; it returns -1 for null, short or unparsable
   * input.
   */
  public static long parseUtcMillis(String data){
    long result = -1;
    if((data == null) || (data.length() < 14)){
      return result;
    }
    try{
      GregorianCalendar gc = new GregorianCalendar();
      gc.setTimeZone(TimeZone.getTimeZone("UTC"));
      gc.set(Integer.parseInt(data.substring(0, 4)), Integer.parseInt(data.substring(4, 6)) - 1,
          Integer.parseInt(data.substring(6, 8)), Integer.parseInt(data.substring(8, 10)),
          Integer.parseInt(data.substring(10, 12)), Integer.parseInt(data.substring(12, 14)));
      gc.set(Calendar.MILLISECOND, 0);
      result = gc.getTimeInMillis();
    } catch(Exception e){
    }
    return result;
  }
}
