/*
 * Stand-in for the ePay payment server (test scope). It replaces the payment gateways that
 * PaymentClient names (www.taxi-payments.example, epcash.gateway.example; stubs/phone/hosts puts
 * them on this machine) on the stand-in HTTPS listener (Https443). It parses each ePay request and answers
 * from the request's own values: Result 0 with a trace number (ClientTAID), its own transaction id
 * (ePayTAID), the accepted amounts as Display and Print lines and, for GetSettings, the VAT rates it
 * keeps, for MTaxOnly the fare of the taximeter record it was sent; or Result 1 with the reason as a
 * Display line for a request it refuses (one without a password, or from a terminal it does not hold,
 * for one). Its terminals (ClientID and password) and VAT rates are given by start commands:
 * `payment terminal ID PASSWORD`, `payment vat RATE1 RATE2`.
 * Card payments: an expired card is declined (Result 1, with a receipt of the decline); a direct debit
 * card (track 3 read) is forwarded to the bank (Result 2); a customer card (a card number with neither
 * expiry nor tracks) is answered with its holder's photo (Identity/Photo, a PNG in Base64) for the
 * driver to compare. A payment at own risk is not sent on to the card's bank at once: the server keeps it
 * and submits it with the close batch.
 * What it holds for each terminal changes with the requests: each payment or reservation is booked in
 * the terminal's batch under its trace number (ClientTAID, on its receipt as "Beleg"), a Cancel takes it
 * out again, a ReservationBooking settles a reservation at the amount booked, CloseBatch answers the
 * count and sum of what is booked (and the taximeter totals it was sent) and starts a new batch,
 * GetReceipt answers the last payment's receipt again; a trace number it does not hold is refused.
 */
package com.obtafen.phone;


