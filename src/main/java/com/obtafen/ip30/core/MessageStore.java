/*
 * Keeps a list of message texts in an app-private file. save() writes raw XML text to it, and
 * load() reads the file back whole and hands it to MessageTextParser, taking the parsed texts and
 * tower id on success.
 */
package com.obtafen.ip30.core;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MessageStore {
	public ArrayList<String> messages = new ArrayList<String>();
	public String errorText = null;
	public String   status = "";

	Context 		context = null;
	public MessageStore(Context context){
		this.context = context;
	}
	
	public void load() {
		messages = new ArrayList<String>();
		errorText = null;
		// This status stays if there is no context or the file does not exist; otherwise it is
		// replaced by the parser's errorText whether or not parsing succeeded.
		status = "Failed to load data.";
		if (context == null) return;
			
		FileInputStream fis;
		char [] inputBuffer = new char[1000];
		try {
			fis = context.openFileInput("message_text_list.xml");
			StringBuilder total = new StringBuilder();
			try{
				InputStreamReader isr = new InputStreamReader(fis);
				int readSize = 0;
				// read() returns -1 at end of file, which ends the loop.
				while ((readSize = isr.read(inputBuffer)) >= 0){
					total.append(String.valueOf(inputBuffer, 0, readSize));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			MessageTextParser parser = new MessageTextParser();
			if (parser.parse(total.toString())) {
				messages = parser.texts;
				errorText = parser.towerId;
			}
			status = parser.errorText;
			return;
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}

	public void save(String text) {
		String fileName = "message_text_list.xml";
		if (text==null) return;
		if (context == null) return;
		String summary = text;

		try {
			// MODE_PRIVATE replaces any earlier contents rather than appending to them.
			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(summary.getBytes());
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
