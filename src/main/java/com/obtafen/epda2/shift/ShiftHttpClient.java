/*
 * Sends a shift management request as an XML POST with OkHttp and turns the reply into a
 * ShiftResponse that holds a shift and an error text. sendShiftRequest builds the request from a
 * ShiftRequest wrapper and runs it with execute, which blocks until the reply arrives. It then
 * passes the HTTP response to parseResponse, which checks the status and hands a 200 body to
 * parseShiftXml. Failures do not propagate to the caller as exceptions: HTTP errors, rejected XML
 * and exceptions all become a response with a fresh Shift and an error text. A successfully parsed
 * reply carries an empty error text.
 */
package com.obtafen.epda2.shift;

import com.obtafen.epda2.ip30.ShiftRequest;
import com.obtafen.ip30.core.ShiftManagement;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ShiftHttpClient {

    /**
     * Value holder for one reply; equals and hashCode cover all three fields, so two replies
     * compare by content.
     */
    public static final class ShiftResponse {

        private ShiftManagement.Shift shift;
        private String errorText;
        /**
         * Always -1 in the responses built in this class, because every construction here sets the
         * mask bit that selects the default.
         */
        private long responseTime;

        public ShiftResponse(ShiftManagement.Shift shift, String errorText, long responseTime) {
            this.shift = shift;
            this.errorText = errorText;
            this.responseTime = responseTime;
        }

        public final String getErrorText() {
            return errorText;
        }

        public final ShiftManagement.Shift getShift() {
            return shift;
        }

        public final void setErrorText(String str) {
            errorText = str;
        }

        @Override
        public boolean equals(Object other) {
            boolean result;

            if (this != other) {
                // check, whether the compared object is a type of ShiftResponse
                if (other instanceof ShiftResponse) {
                    ShiftResponse that = (ShiftResponse) other;

                    // compare attributes
                    result = (shift == null ? that.shift == null : shift.equals(that.shift))
                            && (errorText == null ? that.errorText == null : errorText.equals(that.errorText))
                            && (responseTime == that.responseTime);
                } else {
                    result = false;
                }
            } else {
                result = true;
            }

            return result;
        }

        @Override
        public int hashCode() {
            // Combines the fields with the usual multiply-by-31 scheme, using 0 for null, so it
            // stays consistent with equals.
            int result = (shift != null ? shift.hashCode() : 0);
            result = result * 31 + (errorText != null ? errorText.hashCode() : 0);
            result = result * 31 + Long.hashCode(responseTime);
            return result;
        }

        @Override
        public String toString() {
            return "ShiftResponse(shift=" + shift + ", errorText=" + errorText + ", responseTime=" + responseTime + ")";
        }

        // bit 2 of the mask selects the default errorText (""), bit 4 the default responseTime (-1)
        public ShiftResponse(ShiftManagement.Shift shift, String s,
                             long l, int i, DefaultConstructorMarker marker) {
            // With mask 6 both bits are set, so the passed text and time are ignored and the
            // result has errorText "" and responseTime -1; with mask 4 only the time is defaulted
            // and the passed text is kept.
            this(shift,
                    ((i & 2) == 0) ? s : "",
                    ((i & 4) == 0) ? l : -1);
        }
    }

    private OkHttpClient httpClient;

    public ShiftHttpClient() {
        httpClient = new OkHttpClient();
    }

    private Request buildRequest(ShiftManagement shiftRequest, String user, String password) {
        ShiftRequest ip30Request = new ShiftRequest();
        ip30Request.setShiftManagement(shiftRequest);
        ip30Request.userName = user;
        ip30Request.password = password;

        // The body is the XML from getPostData, sent as UTF-8 application/xml to the URL that the
        // same wrapper reports.
        RequestBody body = RequestBody.create(ip30Request.getPostData(), MediaType.get("application/xml; charset=utf-8"));

        Request.Builder b = new Request.Builder();
        b.url(ip30Request.getUrl());
        b.post(body);

        return b.build();
    }

    private ShiftResponse parseResponse(Response r) throws IOException {
        // Starts from a default reply (mask 6: empty text, time -1); every branch below either
        // replaces it with the parsed reply or gives it an error text.
        ShiftResponse response = new ShiftResponse(new ShiftManagement.Shift(), null, 0L, 6, null);
        // the HTTP response is closed when done, also on failure
        try (Response closeable = r) {
            String body;
            if (r.isSuccessful()) {
                // isSuccessful covers codes 200 to 299, but only 200 is parsed, so for example a
                // 204 gives the error text "Http code 204".
                if (r.code() == 200) {
                    ResponseBody respBody = r.body();
                    // string() reads the whole body; a missing body falls back to the generic
                    // error message.
                    String text = respBody != null ? respBody.string() : null;
                    if (text != null) {
                        response = parseShiftXml(text);
                    } else {
                        response.setErrorText("Something went wrong.");
                    }
                } else {
                    response.setErrorText(String.format("Http code %03d", r.code()));
                }
            } else {
                // For a failed status the HTTP reason phrase is used; if it is empty, for example
                // a 503 with no phrase, the text becomes "Http code 503".
                body = r.message();
                response.setErrorText(body.isEmpty() ? String.format("Http code %03d", r.code()) : body);
            }
        }
        return response;
    }

    private ShiftResponse parseShiftXml(String shiftXml) {
        ShiftManagement shiftResponse = new ShiftManagement();
        String errorText;
        ShiftManagement.Shift shift;

        // setFromScmCommand reports whether the XML was accepted; on rejection the parser's error
        // text is kept, but a fresh Shift is returned in place of the parser's shift.
        if (shiftResponse.setFromScmCommand(shiftXml)) {
            shift = shiftResponse.shift;
            errorText = "";
        } else {
            shift = new ShiftManagement.Shift();
            errorText = shiftResponse.shift.errorText;
        }
        return new ShiftResponse(shift, errorText, 0L, 4, null);
    }

    public ShiftResponse sendShiftRequest(ShiftManagement shiftRequest, String clientId, String password) {
        httpClient = new OkHttpClient();
        ShiftResponse response;
        try {
            Request request = buildRequest(shiftRequest, clientId, password);
            response = parseResponse(httpClient.newCall(request).execute());
        } catch (IOException e) {
            response = new ShiftResponse(new ShiftManagement.Shift(), null, 0L, 6, null);
            response.setErrorText("IO Exception while updating shift.");
        } catch (Exception e) {
            response = new ShiftResponse(new ShiftManagement.Shift(), null, 0L, 6, null);
            response.setErrorText("Exception while updating shift.");
        }
        return response;
    }
}