import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class PaymentServer {

    /** The request bodies received, oldest first. */
    public static final List<String> requests = new ArrayList<>();
    /** The terminals it serves: the ClientID (SIM serial) and its password. */
    public static final Map<String, String> terminals = new HashMap<>();
    /** The VAT rates that GetSettings hands out, in hundredths of a percent. */
    public static int vat1 = 1900, vat2 = 700;
    static int nextTrace = 1;
    /** What it holds for each terminal (by ClientID): its open batch and its last receipt. */
    static final Map<String, Batch> batches = new HashMap<>();

    static class Batch {
        /** Amount (cents) of each accepted payment or reservation by its trace number. */
        final Map<String, Integer> booked = new TreeMap<>();
        final Set<String> reservations = new TreeSet<>();
        /** The payments at own risk that it keeps until the close batch. */
        final List<String> ownRisk = new ArrayList<>();
        int count, total;
        List<String> lastReceipt = new ArrayList<>();
    }

    static final List<String> HOSTS = List.of("www.taxi-payments.example", "epcash.gateway.example");

    public static synchronized void start() throws Exception {
        Https443.serve(HOSTS, (method, target, body) -> answer(body));
    }

    public static synchronized void stop() {
        Https443.stop(HOSTS);
    }

    /** Shell commands: payment terminal ID PASSWORD | vat RATE1 RATE2 (percent) | show (the requests it had) | stop | start. */
    static synchronized boolean command(List<String> words) {
        if (words.size() < 2 || !words.get(0).equals("payment")) return false;
        switch (words.get(1)) {
            case "terminal":
                terminals.put(words.get(2), words.get(3));
                break;
            case "vat":
                vat1 = (int) Math.round(Double.parseDouble(words.get(2)) * 100);
                vat2 = (int) Math.round(Double.parseDouble(words.get(3)) * 100);
                break;
            case "show":
                for (String request : requests) System.out.println("(payment) " + request);
                batches.forEach((terminal, batch) -> System.out.println("(payment) terminal " + terminal + " holds " + batch.booked
                        + ", reservations " + batch.reservations + ", at own risk " + batch.ownRisk));
                break;
            case "stop":
                // takes the server off the network; start puts it back
                stop();
                break;
            case "start":
                try {
                    start();
                } catch (Exception e) {
                    System.out.println("(phone) payment server not started: " + e);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    static synchronized String answer(String request) {
        requests.add(request);
        Element ePay;
        try {
            ePay = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return refuse("Anfrage nicht lesbar");
        }
        if (!ePay.getTagName().equals("ePay") || ePay.getAttribute("ClientID").isEmpty()) return refuse("Anfrage ungültig");
        if (ePay.getAttribute("Password").isEmpty()) return refuse("Passwort fehlt");
        if (!ePay.getAttribute("Password").equals(terminals.get(ePay.getAttribute("ClientID")))) return refuse("ClientID oder Passwort falsch");
        String action = ePay.getAttribute("Action");
        Batch batch = batches.computeIfAbsent(ePay.getAttribute("ClientID"), terminal -> new Batch());
        List<String> lines = new ArrayList<>();
        String trace = null;
        String result = "0", more = "";
        switch (action) {
            case "GetSettings":
                return reply("0", "", List.of("Einstellungen", "MwSt. 1: " + percent(vat1), "MwSt. 2: " + percent(vat2)),
                        "<VAT1>" + vat1 + "</VAT1>\n<VAT2>" + vat2 + "</VAT2>\n");
            case "PaymentCompletely": case "PurchaseAtOwnRisk": case "PaymentForeignTerminal": case "Reservation": {
                String pan = text(ePay, "CardNumber");
                String track2 = text(ePay, "Track2");
                if (pan.isEmpty() && track2.indexOf('=') > 1) pan = track2.substring(1, track2.indexOf('='));
                boolean foreign = action.equals("PaymentForeignTerminal");
                if (!foreign && !luhn(pan)) return refuse("Kartennummer ungültig (Prüfziffer)");
                int amount = cents(ePay, "Amount");
                if (amount <= 0) return refuse("Betrag ungültig");
                String card = "Karte: ****" + pan.substring(Math.max(0, pan.length() - 4));
                if (!foreign && expired(ePay, track2)) {
                    List<String> declined = List.of("Kartenzahlung abgelehnt", "Karte abgelaufen", card);
                    return reply("1", "", declined, "");
                }
                trace = book(batch, amount + Math.max(0, cents(ePay, "Tip")), action.equals("Reservation"));
                lines.add(action.equals("Reservation") ? "Reservierung" : foreign ? "Kartenzahlung Fremdgerät"
                        : action.equals("PurchaseAtOwnRisk") ? "Zahlung auf eigenes Risiko" : "Kartenzahlung");
                if (!foreign) lines.add(card);
                amounts(ePay, lines);
                lines.add("Beleg: " + trace);
                if (action.equals("PurchaseAtOwnRisk")) {
                    batch.ownRisk.add(trace);
                    lines.add("Einreichung mit dem Kassenschnitt");
                }
                if (!text(ePay, "Track3").isEmpty()) {
                    result = "2";
                    lines.add("Lastschrift an die Bank weitergeleitet");
                } else if (!foreign && track2.isEmpty() && text(ePay, "CardExp").isEmpty()) {
                    more = "<Identity>\n<Photo>" + photo() + "</Photo>\n</Identity>\n";
                }
                break;
            }
            case "PaymentCashOnline": {
                int amount = cents(ePay, "Amount");
                if (amount <= 0) return refuse("Betrag ungültig");
                trace = book(batch, amount + Math.max(0, cents(ePay, "Tip")), false);
                lines.add("Barzahlung");
                amounts(ePay, lines);
                lines.add("Beleg: " + trace);
                break;
            }
            case "Cancel":
                trace = text(ePay, "ClientTAID");
                if (!batch.booked.containsKey(trace)) return refuse("Transaktion " + trace + " unbekannt");
                batch.count--;
                batch.total -= batch.booked.remove(trace);
                batch.reservations.remove(trace);
                batch.ownRisk.remove(trace);
                lines.add("Storno");
                lines.add("Transaktion: " + trace);
                break;
            case "ReservationBooking": {
                trace = text(ePay, "ClientTAID");
                if (!batch.reservations.contains(trace)) return refuse("Reservierung " + trace + " unbekannt");
                int amount = cents(ePay, "Amount");
                if (amount <= 0) return refuse("Betrag ungültig");
                batch.reservations.remove(trace);
                batch.total += amount - batch.booked.put(trace, amount);
                lines.add("Buchung der Reservierung " + trace);
                amounts(ePay, lines);
                break;
            }
            case "CloseBatch":
                lines.add("Kassenschnitt");
                lines.add("Transaktionen: " + batch.count);
                lines.add("Summe: " + euro(batch.total) + " " + text(ePay, "Currency"));
                if (!batch.ownRisk.isEmpty()) lines.add("Eigenes Risiko eingereicht: " + batch.ownRisk.size());
                if (!text(ePay, "OdometerReading").isEmpty()) lines.add("Kilometerstand: " + text(ePay, "OdometerReading") + " km");
                if (!text(ePay, "TaximeterKmValue").isEmpty()) {
                    lines.add("Taxameter: " + text(ePay, "TaximeterKmValue") + " km, " + text(ePay, "TaximeterAmountTotal") + " " + text(ePay, "Currency"));
                }
                batch.booked.clear();
                batch.reservations.clear();
                batch.ownRisk.clear();
                batch.count = 0;
                batch.total = 0;
                break;
            case "GetReceipt":
                if (batch.lastReceipt.isEmpty()) return refuse("Kein Beleg vorhanden");
                lines.addAll(batch.lastReceipt);
                break;
            case "GetReceiptHeader":
                lines.add("Taxi " + ePay.getAttribute("ClientID"));
                break;
            case "ForwardReceipts":
                if (text(ePay, "EMail").isEmpty()) return refuse("E-Mail fehlt");
                lines.add("Belege gesendet an " + text(ePay, "EMail"));
                break;
            case "MTaxOnly": {
                String record = text(ePay, "MtaxRecord");
                if (record.isEmpty()) return refuse("Taxameterdaten fehlen");
                lines.add("Taxameterdaten erhalten");
                // a trip record (22 bytes) holds its fare in bytes 16 to 19
                if (record.length() == 44) {
                    lines.add("Fahrpreis: " + euro(Integer.parseInt(record.substring(32, 36), 16)
                            + Integer.parseInt(record.substring(36, 40), 16)) + " EUR");
                }
                break;
            }
            default:
                return refuse("Aktion " + action + " unbekannt");
        }
        // a reversal's receipt is no payment's
        if (trace != null && !action.equals("Cancel")) batch.lastReceipt = lines;
        return reply(result, trace == null ? "" : " ClientTAID=\"" + trace + "\" ePayTAID=\"EP" + trace + "\"", lines, more);
    }

    /** The card's expiry (CardExp MMYY, else YYMM after the track's separator) lies before this month. */
    static boolean expired(Element ePay, String track2) {
        String expiry = text(ePay, "CardExp");
        int separator = track2.indexOf('=');
        if (expiry.length() == 4) expiry = expiry.substring(2) + expiry.substring(0, 2);
        else if (separator > 0 && track2.length() >= separator + 5) expiry = track2.substring(separator + 1, separator + 5);
        if (!expiry.matches("[0-9]{4}")) return false;
        Calendar now = Calendar.getInstance();
        int month = (now.get(Calendar.YEAR) % 100) * 100 + now.get(Calendar.MONTH) + 1;
        return Integer.parseInt(expiry) < month;
    }

    /** The card holder's photo that the server keeps for a customer card: a plain portrait, PNG in Base64. */
    static String photo() {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.LIGHT_GRAY);
        graphics.fillRect(0, 0, 60, 80);
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillOval(15, 15, 30, 40);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    static String book(Batch batch, int cents, boolean reservation) {
        String trace = String.valueOf(nextTrace++);
        batch.booked.put(trace, cents);
        if (reservation) batch.reservations.add(trace);
        batch.count++;
        batch.total += cents;
        return trace;
    }

    static void amounts(Element ePay, List<String> lines) {
        String currency = text(ePay, "Currency");
        lines.add("Betrag: " + euro(cents(ePay, "Amount")) + " " + currency);
        if (cents(ePay, "Tip") >= 0) lines.add("Trinkgeld: " + euro(cents(ePay, "Tip")) + " " + currency);
        if (cents(ePay, "VAT") >= 0) lines.add("MwSt.: " + percent(cents(ePay, "VAT")));
    }

    static String reply(String result, String attributes, List<String> lines, String more) {
        StringBuilder xml = new StringBuilder("<ePay Result=\"" + result + "\"" + attributes + " TimeStamp=\""
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\">\n<Display>\n");
        for (String line : lines) xml.append("<Line>").append(escape(line)).append("</Line>\n");
        xml.append("</Display>\n<Print>\n");
        for (String line : lines) xml.append("<Line>").append(escape(line)).append("</Line>\n");
        return xml.append("</Print>\n").append(more).append("</ePay>").toString();
    }

    static String refuse(String reason) {
        return "<ePay Result=\"1\">\n<Display>\n<Line>" + escape(reason) + "</Line>\n</Display>\n</ePay>";
    }

    static String text(Element parent, String tag) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(tag)) return node.getTextContent().trim();
        }
        return "";
    }

    /** The element's whole number, or -1 where it is missing or no number. */
    static int cents(Element parent, String tag) {
        try {
            return Integer.parseInt(text(parent, tag));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static boolean luhn(String pan) {
        if (!pan.matches("[0-9]{2,19}")) return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    static String euro(int cents) {
        return String.format("%d,%02d", cents / 100, Math.abs(cents % 100));
    }

    static String percent(int hundredths) {
        return euro(hundredths) + " %";
    }

    /** XML text in ASCII: markup characters and all others above 127 as references. */
    static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '<') out.append("&lt;");
            else if (c == '&') out.append("&amp;");
            else if (c > 127) out.append("&#").append((int) c).append(';');
            else out.append(c);
        }
        return out.toString();
    }
}
