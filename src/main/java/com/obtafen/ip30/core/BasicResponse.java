/*
 * Checks that an XML string is well formed and that its root element is IP30, recording the second
 * fact in valid. parse clears valid, then streams the text through a SAX reader with an inner
 * handler that keeps a stack of open element names. The handler sets the outer valid when the
 * first-level element is IP30. parse returns true whenever the reader finishes without an
 * exception, so a caller must check both the return value and valid.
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

public class BasicResponse
{
    public boolean valid;
    
    public BasicResponse()
    {
        valid = false;
    }
    
    public void reset()
    {
        valid = false;
    }
    
    /**
     * Returns false for malformed XML or any exception from the reader; valid may already be true
     * by then if the root tag was read before the failure.
     */
    boolean parse(String strXml)
    {
        reset();
        
        try
        {
            BasicResponseHandler handler = new BasicResponseHandler();
            StringReader reader = new StringReader(strXml);
            XMLReader xmlParser = XMLReaderFactory.createXMLReader();
            xmlParser.setContentHandler(handler);
            xmlParser.parse(new InputSource(reader));
            
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    private class BasicResponseHandler extends DefaultHandler 
    {
        /**
         * Stack of qualified names from the root down to the element being read; its size is the
         * current depth.
         */
        private ArrayList<String>path = new ArrayList<String>();
        private StringBuilder text = new StringBuilder();
        
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            super.characters(ch, start, length);
            
            String chars = new String(ch, start, length); 
            text.append(chars);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);

            if (path.size() > 0)
            {
                path.remove(path.size() - 1);                    
            }
        }
        
        @Override
        public void startDocument() throws SAXException
        {
            super.startDocument();

            path = new ArrayList<String>();
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
        {
            super.startElement(uri, localName, qName, attributes);
            
            text.setLength(0); // clear text state

            path.add(new String(qName));
            
            // Only a depth-one element counts, so an IP30 element nested deeper never sets valid.
            if (path.size() == 1 && path.get(0).equals("IP30"))
            {
                valid = true;                
            }        
        }
    }

}
