/*
 * Pulls an error report out of an XML string with a SAX parser. parse() clears the previous
 * outcome, then the inner handler tracks the stack of open element names. An Error element
 * directly under the element named by rootTag sets hasError and copies its Caption and Code
 * attributes into result, and each Line inside it adds a line to result.message. Set rootTag
 * before calling parse().
 */
package com.obtafen.ip30.core;

import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class ErrorXmlParser {
	public String rootTag = "";
	public boolean hasError = false;
	public LoginManager result = new LoginManager();

	private void reset(){
		hasError = false;
		result.clear();
	}
	/**
	 * Returns true whenever the whole string parsed without an exception, even if no Error element
	 * appeared; hasError tells whether one did. Any parser or I/O failure yields false.
	 */
	boolean parse(String xmlString) {
		reset();

		try {
			ErrorHandler handler = new ErrorHandler();
			// create a new InputSource with a StringReader
			InputSource inSource = new InputSource(new StringReader(xmlString));
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// Turning off external entities keeps the parser from loading outside content; a
			// parser that rejects these features still goes on to parse.
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not know these features
			}
			reader.setContentHandler(handler);
			reader.parse(inSource);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	private class ErrorHandler extends DefaultHandler {
		private ArrayList<String> path = new ArrayList<String>();
		private StringBuilder text = new StringBuilder();
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			String tmpstr = new String(ch, start, length);
			text.append(tmpstr);
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			super.endElement(namespaceURI, localName, qName);
			
			if ((path.size() == 3)
					&&(path.get(0).equals(rootTag))
					&&(path.get(1).equals("Error"))
					&&(path.get(2).equals("Line")))
			{
				if (result.message.length() > 0) {
					result.message += "\n";
				}
				// Lines are joined with newlines, so Line texts "a" and "b" give "a\nb"; text
				// holds only the characters received since the Line element opened.
				result.message += text;
			}
			
			if (path.size() > 0){
				path.remove(path.size()-1);
			}
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			path = new ArrayList<String>();
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			super.startElement(namespaceURI, localName, qName, atts);
			text.setLength(0);
			
			path.add(new String(qName));
			if ((path.size() == 2)
				&&(path.get(0).equals(rootTag))
				&&(path.get(1).equals("Error")))
			{
				hasError = true;
				// Clearing here means that if several Error elements appear, only the last one's
				// caption, code and lines remain.
				result.clear();
				String attr = atts.getValue("Caption"); // read attribute by name
				if (attr != null) result.details = attr;
				attr = atts.getValue("Code");
				if (attr != null) result.statusCode = attr;
			}
			
			text = new StringBuilder("");
		}
	}
}
