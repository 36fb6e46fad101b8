/*
 * Extracts the text of an Identity/Photo element, two levels below the root, from an XML string
 * with a SAX parser. parsePhoto clears the public photo field, creates a new PhotoHandler for each
 * call, parses synchronously and then copies the handler's photo out. The handler tracks the
 * open-element path as a list and collects character text since the latest start tag. Any
 * exception ends with false and photo left null.
 */
package com.obtafen.epda2;

import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses the photo from the response.
 */
public class PhotoParser {
    /**
     * Last extracted photo text, or null after a failed parse or when no matching element
     * appeared.
     */
    public String photo;

    private class PhotoHandler extends DefaultHandler
    {
        /**
         * Names of the currently open elements, root first; its size is the current depth.
         */
        private ArrayList<String> elementPath = new ArrayList<String>();
        /**
         * SAX may deliver one text node through several characters calls, so pieces are appended
         * here until the next start tag clears it.
         */
        private StringBuilder text = new StringBuilder();
        public String photo;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            String etext = new String(ch, start, length);
            text.append(etext);
        }

        @Override
        public void endElement(String uri, String localName,
                               String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            // The root name is not checked here, so <x><Identity><Photo>abc</Photo></Identity></x>
            // also yields "abc"; the path is popped only after this test, so the closing element
            // is still on it.
            if ( elementPath.size() == 3 ) {
                if ( elementPath.get(1).equals("Identity") && elementPath.get(2).equals("Photo") ) {
                    photo = text.toString();
                    text.setLength(0);
                }
            }

            // The size guard keeps an end event on an empty path from throwing.
            if ( elementPath.size() > 0 ) {
                elementPath.remove(elementPath.size()-1);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            elementPath = new ArrayList<String>();
        }

        @Override
        public void startElement(String uri, String localName,
                                 String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            text.setLength(0);
            elementPath.add(new String(name));

            // Only a root named ePay discards a photo captured earlier in the same handler.
            if ( elementPath.size() == 1 ) {
                if ( elementPath.get(0).equals("ePay") ) {
                    photo = null;
                }
            }
        }
    }

    /**
     * Parses the XML sent as a photo to extract the photo data.
     *
     * @param photoXml - data with the photo
     * @return true if the photo was successfully extracted, false otherwise
     */
    public boolean parsePhoto(String photoXml) {
        PhotoHandler handler;

        // Reset first so that a failing parse cannot leave the previous call's photo visible.
        photo = null;

        try {
            handler = new PhotoHandler();
            StringReader reader = new StringReader(photoXml);

            XMLReader xr = XMLReaderFactory.createXMLReader();
            xr.setContentHandler(handler);
            // Do not resolve external entities
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            xr.parse(new InputSource(reader));

            // When no matching element was seen, handler.photo is null, yet the method still
            // returns true.
            photo = handler.photo;

            return true;
        } catch (Exception e) {
            // Every exception lands here, including the NullPointerException from a null photoXml,
            // so callers only see false.
            String text = e.toString();
            return false;
        }
    }
}
