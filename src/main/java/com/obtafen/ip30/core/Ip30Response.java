/*
 * Turns an IP30 XML reply into public fields and three maps: contact data per client ID, status
 * per client ID, and destination names per destination ID. parse resets everything, then runs a
 * SAX handler that tracks the element path and its text. Start tags read attributes (root time
 * stamp, client entries, destination IDs, error code), and end tags use the collected text (error
 * lines, destination names). Client reaction times are derived from the root TimeStamp, so the
 * root must be handled first, which document order ensures. isSuccess combines the root check with
 * the error code.
 */
package com.obtafen.ip30.core;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import com.obtafen.util.DataUtils;

public class Ip30Response
{
    public boolean valid;
    /**
     * -1 means no code was read or the code was not a number; hasError treats only positive values
     * as errors, so Code="0" counts as success.
     */
    public int errorCode;
    public String errorText;
    public long timeStamp;
    
    /**
     * TreeMaps keep their keys sorted; a repeated client or destination ID replaces the earlier
     * entry.
     */
    TreeMap<String, ClientInfo.ContactInfo> clientStatics;
    TreeMap<String, ClientInfo.ClientStatus> clientDynamics;
    TreeMap<String, String> destinations;    

    public Ip30Response()
    {
    	valid = false;
    	errorCode = -1;
    	errorText = "";
    	timeStamp = 0;
    	
    	clientStatics = new TreeMap<String, ClientInfo.ContactInfo>();     
    	clientDynamics = new TreeMap<String, ClientInfo.ClientStatus>();    

    	destinations = new TreeMap<String, String>();
    }
    
    /**
     * New maps are created rather than cleared, so references taken from an earlier parse keep
     * their contents.
     */
    public void reset()
    {
        valid = false;
    	errorCode = -1;
    	errorText = "";
    	timeStamp = 0;
    	clientStatics = new TreeMap<String, ClientInfo.ContactInfo>();
    	clientDynamics = new TreeMap<String, ClientInfo.ClientStatus>();
    	destinations = new TreeMap<String, String>();
    }
    
    public boolean hasError()
    {
        return errorCode > 0;
    }
    
