/*
 * Runs one TLS request and reply with a host on a background thread. When no socket was handed in,
 * it checks the host, request and port, looks up each required certificate in CertificateStore,
 * parses it as X.509, and opens a TLS socket whose trust store holds those certificates. It writes
 * the request, may read a reply framed by a two-byte length header, and closes the socket unless
 * keepOpen is set, so setSocket and getSocket let one connection serve several tasks.
 */
package com.fenlalio.slavesdk;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

class SocketConnectTask extends AsyncTask<Void, Void, byte[]> {

    private Socket socket;
    private String host;
    private int port;
    private byte[] request;
    private X509Certificate[] trustedCertificates;
    private ArrayList<byte[]> certificates;
    /**
     * Used both as the socket read timeout and as the time limit of the read loop, in seconds.
     */
    private int timeoutSeconds = 30;
    private boolean keepOpen = false;
    /**
     * With keepOpen true and readResponse false, the task only writes, returns null and leaves the
     * socket open.
     */
    private boolean readResponse = false;

    public SocketConnectTask(String host, int port, byte[] request, ArrayList<byte[]> certificates) {
        this.host = host;
        this.port = port;
        this.certificates = certificates;
        this.request = request;
        // Filled by position in doInBackground, one parsed certificate per list entry.
        trustedCertificates = new X509Certificate[certificates.size()];
    }

    /**
     * Closes output, then input, then the socket; the first exception skips the remaining closes
     * and is only logged.
     */
    public static void closeSocket(Socket socket) {
        try {
            socket.getOutputStream().close();
            socket.getInputStream().close();
            socket.close();
        } catch (Exception e) {
            Logger.log("Error", " Error closing socket");
        }
    }

    /**
     * Decodes the first length bytes as UTF-8 and replaces every character outside the listed set
     * with '*' before logging.
     */
    private static void logMessage(String tag, byte[] message, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(message, 0, bytes, 0, length);
        String stringMessage = "";
        try {
            stringMessage = new String(bytes, "UTF-8");
            stringMessage = stringMessage.replaceAll("[^\\dA-Za-z=><.,:;%#$&*-+!@^()\"{} ]", "*");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Logger.log(tag, stringMessage);
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        try {
            // A socket passed in through setSocket skips all validation and certificate loading.
            if (socket == null) {
                if (host == null || host.equalsIgnoreCase("")) {
                    return null;
                }
                if (request == null || request.length == 0) {
                    return null;
                }
                if (port < 0) {
                    return null;
                }
                // A certificate missing from the store ends the task without a connection
                for (int i = 0; i < certificates.size(); i++) {
                    byte[] bt = CertificateStore.findCertificate(certificates.get(i));
                    if (bt == null) {
                        return null;
                    } else {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        InputStream caInput = new ByteArrayInputStream(bt);
                        trustedCertificates[i] = (X509Certificate) cf.generateCertificate(caInput);
                        caInput.close();
                    }
                }
            }
            if (socket == null) {
                socket = createSslSocket(host, port);
            }
            // A failed write returns 0, so the task ends with null; a null socket from
            // createSslSocket also ends here, since writing to it throws.
            if (writeWithTimeout(socket, request, 0, request.length) != request.length) {
                return null;
            }
            byte[] packetLength = new byte[2];
            byte[] response = null;
            if (!keepOpen || readResponse) {
                socket.setSoTimeout(timeoutSeconds * 1000);
                InputStream is = socket.getInputStream();
                int rcount = is.read(packetLength, 0, packetLength.length);
                // A header read shorter than two bytes leaves response null.
                if (rcount == 2) {
                    String hex = HexUtils.toHex(packetLength);
                    // The header counts body bytes only; header bytes 0x01 0x2C, rendered as
                    // "012C", give 300, and the buffer is 302 with the header copied to its start.
                    int length = Integer.parseInt(hex, 16);
                    length += 2;
                    response = new byte[length];
                    System.arraycopy(packetLength, 0, response, 0, packetLength.length);
                    rcount += readWithTimeout(is, response, rcount, length - rcount);
                    // A short body yields an empty array, which differs from the null returned on
                    // other failures.
                    if (rcount != length) {
                        response = new byte[]{};
                    }
                }
            }
            if (!keepOpen) {
                closeSocket(socket);
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Aliases each certificate by its subject name, so two certificates with the same subject keep
     * only the later one. If the key store setup fails, tmf stays null, getTrustManagers throws
     * inside the second try, and null is returned.
     */
    public SSLSocket createSslSocket(String host, int port) throws IOException {
        TrustManagerFactory tmf = null;
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            for (int m = 0; m < trustedCertificates.length; m++) {
                ks.setCertificateEntry(trustedCertificates[m].getSubjectX500Principal().getName(), trustedCertificates[m]);
            }
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            tmf.init(ks);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
            Logger.log("Error creating socket", e.getMessage());
        }
        SSLSocket socket = null;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
        } catch (Exception e) {
            Logger.log("Error creating socket", e.getMessage());
        }
        return socket;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Loops until the requested slice is full, a read returns 0 or less, or the time limit passes;
     * each single read can still block up to the socket timeout. Returns the count read, which may
     * be short of length.
     */
    public int readWithTimeout(InputStream is, byte[] data, int offset, int length) {
        int read = 0;
        long start = SystemClock.uptimeMillis();
        try {
            while (SystemClock.uptimeMillis() <= start + (timeoutSeconds * 1000)) {
                int cread = is.read(data, offset + read, length - read);
                read += cread;
                if (cread <= 0 || read >= length) {
                    break;
                }
            }
            logMessage("HOST RESPONSE", data, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return read;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setReadResponse(boolean readResponse) {
        this.readResponse = readResponse;
    }

    /**
     * Returns len after writing and flushing, or 0 on any exception, which doInBackground treats
     * as failure.
     */
    public int writeWithTimeout(Socket s, byte b[], int off, int len) {
        long start = SystemClock.uptimeMillis();
        try {
            OutputStream os = s.getOutputStream();
            if (SystemClock.uptimeMillis() > start + (timeoutSeconds * 1000)) {
                return 0;
            }
            os.write(b, off, len);
            os.flush();

            logMessage("HOST REQUEST", b, len);

            return len;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
