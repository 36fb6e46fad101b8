/*
 * Extracts three track strings from a framed card response, and provides a probe that succeeds
 * when the stream accepts a write.
 */
package com.obtafen.printing;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FieldParsingPrinter extends PrinterProtocol {

	/** A card frame: this tag, the three tracks each ended by 0x1C, the end tag. */
	static final byte[] BEGIN_TAG = {0x1B, 'T', 'R', 'A', 'C', 0x02};
	static final byte[] END_TAG = {0x03};

	@Override
	public String[] parseFields(byte[] data) 
	{
		String[] fields = {"", "", ""};
		byte[] begin_tag = BEGIN_TAG;
		byte[] end_tag = END_TAG;
		// Both tags are searched from the start of data, so only their first occurrences count.
		int begin_index = ByteArrayUtil.indexOf(data, begin_tag, 0);
		int end_index = ByteArrayUtil.indexOf(data, end_tag, 0);
		
		if(begin_index >= 0 && end_index >= 0)
		{
			end_index++;
		}else
		{
			return null;
		}
				
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		
		// Starts right after the 6-byte begin tag and runs up to and including the end tag. 0x00
		// bytes are dropped, 0x1C ends a field, and the end tag byte goes into an unfinished field
		// that is discarded. For example, tag, "A", 0x1C, "B", 0x1C, 0x1C, 0x03 gives "A", "B",
		// "".
		for(int i = begin_index + 6; i < end_index; i++) 
		{
			byte b = data[i];
						
			switch(b)
			{
				case 0x00:
					break;
				case 0x1C:					
					lines.add(line.toString());
					line = new StringBuilder();
					break;
				default:
					// Bytes are widened with sign, so values from 0x80 up become chars from 0xFF80
					// up.
					line.append((char)b);										
					break;
			}
		}
		// Exactly three separators are required; if the end tag comes before the begin tag, no
		// bytes are scanned and null is returned.
		if(lines.size() != 3)
			return null;
		
		fields[0] = lines.get(0);
		fields[1] = lines.get(1);
		fields[2] = lines.get(2);
		return fields;
	}

	@Override
	public boolean probe(OutputStream os) {
		try {
			os.write(new byte[] {});			
			return true;
		} catch (IOException e) {			
			e.printStackTrace();
		}
		return false;
	}

    
}
