/*
 * Stand-in: the Bluetooth card terminal of the payment SDK (com.fenlalio.slavesdk) and the payment
 * host it names, for the phone stand-in and the tests. The terminal is a discoverable device named
 * "myPOS-Terminal" on the phone's Bluetooth links (BluetoothLink); it reads the SDK's frames from the socket's
 * output sink and answers through its input feeder. Frames are [2-byte big-endian length counting
 * itself] then NAME=VALUE lines; its DATA and CERT values carry their own such length. It keeps its
 * own state: activated or not, the pre-authorisations it granted, a pending request, a transaction
 * not yet confirmed, a deactivation the host asked for. It prints each request's method, and a purchase's
 * amount and tip as the SDK sent them. Each card request goes to the host over
 * TLS on 127.0.0.1 (key and certificate of servers.p12, delivered to the SDK by GET_CERTIFICATE),
 * whose reply the SDK brings back. The customer's keys are the start's
 * commands: "terminal decline" (the next card is declined), "terminal cancel" (the next request is
 * cancelled on the keypad), "terminal new" (a terminal that is not activated yet), "terminal
 * noprinter" (one without a printer, so the screen offers an e-receipt, whose address it prints). The app
 * makes its own SDK calls (EpdaApplication configures the SDK; MyPosMiniFragment connects, activates and
 * pays). "terminal usb host" / "terminal usb serial" plug the terminal in by USB (UsbTerminal, which hands
 * it the same frames) and connect the SDK to it with the connection type USB, which nothing in the app sets.
 */
package com.obtafen.phone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fenlalio.slavesdk.InterfaceType;
import com.fenlalio.slavesdk.PaymentSdk;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import static org.robolectric.Shadows.shadowOf;

public class PaymentTerminal implements BluetoothLink.Peer, UsbTerminal.Peer {

    public static PaymentTerminal current;

    public final BluetoothDevice device;
    public boolean activated = true;
    public String next = "";
    public boolean printer = true;
    /** The host has told the terminal to deactivate: its status asks the phone for it. */
    public boolean deactivate = false;
    /** The SID of the last transaction whose completion the phone has not confirmed yet. */
    public String unconfirmed = "";
    /** Where the last completed transaction's e-receipt goes. */
    public String receipt = "";
    /** The methods of the frames received, in order. */
    public final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    final Map<String, String> preauths = new HashMap<>();
    /** The link that the frame being answered came over. */
    OutputStream toPhone;
    final byte[] certificate;
    final String fingerprint;
    final SSLServerSocket host;
    Map<String, String> pending;
    int stan = 0;

    static Activity top;

    public static PaymentTerminal attach(Application app) throws Exception {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) { top = activity; }
            public void onActivityCreated(Activity activity, android.os.Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        current = new PaymentTerminal(app);
        return current;
    }

