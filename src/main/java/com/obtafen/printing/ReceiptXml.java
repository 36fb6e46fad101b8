/*
 * Converts a Receipt to and from XML text. parseXml builds a fresh Receipt and passes the text
 * through a SAX parser to the inner handler. The handler keeps a stack of the open element names.
 * It turns each Line element at depth three under Print into one ReceiptItem, whose attributes set
 * alignment, scale, restriction, underline and appearance. toXml walks the receipt items in order
 * and writes each one through lineToXml inside an ePDA2 root and a Print element. The receipt
 * field is shared: parseXml replaces it and toXml reads it, so toXml needs a receipt set first.
 */
package com.obtafen.printing;

import java.io.StringReader;
import java.util.ArrayList;

import com.obtafen.printing.Receipt.ReceiptItem;
import com.obtafen.printing.Receipt.ReceiptItem.Align;
import com.obtafen.printing.Receipt.ReceiptItem.FontType;
import com.obtafen.util.DataUtils;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads and writes a receipt as XML.
 *
 */
public class ReceiptXml {

    /**
     * Set by parseXml to the receipt it built and read by toXml; it starts null, so toXml throws a
     * NullPointerException unless parseXml ran or a receipt was assigned.
     */
    public Receipt receipt;

    /**
     * SAX callbacks that fill the receipt; parseXml makes one instance per call, and it receives
     * the events in document order.
     */
    private class ReceiptXmlHandler extends DefaultHandler {

        /**
         * Same object as the outer receipt field, assigned by parseXml before parsing starts;
         * startElement and endElement dereference it on matching paths.
         */
        public Receipt receipt;

        /**
         * Stack of qualified element names from the root down to the current element; index 0 is
         * the root, so a Line directly inside Print inside the root is at size 3.
         */
        private ArrayList<String> elementPath = new ArrayList<String>();
        /**
         * Text seen since the most recent element start; SAX may deliver one element's text over
         * several characters calls, so the pieces are appended.
         */
        private StringBuilder textBuffer = new StringBuilder();
        /**
         * Item being filled between a Line start and its end; each Line start replaces it.
         */
        private ReceiptItem currentLine = new ReceiptItem();

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            String text = new String(ch, start, length);
            this.textBuffer.append(text);
        }

        @Override
        public void endElement(String uri, String ln, String qn)
                throws SAXException {
            super.endElement(uri, ln, qn);
            // The check runs before the pop, so the path still holds the closing Line. Only the
            // text after the last start tag is kept, because startElement clears the buffer: for
            // <Line>a<b/>c</Line> the text is "c".
            if (elementPath.size() == 3
                    && elementPath.get(1).equals("Print")
                    && elementPath.get(2).equals("Line")) {
                currentLine.text = this.textBuffer.toString();
                receipt.addItem(currentLine);
            }
            // Guarded so an end event with an empty path does not throw.
            if (elementPath.size() > 0) {
                elementPath.remove(elementPath.size()-1);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            // Only the path is reset per document; textBuffer and currentLine carry over, but the
            // next element start and Line start reset them.
            this.elementPath = new ArrayList<String>();
        }

        @Override
        public void startElement(String uri, String ln,
                String qn, Attributes attribs) throws SAXException {
            super.startElement(uri, ln, qn, attribs);
            this.textBuffer.setLength(0);
            this.elementPath.add(new String(qn));

            // Only a root named ePay clears the receipt. The Line test below does not look at the
            // root name, so Lines under a root of any name, such as the ePDA2 that toXml writes,
            // are added.
            if (elementPath.size() == 1 && elementPath.get(0).equals("ePay")) {
                receipt.clear();
            }

            if (elementPath.size() == 3
                    && elementPath.get(1).equals("Print")
                    && elementPath.get(2).equals("Line")) {
                currentLine = new ReceiptItem();
                String s = attribs.getValue("Restriction");
                if (s != null) {
                    // CopyOnly maps to underline and OriginalOnly to bold; any other value leaves
                    // both at the ReceiptItem defaults, and lineToXml maps them back the same way.
                    if (s.equals("CopyOnly")) {
                        currentLine.underline = true;
                    }
                    else if (s.equals("OriginalOnly")) {
                        currentLine.bold = true;
                    }
                }

                s = attribs.getValue("Align");
                if (s != null) {
                    if (s.equals("C")) {
                        currentLine.align = Align.CENTER;
                    }
                    else if (s.equals("R")) {
                        currentLine.align = Align.RIGHT;
                    }
                }

                s = attribs.getValue("Height");
                if (s != null) {
                    // Integer.parseInt throws NumberFormatException on non-numeric text; it leaves
                    // the handler, and parseXml catches it and returns false.
                    currentLine.heightScale = Integer.parseInt(s);
                }

                s = attribs.getValue("Width");
                if (s != null) {
                    currentLine.widthScale = Integer.parseInt(s);
                }

                s = attribs.getValue("Underline");
                if (s != null) {
                    // The Underline attribute is stored as its number in lineSpacing; lineToXml
                    // writes Underline="1" for any non-zero lineSpacing, so a value of 3 reads
                    // back as 1.
                    currentLine.lineSpacing = Integer.parseInt(s);
                }

                s = attribs.getValue("Appearance");
                if (s != null) {
                    // Appearance values other than OCR_A and QRM leave fontType unchanged.
                    if (s.equals("OCR_A")) {
                        currentLine.fontType = FontType.OCR_A;
                    }
                    else if (s.equals("QRM")) {
                        currentLine.fontType = FontType.QR_M;
                    }
                }
            }
        }
    }

