/*
 * Reads a login reply in XML into valid and into the connection details held in loginInfo. parse
 * streams the text through a SAX handler that tracks the element path. The root IP30 sets valid,
 * and the attributes of IP30/LogIn are copied into loginInfo. loginInfo starts as null, so it must
 * be given a ServerInfo before parse reaches a LogIn element; otherwise the field access throws
 * and parse returns false.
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

public class LoginResponse 
{
		public boolean valid;
		
		ServerSession.ServerInfo loginInfo = null;
		
		public LoginResponse()
		{
			valid = false;
			loginInfo = null;
		}
		
		/**
		 * Clears nothing, so valid and loginInfo carry over from any earlier parse.
		 */
		public void reset()
		{
		}
		
		/**
		 * Returns true whenever the reader finishes without an exception, even if no IP30 root or
		 * LogIn element was found.
		 */
		boolean parse(String strXml)
		{
			reset();
			
			try
			{
				LoginResponseHandler handler = new LoginResponseHandler();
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
		
		private class LoginResponseHandler extends DefaultHandler 
		{
		    private ArrayList<String>path = new ArrayList<String>();
		    private StringBuilder text = new StringBuilder();
		    
		    /**
		     * Returns def for null, empty or non-numeric input; "8080" gives 8080, while "" and
		     * "80a" give def.
		     */
		    int parseIntOrDefault(String value, int def)
		    {
		    	int result = def;
		    	
		    	if (value != null && value.length() > 0)
		    	{
		    		try
		    		{
		    			result = Integer.parseInt(value);
		    		}
		    		catch (NumberFormatException ex)
		    		{
		    			result = def;
		    		}
		    	}
		    	
		    	return result;
		    }
		    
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
		    	
		    	String value;
		    	
                text.setLength(0); // clear text state

		    	path.add(new String(qName));
		    	
    			// Only a depth-one IP30 element counts.
    			if (path.size() == 1 && path.get(0).equals("IP30"))
    			{
    				valid = true;    				
    			}
		    	
		    	// Attribute to field mapping: IP to host, LogInAck to secret, LogInReq to
		    	// username, Port to port and GoogleMapLicense to retryCount. Missing text
		    	// attributes leave their fields as they were.
		    	if (path.size() == 2 && path.get(0).equals("IP30") && path.get(1).equals("LogIn")) 
		        {
                    value = attributes.getValue("IP");
                    if (value != null)
                    {
                    	loginInfo.host = value;
                    }
                                                        
                	value = attributes.getValue("LogInAck");
                	if (value != null)
                	{
                		loginInfo.secret = value;
                	}
                	                    
                	value = attributes.getValue("LogInReq");
                	if (value != null)
                	{
                		loginInfo.username = value;
                	}
                	                    
                	value = attributes.getValue("Port");
                	// Port and retryCount are overwritten on every LogIn element: a missing or bad
                	// Port becomes -1, and a missing or bad GoogleMapLicense becomes 0.
                	loginInfo.port = parseIntOrDefault(value, -1);
                
                	value = attributes.getValue("GoogleMapLicense"); // for licence
                	loginInfo.retryCount = parseIntOrDefault(value, 0);
		        }
		    }
		}
}