    /**
     * Returns false on malformed XML or on a number format error thrown from the handler, for
     * example a non-numeric Latitude; whatever was filled in before that point stays in the
     * fields.
     */
    public boolean parse(String strXml)
    {	
    	reset();
    	
    	try
    	{
        	Ip30ResponseHandler handler = new Ip30ResponseHandler();
        	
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
    
    private class Ip30ResponseHandler extends DefaultHandler 
    {
        private ArrayList<String>path = new ArrayList<String>();
        private StringBuilder text = new StringBuilder();
        /**
         * ID of the Destination element currently open; it is set at the start tag and used at the
         * end tag.
         */
        private String destinationId = "";

        /**
         * SAX may split one text run over several calls, so chunks are appended until the next
         * start tag clears the buffer.
         */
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

        	// Each IP30/Error/Line element adds one line to errorText, joined by newlines; lines
        	// "A" and "B" give "A\nB".
        	if (path.size() == 3 
                	&& path.get(0).equals("IP30") && path.get(1).equals("Error")
                	&& path.get(2).equals("Line"))  
    		{
        		if (errorText.length() > 0)
        		{
        			errorText += "\n";
        		}
        		errorText += text;
    		}
            
			if (path.size() == 3 
				&& path.get(0).equals("IP30") && path.get(1).equals("DestinationList") 
				&& path.get(2).equals("Destination"))
			{
				// A destination is stored only when both its ID and its name text are non-empty;
				// the ID is cleared after use so it cannot pair with later text.
				if (destinationId.length() > 0 && text.length() > 0)
				{
					destinations.put(destinationId, text.toString());
					destinationId = "";
				}
			}
            
            // The checks above run before this pop because they test the path of the element being
            // closed.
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
            
            if (path.size() == 1 && path.get(0).equals("IP30"))
            {
                valid = true;
                
                // Read only on the root, so timeStamp is known before any client entries further
                // down.
                value = attributes.getValue("TimeStamp");
                if (value != null)
                {
                    timeStamp = DataUtils.parseTimeMillis(value, 0L);
                }
            }
            
        	// Client entries sit at depth three under ClientInfoList; a missing ClientID becomes
        	// empty, and the entry is then built but not stored.
        	if (path.size() == 3 
        			&& path.get(0).equals("IP30") && path.get(1).equals("ClientInfoList"))
        	{
        		String clientId = attributes.getValue("ClientID");
        		if (clientId == null)
        		{
        			clientId = "";
        		}

        		if (path.get(2).equals("ClientInfoStatic"))
        		{
        			ClientInfo.ContactInfo contact = new ClientInfo.ContactInfo();
        			
                	value = attributes.getValue("FirstName");
                	if (value != null)
                	{
                		contact.firstName = value;
                	}

                	value = attributes.getValue("LastName");
                	if (value != null)
                	{
                		contact.lastName = value;
                	}

                	value = attributes.getValue("Phone");
                	if (value != null)
                	{
                		contact.phone = value;
                	}
                	
                	if (clientId.length() > 0 )
                	{
                		clientStatics.put(clientId, contact);
                	}				                	
        		}
        		else if (path.get(2).equals("ClientInfoDynamic"))
        		{
        			ClientInfo.ClientStatus status = new ClientInfo.ClientStatus();
        			
                	// Empty attributes are skipped, but non-numeric values here and for
                	// ClientStatus and MovingDirection throw out of the handler and end the parse.
                	value = attributes.getValue("Latitude");
                	if (value != null && value.length() > 0)
                	{
                		status.location.lat = Double.parseDouble(value);
                	}

                	value = attributes.getValue("Longitude");
                	if (value != null && value.length() > 0)
                	{
                		status.location.lon = Double.parseDouble(value);
                	}

                	value = attributes.getValue("ClientStatus");
                	if (value != null && value.length() > 0)
                	{
                		status.statusCode = Integer.parseInt(value);
                	}

                	String timeSinceLastReaction = attributes.getValue("TimeSinceLastReaction");
        			// This is the outer instance's field, set from the root TimeStamp; when it is
        			// zero or the attribute is absent, lastReactionTime keeps its default.
        			// Example: a time stamp of 1000000 with TimeSinceLastReaction "30" gives
        			// 1000000 - 30000 = 970000.
        			long responseTimeStamp = Ip30Response.this.timeStamp;
        			if (responseTimeStamp > 0 && timeSinceLastReaction != null)
        			{
        				try 
        				{
        					// The seconds are turned into milliseconds with long arithmetic before
        					// the subtraction.
        					long time = Integer.parseInt(timeSinceLastReaction) * 1000L;
        					status.lastReactionTime = responseTimeStamp - time;
        				}
        				catch (NumberFormatException ex)
        				{
        					Logger2.logError("ip30service", "XmlIp30ClientInfo Number convertion exception");                       
        				}
        			}
                	
                	value = attributes.getValue("MovingDirection");
                	if (value != null && value.length() > 0)
                	{
                		// MovingDirection may be fractional and is rounded to the nearest whole
                		// number, so "12.6" becomes 13.
                		float speed = Float.parseFloat(value);
                		
                		status.location.course = Math.round(speed);
                	} 
                	
                	value = attributes.getValue("DestinationID");
                	if (value != null && value.length() > 0)
                	{
                		status.destinationId = value;
                	}
                	
                	if (clientId.length() > 0 )
                	{
                		clientDynamics.put(clientId, status);
                	}				                	
        		}
        	}
        	
        	if (path.size() == 3 
        			&& path.get(0).equals("IP30") && path.get(1).equals("DestinationList") 
        			&& path.get(2).equals("Destination"))
        	{
        		// Cleared first so a Destination without an ID does not reuse the previous one.
        		destinationId = ""; 
        		
            	value = attributes.getValue("ID");
            	if (value != null)
            	{
					destinationId = value;
            	}
        	}
        	
        	// A Code that is not a number leaves errorCode at -1, which hasError reads as no
        	// error.
        	if (path.size() == 2 && path.get(0).equals("IP30") && path.get(1).equals("Error")) 
        	{
        		value = attributes.getValue("Code");
        		if (value != null && value.length() > 0)
        		{
        			try
        			{
        				errorCode = Integer.parseInt(value);
        			}
        			catch (NumberFormatException ex)
        			{
        				errorCode = -1;
        			}
        		}
        	}
        }
    }
    
    /**
     * True only when the root was IP30 and no positive error code was read.
     */
    public boolean isSuccess()
    {
    	return valid && !hasError();
    }
}