    /**
     * Each item is followed by CRLF even when lineToXml returns an empty string, so an item with
     * data gives a blank line. For two text items the result is the declaration, <ePDA2>, a
     * tab-indented <Print>, the two Line elements and the closing tags.
     */
    public String toXml() {
        StringBuilder b = new StringBuilder();
        b.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n");
        b.append("<ePDA2>\r\n\t<Print>\r\n");

        int n = receipt.getItemCount();
        for (int i=0;i<n;i++) {
            b.append(lineToXml(receipt.getItem(i)));
            b.append("\r\n");
        }

        b.append("\t</Print>\r\n</ePDA2>");
        return b.toString();
    }

    /**
     * Returns a Line element only when line.data is empty, and an empty string otherwise.
     * Attributes are written only when they differ from their defaults, so a left-aligned item
     * with scale 1, no restriction, zero lineSpacing and another font type gives a bare <Line>.
     */
    protected String lineToXml(ReceiptItem line) {
        StringBuilder b = new StringBuilder();

        if (line.data.length() == 0)
        {
            b.append("<Line");
            if (line.align == Align.CENTER) {
                b.append(" Align=\"C\"");
            }
            else if (line.align == Align.RIGHT) {
                b.append(" Align=\"R\"");
            }
            if (line.heightScale != 1) {
                b.append(String.format(" Height=\"%d\"", line.heightScale));
            }
            if (line.widthScale != 1) {
                b.append(String.format(" Width=\"%d\"", line.widthScale));
            }

            // underline is checked first, so an item with both underline and bold writes only
            // CopyOnly and reads back without bold.
            if (line.underline) {
                b.append(" Restriction=\"CopyOnly\"");
            } else if (line.bold) {
                b.append(" Restriction=\"OriginalOnly\"");
            }

            if (line.lineSpacing != 0) {
                b.append(" Underline=\"1\"");
            }

            switch (line.fontType) {
            case OCR_A:
                b.append(String.format(" %s=\"%s\"", "Appearance", "OCR_A"));
                break;
            case QR_M:
                b.append(String.format(" %s=\"%s\"", "Appearance", "QRM"));
                break;
            default:
                break;
            }

            b.append(">");
            // The text goes through DataUtils.escapeXml before the trailing-space handling below.
            b.append(DataUtils.escapeXml(line.text));
            // A trailing space is written as a character reference so it is kept
            int n = line.text.length();
            // This assumes the escaped text still ends in that space. For "Total " the builder
            // ends in "Total ", and swapping the last character for '&' and appending "#32;" gives
            // "Total&#32;".
            if (n >= 1 && line.text.toCharArray()[n - 1] == ' ') {
                b.setCharAt(b.length()-1, '&');
                b.append("#32;");
            }
            b.append("</Line>");
        }

        return b.toString();
    }

    /**
     * Parses the XML content into a new receipt.
     *
     * @param xml XML text of the receipt.
     * @return true if parse successful; false if fail.
     */
    public boolean parseXml(String xml) {
        // The field is replaced before parsing, so after a failure it holds the items added up to
        // the error, not the previous receipt.
        receipt = new Receipt();

        try {
            ReceiptXmlHandler receiptHandler = new ReceiptXmlHandler();
            receiptHandler.receipt = this.receipt;
            StringReader sr = new StringReader(xml);

            // XMLReaderFactory returns the platform's default SAX reader.
            XMLReader parser = XMLReaderFactory.createXMLReader();
            // Do not resolve external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setContentHandler(receiptHandler);
            // Parsing is synchronous, so all handler callbacks, and with them all receipt changes,
            // finish before this returns.
            parser.parse(new InputSource(sr));

            return true;
        }
        catch (Exception e) {
            // Any exception ends here, including a SAX parse error or a number-format failure from
            // an attribute, and the method returns false.
            e.toString();
        }
        return false;
    }
}
