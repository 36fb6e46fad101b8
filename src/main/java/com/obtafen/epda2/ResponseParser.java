/*
 * Reads a transaction response XML with SAX into a TransactionData and a display text.
 * parseResponse creates a new ResponseHandler for each call and parses synchronously, then copies
 * selected fields from the handler's own result into this parser's result, using the joined
 * display lines as receipt text. The handler reads attributes of an ePay root, joins each
 * ePay/Display/Line text with newlines, marks the result signed when ePay/ChipAndPin closes, and
 * parses ePay/VAT1 and VAT2 as integers. As an inner class it writes this parser's displayText
 * directly.
 */
package com.obtafen.epda2;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses a transaction response and fills corresponding data structure.
 */
public class ResponseParser {
    /**
     * Lives across calls; each successful parse overwrites only the copied fields, so any other
     * fields keep earlier values.
     */
    private TransactionData result = new TransactionData();
    /**
     * Written by the inner handler during parsing and reset at each document start, so a failed
     * parse can leave partial lines here.
     */
    private String displayText = "";

    private class ResponseHandler extends DefaultHandler
    {
        private ArrayList<String> elementPath = new ArrayList<String>();
        private StringBuilder text = new StringBuilder();
        /**
         * Separate from the outer result; its values reach that result only after a parse
         * completes without exception.
         */
        public TransactionData result= new TransactionData();

        /**
         * Reads the enclosing parser's field, not handler state.
         */
        public String getDisplayText() {
            return displayText;
        }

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

            // Lines "A" and "B" give "A\nB"; an empty first line keeps the length at zero, so a
            // following "B" gets no newline in front.
            if ( elementPath.size() == 3 ) {
                if ( elementPath.get(0).equals("ePay") && elementPath.get(1).equals("Display") && elementPath.get(2).equals("Line") ) {
                    if ( displayText.length() > 0 ) {
                        displayText += "\n";
                    }
                    displayText += text;
                }
            }
            if ( elementPath.size() == 2 ) {
                // Presence of a ChipAndPin child of the root is enough; its content is ignored.
                if ( elementPath.get(0).equals("ePay") && elementPath.get(1).equals("ChipAndPin") ) {
                    result.setSigned(true);
                }
                // VAT1 text goes to the tip amount and VAT2 to cashback; text such as "12.5" or "
                // 12" fails Integer.parseInt and is skipped, leaving the previous value.
                if ( elementPath.get(0).equals("ePay") && (elementPath.get(1).equals("VAT1") || elementPath.get(1).equals("VAT2")) ) {
                    try {
                        int amount = Integer.parseInt(text.toString());
                        if ( elementPath.get(1).equals("VAT1") ) {
                            result.setTipAmount(amount);
                        } else if ( elementPath.get(1).equals("VAT2") ) {
                            result.setCashback(amount);
                        }
                    } catch (NumberFormatException e) { }
                }
            }

            // The size guard keeps an unmatched end event from throwing.
            if ( elementPath.size() > 0 ) {
                elementPath.remove(elementPath.size()-1);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            elementPath = new ArrayList<String>();
            displayText = "";

            // Signed starts false for every document, so only a ChipAndPin element turns it on.
            result.setSigned(false);
        }

        @Override
        public void startElement(String uri, String localName,
                                 String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            // Drops text from any earlier element so characters collect only from this start tag
            // on.
            text.setLength(0);
            elementPath.add(new String(name));

            // Root attributes are read only when the root is named ePay; each one is applied only
            // when present and non-empty, and unparsable numbers are skipped.
            if ( elementPath.size() == 1 ) {
                if ( elementPath.get(0).equals("ePay") ) {
                    String result_str = attributes.getValue("Result");
                    if ( result_str != null && result_str.length() > 0 ) {
                        try {
                            int result_t = Integer.parseInt(result_str);
                            result.setTransactionCount(result_t);
                        } catch (NumberFormatException e) { }
                    }

                    String taid_str = attributes.getValue("ClientTAID");
                    if ( taid_str != null && taid_str.length() > 0 ) {
                        try {
                            int taid_t = Integer.parseInt(taid_str);
                            result.setShiftNumber(taid_t);
                        } catch (NumberFormatException e) { }
                    }
                    String description = attributes.getValue("ePayTAID");
                    if ( description != null && description.length() > 0 ) {
                        result.setMerchantName(description);
                    }
                    // TimeStamp is stored unparsed through setDescription.
                    String timestamp = attributes.getValue("TimeStamp");
                    if ( timestamp != null && timestamp.length() > 0 ) {
                        result.setDescription(timestamp);
                    }
                }
            }
        }
    }

    public String getDisplayText() {
        return displayText;
    }

    /**
     * Returns the result of TransactionData.clone() rather than the field itself.
     */
    public TransactionData getResult() {
        return result.clone();
    }

    /**
     * Parses the XML response and fills necessary fields.
     *
     * @param resultXml - the XML to parse
     * @return true if the resultXml was successfully parsed, false otherwise
     */
    public boolean parseResponse(String resultXml) {
        try {
            ResponseHandler handler = new ResponseHandler();

            StringReader reader = new StringReader(resultXml);

            XMLReader xr = XMLReaderFactory.createXMLReader();
            xr.setContentHandler(handler);
            // Do not resolve external entities
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            xr.parse(new InputSource(reader));

            // Reached only when parsing returned normally; SAXException or IOException return
            // false before result changes, while other runtime exceptions, such as one from a null
            // resultXml, propagate to the caller.
            result.setShiftNumber(handler.result.getShiftNumber());
            result.setMerchantName(handler.result.getMerchantName());
            result.setTransactionCount(handler.result.getTransactionCount());
            result.setDescription(handler.result.getDescription());
            // Receipt text comes from the joined display lines, and may be "" when none appeared.
            result.setReceiptText(handler.getDisplayText());
            result.setSigned(handler.result.isSigned());
            result.setTipAmount(handler.result.getTipAmount());
            result.setCashback(handler.result.getCashback());
            return true;
        }  catch (SAXException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }
}
