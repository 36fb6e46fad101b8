/*
 * Parses a response body with DestinationXmlParser and returns the parser's result directly. On
 * failure it returns a default response whose message names the failure, and the finally block
 * closes the body on every path.
 */
package com.obtafen.epda2.destinations;

import android.util.Log;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Converter;

import org.xmlpull.v1.XmlPullParserException;

final class XmlDestinationsConverter<F, T> implements Converter<ResponseBody, DestinationsResponse> {
    @Override
    public final DestinationsResponse convert(ResponseBody value) {
        // Defaults mask 7 gives an empty list and empty strings, so only the message set below
        // marks a failure, and DestinationRepository then keeps its stored rows.
        DestinationsResponse response = new DestinationsResponse(null, null, null, 7, null);

        try {
            DestinationXmlParser parser = new DestinationXmlParser();
             try {
                return parser.parse(value.byteStream());
            } catch (IOException e) {
                String msg = "IO Error.";
              response.setIp30Error(msg);
            } catch (XmlPullParserException e) {
                String msg = "Failed to parse XML response.";
                response.setIp30Error(msg);
            }

        } catch (Exception ex) {
            String tag = "ePOS";
            String message = ex.toString();

            // Exceptions other than IO and XML parsing errors are logged under the tag before
            // being reduced to a generic message.
            Log.e(tag, message);

            response.setIp30Error("Processing data failed");
        } finally {
            value.close();
        }

        return response;
    }

    public static final XmlDestinationsConverter INSTANCE = new XmlDestinationsConverter<>();
}
