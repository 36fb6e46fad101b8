/*
 * Static helpers that build printer byte sequences: a status request (ESC v), EOT (0x04) and text
 * encoding, along with the abstract parseFields and probe for subclasses.
 */
package com.obtafen.printing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class PrinterProtocol extends EscPosCommands {

	public abstract String[] parseFields(byte[] bytes);

	public static boolean sendPaperStatusRequest(OutputStream os) {
		byte[] status_request_str = {0x1B, 'v'};

		try {
			os.write(status_request_str);
			return true;
		} catch (IOException e) {			
			e.printStackTrace();
		}
		return false;		 
	}
	
	abstract boolean probe(OutputStream os);

	/**
	 * Maps the seven listed umlaut and sharp-s characters to the ASCII bytes that encodeText
	 * prints under character set 2; any other char is truncated to its low byte.
	 */
	public static byte toPrinterByte(char c) 
	{		
		switch(c)
		{
		case 'ä':
			return (byte)('{');
		case 'ö':
			return (byte)('|');
		case 'ü':
			return (byte)('}');
		case 'ß':
			return (byte)('~');
		case 'Ä':
			return (byte)('[');
		case 'Ö':
			return (byte)('\\');
		case 'Ü':
			return (byte)(']');
		default:
			return (byte)c;		
		}		
	}

	public static void printLine(OutputStream os, String line) throws IOException {
		String lines = line + "\n";		
		byte[] bytes = PrinterProtocol.encodeText(lines);
		writeBytes(os, bytes);
	}
	
	
	public static boolean sendEot(OutputStream os) {		
		byte[] eot = eotBytes();
		try {
			os.write(eot);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;		 
	}
	
	static byte[] eotBytes()
	{
		return new byte[]{0x04};
	}
	
	/**
	 * Any char whose byte differs from it is wrapped as ESC R 2, byte, ESC R 0. For example, 'ä'
	 * becomes 1B 52 02 7B 1B 52 00. Chars from 0x80 up also take this path, since their byte is
	 * negative.
	 */
	public static byte[] encodeText(String str) 
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();			
		
		for(char ch : str.toCharArray())		
		{
			byte b = toPrinterByte(ch);
			if(b != ch)
			{
				os.write(0x1B);
				os.write('R');
				
				os.write(1 + 1);					
				os.write(b);								
				
				os.write(0x1B);
				os.write('R');
				os.write(0);
			}else				
			{
				os.write(b);				
			}
		}			
		
		
		return os.toByteArray();
	}

	/**
	 * Accepts only digits and ';', '=' and '?'; an empty string returns true.
	 */
	public static boolean isDigitsOrSeparators(String str)
	{
		boolean digits = true;								
		
		for(char c : str.toCharArray()) 
		{
			if( !((c >= '0' && c <= '9') || c == ';' || c == '=' || c == '?')) 
			{
						digits = false;
			}
			if(!digits) break;
		}
		
		return digits;				
	}
}