    PaymentTerminal(Application context) throws Exception {
        device = BluetoothLink.pair(context, "00:1D:A0:00:00:03", "myPOS-Terminal", this);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
        }
        certificate = keys.getCertificate(keys.aliases().nextElement()).getEncoded();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) hex.append(String.format("%02X", b));
        fingerprint = hex.toString();
        host = (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread hostThread = new Thread(this::serveHost, "payment host");
        hostThread.setDaemon(true);
        hostThread.start();
        discover(context, adapter, new Handler(Looper.getMainLooper()));
    }

    /** Answers a discovery of the phone with this device, as a terminal in range would. */
    void discover(Context context, BluetoothAdapter adapter, Handler main) {
        main.postDelayed(() -> {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            discover(context, adapter, main);
        }, 100);
    }

    /** The customer's keys and the terminal's owner: decline, cancel, new, noprinter, usb [serial]. */
    public static boolean command(java.util.List<String> words) {
        if (!words.get(0).equals("terminal") || current == null || words.size() < 2) return false;
        if (words.get(1).equals("usb")) usb(words.size() > 2 && words.get(2).equals("serial"));
        else if (words.get(1).equals("new")) current.activated = false;
        else if (words.get(1).equals("noprinter")) current.printer = false;
        else current.next = words.get(1);
        System.out.println("(terminal) " + words.get(1));
        return true;
    }

    /**
     * Plugs the terminal in by USB, as a USB serial device or as one for the USB host link, and
     * connects the SDK to it as an app whose connection type is USB would (the SDK has no setter).
     */
    static void usb(boolean serial) {
        Application app = RuntimeEnvironment.getApplication();
        if (serial) UsbTerminal.attachSerial(app, current);
        else UsbTerminal.attach(app, current);
        ReflectionHelpers.setStaticField(PaymentSdk.class, "connectionType", InterfaceType.USB);
        PaymentSdk.getInstance().connect(top);
    }

    /** Serves one Bluetooth link: reads the SDK's frames and answers each. */
    @Override
    public void serve(BluetoothSocket link) {
        serve(shadowOf(link).getOutputStreamSink(), shadowOf(link).getInputStreamFeeder(), true);
    }

    /** Serves the terminal's USB port (behind UsbTerminal): the same frames. */
    @Override
    public void serve(InputStream fromPhone, OutputStream toPhone) {
        serve(fromPhone, toPhone, false);
    }

    void serve(InputStream fromPhone, OutputStream toPhone, boolean poll) {
        try {
            DataInputStream in = new DataInputStream(fromPhone);
            while (true) {
                // The SDK does not flush, and a Bluetooth pipe's reader then only wakes once a second: poll.
                while (poll && fromPhone.available() == 0) Thread.sleep(5);
                byte[] body = new byte[in.readUnsignedShort() - 2];
                in.readFully(body);
                this.toPhone = toPhone;
                answer(parse(body));
            }
        } catch (Exception e) {
            System.out.println("(terminal) link closed: " + e);
        }
    }

    /** NAME=VALUE lines; DATA is [2-byte length of what follows] then bytes. */
    static Map<String, String> parse(byte[] body) {
        Map<String, String> values = new LinkedHashMap<>();
        int i = 0;
        while (i < body.length) {
            int eq = i;
            while (body[eq] != '=') eq++;
            String name = new String(body, i, eq - i, StandardCharsets.ISO_8859_1);
            int start = eq + 1, end;
            if (name.equals("DATA")) {
                start += 2;
                end = start + (((body[eq + 1] & 0xff) << 8) | (body[eq + 2] & 0xff));
            } else {
                end = start;
                while (body[end] != '\r') end++;
            }
            values.put(name, new String(body, start, end - start, StandardCharsets.ISO_8859_1));
            i = end + 2;
        }
        return values;
    }

    void answer(Map<String, String> request) throws Exception {
        String method = request.get("METHOD"), sid = request.get("SID");
        received.add(method);
        System.out.println("(terminal) " + method + (request.containsKey("DATA") ? " (host reply)" : ""));
        if (method.equals("PURCHASE") && !request.containsKey("DATA")) {
            // the amount (the tip included) and the tip, as the SDK sent them
            System.out.println("(terminal) amount " + request.get("AMOUNT") + (request.containsKey("TIP_AMOUNT") ? ", tip " + request.get("TIP_AMOUNT") : ""));
        }
        if (method.equals("GET_STATUS")) {
            int status = !activated ? 25 : deactivate ? 36 : unconfirmed.isEmpty() ? 0 : 20;
            send(method, sid, 5, status, "SID_ORIGINAL", unconfirmed, "TERMINAL_ID", "T0000001", "CURRENCY", "978", "CURRENCY_NAME", "EUR",
                    "STAN", String.valueOf(stan), "MERCHANT_ID", "M0000001", "MERCHANT_AL1", "Musterstrasse 1", "MERCHANT_AL2", "Berlin",
                    "CUSTOM_ROW1", "", "CUSTOM_ROW2", "", "MERCHANT_NAME", "Taxi", "TERMINAL_NAME", "myPOS-Terminal", "CONFIG_LOGO", "0",
                    "SN", "SN0001", "PRINTER", printer ? "1" : "0", "PRIMARY_CHAIN", fingerprint, "SECONDARY_CHAIN", fingerprint);
        } else if (method.equals("GET_CERTIFICATE")) {
            send(method, sid, 5, request.get("FINGERPRINT").equals(fingerprint) ? 0 : 14, "CERT", certificate);
        } else if (method.equals("COMPLETE_TX")) {
            receipt = request.get("CREDENTIAL");
            if (receipt != null && !receipt.isEmpty()) System.out.println("(terminal) e-receipt to " + receipt);
            if (request.get("SID_ORIGINAL").equals(unconfirmed)) unconfirmed = "";
            send(method, sid, 5, 0);
        } else if (request.containsKey("DATA")) {
            finish(request);
        } else if (!activated && !method.equals("ACTIVATE")) {
            send(method, sid, 1, 25);
        } else if (activated && method.equals("ACTIVATE")) {
            send(method, sid, 5, 27);
        } else if (next.equals("cancel")) {
            next = "";
            send(method, sid, 11, 0);
            send(method, sid, 13, 13);
        } else if (method.endsWith("_PREAUTH") && !preauths.containsKey(request.get("PREAUTH_CODE"))) {
            send(method, sid, 5, 39);
        } else if (method.equals("COMPLETE_PREAUTH") && Double.parseDouble(request.get("COMPLETION_AMOUNT"))
                > Double.parseDouble(preauths.get(request.get("PREAUTH_CODE")))) {
            send(method, sid, 5, 19);
        } else {
            pending = request;
            send(method, sid, 1, 0, "IP", "127.0.0.1", "PORT", String.valueOf(host.getLocalPort()), "CHAIN", fingerprint);
            if (method.equals("PURCHASE") || method.equals("REFUND")) send(method, sid, 11, 0);
            String card = next.equals("decline") ? "DECLINE" : "CARD";
            next = "";
            send(method, sid, 4, 0, "DATA", (method + ";" + request.get("AMOUNT") + ";" + card).getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** The host's reply for the pending request ends it. */
    void finish(Map<String, String> reply) throws Exception {
        Map<String, String> request = pending;
        String method = request.get("METHOD"), sid = reply.get("SID");
        pending = null;
        if (!reply.get("DATA").startsWith("APPROVED")) {
            send(method, sid, 5, 14);
            return;
        }
        String code = reply.get("DATA").substring(9);
        stan++;
        if (method.equals("ACTIVATE")) activated = true;
        if (method.equals("DEACTIVATE")) activated = deactivate = false;
        if (method.equals("PURCHASE") || method.equals("REFUND")) unconfirmed = sid;
        if (method.endsWith("_PREAUTH")) preauths.remove(request.get("PREAUTH_CODE"));
        if ("1".equals(request.get("PREAUTH_TX"))) {
            preauths.put(code, request.get("AMOUNT"));
            System.out.println("(terminal) pre-authorisation code " + code);
        }
        String amount = request.containsKey("AMOUNT") ? request.get("AMOUNT") : request.getOrDefault("COMPLETION_AMOUNT", "");
        send(method, sid, 5, 0, "AMOUNT", amount, "CURRENCY", request.getOrDefault("CURRENCY", ""), "AUTH_CODE", code,
                "PREAUTH_CODE", code, "RRN", String.format("%012d", stan), "STAN", String.valueOf(stan), "PAN", "************4242",
                "MERCHANT_ID", "M0000001", "TERMINAL_ID", "T0000001");
    }

    void send(String method, String sid, int stage, int status, Object... more) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[2]);
        Object[] head = {"METHOD", method, "STAGE", String.valueOf(stage), "STATUS", String.valueOf(status), "SID", sid};
        for (Object[] pairs : new Object[][]{head, more}) {
            for (int i = 0; i < pairs.length; i += 2) {
                body.write((pairs[i] + "=").getBytes(StandardCharsets.ISO_8859_1));
                if (pairs[i + 1] instanceof byte[]) {
                    byte[] value = (byte[]) pairs[i + 1];
                    body.write((value.length + 2) >> 8);
                    body.write(value.length + 2);
                    body.write(value);
                } else {
                    body.write(((String) pairs[i + 1]).getBytes(StandardCharsets.ISO_8859_1));
                }
                body.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        byte[] frame = body.toByteArray();
        frame[0] = (byte) (frame.length >> 8);
        frame[1] = (byte) frame.length;
        toPhone.write(frame);
        toPhone.flush();
    }

    /** The payment host: approves what the terminal sends unless the card was declined. */
    void serveHost() {
        int approval = 100000;
        while (true) {
            try (Socket client = host.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                byte[] data = new byte[in.readUnsignedShort() - 2];
                in.readFully(data);
                String answer = new String(data, StandardCharsets.ISO_8859_1).endsWith(";DECLINE") ? "DECLINED" : "APPROVED:" + ++approval;
                byte[] reply = answer.getBytes(StandardCharsets.ISO_8859_1);
                OutputStream out = client.getOutputStream();
                out.write(new byte[]{(byte) (reply.length >> 8), (byte) reply.length});
                out.write(reply);
                out.flush();
            } catch (Exception e) {
                System.out.println("(host) " + e);
            }
        }
    }
}
