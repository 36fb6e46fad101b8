/*
 * Reads an XML reply whose root IP30 element may hold a DestinationList and an Error, turning them
 * into a DestinationsResponse. parse configures a pull parser and closes the stream, parseResponse
 * walks the root's direct children, and each child reader leaves the parser on that child's end
 * tag so the walk can resume. Unknown elements anywhere are passed over by skipElement, which
 * counts nesting depth.
 */
package com.obtafen.epda2.destinations;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.obtafen.epda2.database.DestinationEntry;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an IP30 response holding an optional error and a destination list.
 */
public final class DestinationXmlParser {

    /**
     * Holds an error's Code attribute and its joined Line texts; equals compares both fields, with
     * nulls allowed.
     */
    private static final class ErrorResponse {
        private String code;
        private String text;

        public ErrorResponse() {
            this("", "");
        }

        public ErrorResponse(String code, String text) {
            this.code = code;
            this.text = text;
        }

        public final String getCode() {
            return this.code;
        }

        public final String getText() {
            return this.text;
        }

        public final void setCode(String code) {
            this.code = code;
        }

        public final void setText(String text) {
            this.text = text;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof DestinationXmlParser.ErrorResponse) {
                    DestinationXmlParser.ErrorResponse otherResponse = (DestinationXmlParser.ErrorResponse)other;
                    if (Intrinsics.areEqual(this.code, otherResponse.code) && Intrinsics.areEqual(this.text, otherResponse.text)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        /**
         * Combines the fields as 31 times the code's hash plus the text's hash, treating null as
         * 0, which matches equals.
         */
        @Override
        public int hashCode() {
            String value = this.code;
            int result = (value != null ? value.hashCode() : 0) * 31;
            value = this.text;
            return result + (value != null ? value.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "ErrorResponse(code=" + this.code + ", text=" + this.text + ")";
        }
    }

    /**
     * The input stream is consumed and closed here, so callers must not reuse it.
     */
    public final DestinationsResponse parse(InputStream inputStream) throws XmlPullParserException, IOException {
        DestinationsResponse response;
        Throwable failure = null;
        try {
            XmlPullParser parser = android.util.Xml.newPullParser();
            // With namespace processing off, names are matched exactly as written, prefixes
            // included.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(inputStream, (String)null);
            // Moves past the prolog and any whitespace onto the root start tag, which
            // parseResponse then requires.
            parser.nextTag();
            response = parseResponse(parser);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            // Closes the stream whether parsing returns or throws; on a throw, that failure is
            // kept and a close error does not replace it.
            CloseableKt.closeFinally(inputStream, failure);
        }

        return response;
    }

    /**
     * The loop ends only at the root's end tag, and a stream that ends first makes the parser
     * throw.
     */
    private final DestinationsResponse parseResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        DestinationsResponse response = new DestinationsResponse((List) null, (String) null, (String) null, 7, (DefaultConstructorMarker) null);
        // Event type 2 is START_TAG; a root not named IP30 throws XmlPullParserException.
        parser.require(2, XmlNamespace.getNamespace(), "IP30");

        while (true) {
            while (true) {
                String name;
                do {
                    // Event type 3 is END_TAG, and the first one reached at this level is the
                    // root's own closing tag.
                    if (parser.next() == 3) {

                        return response;
                    }
                } while (parser.getEventType() != 2);

                name = parser.getName();
                if (name != null) {
                    int hashCode = name.hashCode();
                    // An element is handled only when its name's hash matches a constant and the
                    // name also equals the string checked there; any other element falls through
                    // to skipElement.
                    if (hashCode != 67232232) {
                        if (hashCode == 1535142316) {
                            if (name.equals("DestinationList")) {
                                // Entries are appended, so several DestinationList elements add up
                                // in document order.
                                response.getDestinations().addAll(parseDestinationList(parser));
                                continue;

                            }
                        }
                    } else if (name.equals("Error")) {
                        ErrorResponse error = parseError(parser);
                        // A later Error element overwrites the text and code from an earlier one.
                        response.setIp30Error(error.getText());
                        response.setErrorCode(error.getCode());
                        continue;
                    }
                }

                // Skipping leaves the parser on the child's end tag, which the next loop pass
                // steps past.
                skipElement(parser);
            }
        }
    }

    /**
     * Children other than Line are skipped, and text directly inside Error is ignored.
     */
    private final ErrorResponse parseError(XmlPullParser parser) throws XmlPullParserException, IOException {
        DestinationXmlParser.ErrorResponse error = new DestinationXmlParser.ErrorResponse();
        List lines = (List)(new ArrayList());
        if (Intrinsics.areEqual(parser.getName(), "Error")) {
            String code = parser.getAttributeValue((String)null, "Code");
            error.setCode(code);

            while(parser.next() != 3) {
                if (parser.getEventType() == 2) {
                    if (Intrinsics.areEqual(parser.getName(), "Line")) {
                        lines.add(this.parseLine(parser));
                    } else {
                        this.skipElement(parser);
                    }
                }
            }
        } else {
            this.skipElement(parser);
        }

        // Lines are joined with newlines and no limit, so "A" and "B" become "A\nB", and an Error
        // with no lines gives "".
        error.setText(CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null));
        return error;
    }

    /**
     * Starts on the list's start tag and returns on its end tag; for any other name the element is
     * skipped and an empty list is returned.
     */
    private final List<DestinationEntry> parseDestinationList(XmlPullParser parser) throws XmlPullParserException, IOException {
        List list = (List)(new ArrayList());
        if (Intrinsics.areEqual(parser.getName(), "DestinationList")) {
            while(true) {
                while(parser.next() != 3) {
                    if (parser.getEventType() == 2) {
                        if (Intrinsics.areEqual(parser.getName(), "Destination")) {
                            list.add(this.parseDestination(parser));
                        } else {
                            this.skipElement(parser);
                        }
                    }
                }
                break;
            }
        } else {
            this.skipElement(parser);
        }

        return list;
    }

    private final DestinationEntry parseDestination(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(2, XmlNamespace.getNamespace(), "Destination");
        // getAttributeValue returns null when the ID attribute is absent, so an entry's id may be
        // null.
        String id = parser.getAttributeValue((String)null, "ID");

        String description = this.readText(parser);
        // Throws unless readText stopped exactly on the end tag, so a Destination with child
        // elements is rejected.
        parser.require(3, XmlNamespace.getNamespace(), "Destination");

        return new DestinationEntry(id, description);
    }

    private final String parseLine(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(2, XmlNamespace.getNamespace(), "Line");
        String line = this.readText(parser);
        parser.require(3, XmlNamespace.getNamespace(), "Line");
        return line;
    }

    /**
     * For an element like <Line/>, the next event is END_TAG rather than TEXT (4), so it returns
     * "" and leaves the parser on that end tag; otherwise nextTag moves past the text to the
     * following tag.
     */
    private final String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        if (parser.next() == 4) {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    /**
     * For <A><B/></A> starting on A, depth goes 1, 2, 1, 0, stopping on A's end tag as callers
     * expect.
     */
    private final void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != 2) {
            throw new IllegalStateException();
        } else {
            int depth = 1;

            while(depth != 0) {
                switch(parser.next()) {
                    case 2:
                        ++depth;
                        break;
                    case 3:
                        --depth;
                }
            }

        }
    }

}
