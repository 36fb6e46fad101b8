/*
 * Sends one HTTP request with the Apache HttpClient and captures the reply as an HttpResult.
 * Callers set url, body and useGet and then call connect, which builds a GET or a POST carrying
 * body as UTF-8, passes it to the static execute, stores the outcome in response and shuts the
 * connection manager down. execute reads the whole entity as UTF-8, marks status codes of 400 and
 * above as not ok, and converts exceptions into ok false with an error message instead of
 * throwing. response stays null when connect returns before sending.
 */
package app.auth.rpc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

public class HttpTransport {

    public String url;
    public String body;
    public HttpTransport.HttpResult response;

    private HttpClient client = null;
    private HttpParams params = null;
    private SchemeRegistry schemeRegistry = null;

    public boolean useGet;
    private HttpPost httpPost = null;
    private HttpGet httpGet = null;
    private URI uri = null;

    /**
     * ok starts true and is cleared only by a status of 400 or more or by an exception.
     */
    public static class HttpResult implements Cloneable {
        public String body;
        public boolean ok;
        public String errorMessage;

        public HttpResult() {
            this.body = "";
            this.ok = true;
            this.errorMessage = "";
        }

        /**
         * Fields are strings and a boolean, so the copy is independent of the original.
         */
        public HttpResult clone() {
            try {
                return (HttpResult) super.clone();
            }
            catch (CloneNotSupportedException e) {
                throw new InternalError();
            }
        }
    }

    public HttpTransport() {
        this.url = "";
        this.body = "";
        this.response = null;

        this.client = null;
        this.params = null;
        this.schemeRegistry = null;

        this.useGet = false;
        this.httpPost = null;
        this.httpGet = null;
        this.uri = null;
    }

    /**
     * One of httpPost and httpGet is expected to be non-null; POST is used if both are given.
     */
    private static HttpTransport.HttpResult execute(HttpClient httpClient, HttpPost httpPost, HttpGet httpGet) {
        HttpTransport.HttpResult result = new HttpTransport.HttpResult();
        result.ok = true;
        String hostName = "";
        try {

            BasicHttpContext localContext = new BasicHttpContext();
            HttpResponse httpResponse;

            //
            // send request
            //
            result.ok = true;
            if (httpPost != null) {
                // The host name is kept so the UnknownHostException whose message is just the host
                // can be recognised.
                hostName = httpPost.getURI().getHost();
                httpResponse = httpClient.execute(httpPost, localContext);
            }
            else {
                hostName = httpGet.getURI().getHost();
                httpResponse = httpClient.execute(httpGet, localContext);
            }

            //
            // get response
            //
            HttpEntity httpEntity = httpResponse.getEntity();

            // Without an entity the body stays empty and ok stays true, whatever the status code.
            if (httpEntity != null) {

                InputStream inputStream = httpEntity.getContent();
                byte[] b = new byte[100];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int len;
                // Reads in 100-byte chunks until read returns -1 at end of stream.
                while ((len = inputStream.read(b)) >= 0) {
                    baos.write(b, 0, len);
                }

                // Consuming the entity releases the underlying connection.
                httpEntity.consumeContent();
                String status = String.valueOf(httpResponse.getStatusLine().getStatusCode());
                result.body = baos.toString("UTF-8");
                // An error status puts the numeric code, e.g. "404", into errorMessage while body
                // still holds the server's text.
                if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                    result.ok = false;
                    result.errorMessage = status;
                }
            }
            return result;
        }
        catch (UnknownHostException e) {
            // When the message equals the host name a fixed user-facing text replaces it; any
            // other message is passed on unchanged.
            result.errorMessage = e.getMessage().equals(hostName) ? "Keine Internet Verbindung" : e.getMessage();
            result.ok = false;
            return result;
        }
        catch (Exception e) {
            result.errorMessage = e.getMessage();
            result.ok = false;
            // Aborting releases the connection after a failure part-way through the exchange.
            if (httpPost != null) {
                httpPost.abort();
            }
            if (httpGet != null) {
                httpGet.abort();
            }
            return result;
        }
    }

    /**
     * Returns response.ok; it also returns false without setting response when TLS or UTF-8
     * support is missing.
     */
    public boolean connect() {

        this.params = new BasicHttpParams();

        this.schemeRegistry = new SchemeRegistry();

        // initialize client context
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        SSLSocketFactory.getDefault();

        this.params = new BasicHttpParams();

        this.schemeRegistry = new SchemeRegistry();
        new ThreadSafeClientConnManager(this.params, this.schemeRegistry);

         this.client = new DefaultHttpClient();
         this.client.getConnectionManager();

        // URI.create throws IllegalArgumentException for a malformed url, and nothing here catches
        // it.
        this.uri = URI.create(this.url);
        if (this.useGet) {
            this.httpGet = new HttpGet(this.uri);
            this.httpPost = null;
        }
        else {
            this.httpPost = new HttpPost(this.uri);
            this.httpGet = null;

            try {
                StringEntity se = new StringEntity(this.body, "UTF-8");

                this.httpPost.setEntity(se);
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
        }
        this.response = HttpTransport.execute(this.client, this.httpPost, this.httpGet);
        // A new client is built on every connect, so each one is shut down straight after its
        // single request.
        this.client.getConnectionManager().shutdown();
        return this.response.ok;
    }

}
