/*
 * Builds ePay requests with PaymentClient, sends them by HTTPS to the PaymentServer started before
 * each test, and parses the answers. Each send call returns true and keeps the request text, which
 * post() sends to getServerUrl with HttpsAsyncClient and turns into a TransactionResult through
 * buildResult. lastRequest shows what reached the server. In the main test later requests reuse
 * trace numbers from earlier answers, so its steps must stay in order.
 */
package com.obtafen.epda2;

import android.os.Looper;

import com.obtafen.phone.PaymentServer;
import com.obtafen.util.HttpsAsyncClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obtafen.epda2.main.StandIns.lastRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ePay requests built by PaymentClient, sent over HTTPS to the stand-in server, answers parsed. */
@RunWith(RobolectricTestRunner.class)
public class PaymentClientTest {

    private final PaymentClient client = new PaymentClient();

    @Before
    public void startServer() throws Exception {
        PaymentServer.start();
        // This is the terminal name that data() puts into every request, with the password the
        // send calls pass.
        PaymentServer.terminals.put("8949000000000000001", "geheim");
        // 237 shows up as the Avc attribute of each request, as the first assert on lastRequest
        // shows.
        client.setCredentials(237, "0.3.237");
    }

    @After
    public void stopServer() {
        PaymentServer.stop();
    }

    /**
     * A negative amount leaves the discount unset, and EPayXmlBuilder then builds no payment
     * request; the auth code is "REQ" followed by the command.
     */
    private TransactionData data(String command, int amount) {
        TransactionData data = new TransactionData();
        data.setTerminalName("8949000000000000001");
        data.setAuthCode("REQ" + command);
        data.setCommandName(command);
        data.setCurrencyCode("EUR");
        if (amount >= 0) data.setDiscount(amount);
        return data;
    }

    /**
     * Sends the text the last send call kept and polls up to 1000 rounds of 10 ms until lastResult
     * is set. It idles the main looper each round so the client's callback can run. On a timeout,
     * buildResult gets null.
     */
    private PaymentClient.TransactionResult post() throws Exception {
        HttpsAsyncClient http = new HttpsAsyncClient();
        http.url = client.getServerUrl();
        http.postData = client.getLastResponse();
        assertTrue(http.Start());
        for (int i = 0; i < 1000 && http.lastResult == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return client.buildResult(http.lastResult);
    }

    @Test
    public void everyRequestReachesTheServerAndItsAnswerIsParsed() throws Exception {
        TransactionData settings = data("GetSettings", -1);
        assertTrue(client.sendReceiptRequest(settings, "geheim"));
        PaymentClient.TransactionResult result = post();
        assertTrue(lastRequest().startsWith("<ePay specversion=\"0100\" Avc=\"237\" Action=\"GetSettings\" ClientID=\"8949000000000000001\" Password=\"geheim\""));
        ResponseParser parser = new ResponseParser();
        assertTrue(parser.parseResponse(result.request.getReceiptText()));
        assertEquals(0, parser.getResult().getTransactionCount());
        assertEquals(1900, parser.getResult().getTipAmount());
        assertEquals(700, parser.getResult().getCashback());

        // The request text shows where each setter lands: discount 2350 becomes Amount, max amount
        // 150 becomes Tip and batch number 1900 becomes VAT. The track is wrapped in ';' and '?'.
        TransactionData payment = data("PaymentCompletely", 2350);
        payment.setMaxAmount(150);
        payment.setBatchNumber(1900);
        assertTrue(client.sendPaymentRequest(payment, "geheim", "4111111111111111=3012101", "", "123", null));
        result = post();
        assertTrue(lastRequest().contains("<Amount>2350</Amount>\n<Tip>150</Tip>\n<Currency>EUR</Currency>\n<VAT>1900</VAT>\n"
                + "<Track2>;4111111111111111=3012101?</Track2>\n<CVC>123</CVC>\n"));
        assertTrue(lastRequest().contains("Password=\"geheim\""));
        assertTrue(result.success);
        assertEquals(0, result.request.getTransactionCount());
        // The trace number comes back through getShiftNumber; it cancels this payment below, and
        // the merchant name is expected as EP followed by it.
        int trace = result.request.getShiftNumber();
        assertEquals("EP" + trace, result.request.getMerchantName());
        // Cent values are shown with a decimal comma: 2350 gives 23,50 EUR and 1900 gives 19,00 %.
        assertTrue(result.status.details.contains("Betrag: 23,50 EUR\nTrinkgeld: 1,50 EUR\nMwSt.: 19,00 %"));

        TransactionData cancel = data("Cancel", -1);
        cancel.setTraceNumber(trace);
        assertTrue(client.sendPaymentRequest(cancel, "geheim", "", "", "", null));
        assertEquals("Storno\nTransaktion: " + trace, post().status.details);

        TransactionData reservation = data("Reservation", 5000);
        assertTrue(client.sendPaymentRequest(reservation, "geheim", "5500000000000004=3012", "", "", null));
        // The booking of 42,00 EUR refers to this reservation's trace number.
        int reserved = post().request.getShiftNumber();
        TransactionData booking = data("ReservationBooking", 4200);
        booking.setTraceNumber(reserved);
        assertTrue(client.sendPaymentRequest(booking, "geheim", "", "", "", null));
        assertTrue(post().status.details.startsWith("Buchung der Reservierung " + reserved + "\nBetrag: 42,00 EUR"));

        assertTrue(client.sendReceiptRequest(data("PaymentCashOnline", 1000), "geheim"));
        assertTrue(post().status.details.startsWith("Barzahlung\nBetrag: 10,00 EUR"));
        assertTrue(client.sendReceiptRequest(data("GetReceipt", 0), "geheim"));
        assertTrue(post().status.details.startsWith("Barzahlung"));
        assertTrue(client.sendReceiptRequest(data("CloseBatch", -1), "geheim"));
        result = post();
        // 52,00 EUR equals the 42,00 booking plus the 10,00 cash payment, over the two
        // transactions counted.
        assertEquals("Kassenschnitt\nTransaktionen: 2\nSumme: 52,00 EUR", result.status.details);
        assertTrue(result.status.errorMessage.contains("<Line>Kassenschnitt</Line>"));
    }

    @Test
    public void invalidRequestsAreRefusedWithTheServersText() throws Exception {
        TransactionData payment = data("PaymentCompletely", 2350);
        assertTrue(client.sendPaymentRequest(payment, "geheim", "4111111111111112=2512", "", "", null));
        PaymentClient.TransactionResult result = post();
        // A refused request comes back with transaction count 1 and the server's text in details;
        // here the card number fails the Luhn check.
        assertEquals(1, result.request.getTransactionCount());
        assertEquals("Kartennummer ungültig (Prüfziffer)", result.status.details);

        // With an amount of 0 the request is still built and sent, and the server refuses it.
        payment.setDiscount(0);
        assertTrue(client.sendPaymentRequest(payment, "geheim", "4111111111111111=2512", "", "", null));
        assertEquals("Betrag ungültig", post().status.details);
    }

    @Test
    public void withNoServerTheResultSaysTheDataWasNotRetrieved() throws Exception {
        // With no server, the client reports two attempts and puts the failure text into
        // getServiceName and details.
        PaymentServer.stop();
        assertTrue(client.sendReceiptRequest(data("GetSettings", -1), "geheim"));
        PaymentClient.TransactionResult result = post();
        assertEquals(2, result.request.getAttempts());
        assertEquals("ERROR: Retreive data failed.", result.request.getServiceName());
        assertTrue(result.status.details.startsWith("App.Error: 2\nERROR: Retreive data failed."));
    }

    @Test
    public void builderNeedsTerminalAuthAndAmountAndWritesTheCardExpiry() {
        TransactionData payment = data("PaymentCompletely", 100);
        // The expiry 1225 is written unchanged as CardExp after CardNumber.
        payment.setExpiryDate(1225);
        payment.setCardNumber("4111111111111111");
        assertTrue(EPayXmlBuilder.buildRequest(1, "v", payment, "", "", "", null, "p")
                .contains("<CardNumber>4111111111111111</CardNumber>\n<CardExp>1225</CardExp>\n"));
        // Without an amount, or without terminal, auth code and command, buildRequest returns an
        // empty string.
        assertEquals("", EPayXmlBuilder.buildRequest(1, "v", data("PaymentCompletely", -1), "", "", "", null, "p"));
        assertEquals("", EPayXmlBuilder.buildRequest(1, "v", new TransactionData(), "", "", "", null, "p"));
    }

    @Test
    public void parserReadsVatRatesAndDisplayLinesAndIgnoresWhatIsNoNumber() {
        ResponseParser parser = new ResponseParser();
        assertTrue(parser.parseResponse("<ePay Result=\"0\" ClientTAID=\"x\"><Display><Line>A</Line><Line>B</Line></Display>"
                + "<VAT1>1950</VAT1><VAT2>sieben</VAT2></ePay>"));
        assertEquals(1950, parser.getResult().getTipAmount());
        assertFalse(parser.getResult().hasValidCashback());
        assertFalse(parser.getResult().hasValidShiftNumber());
        // Display lines are joined with '\n', and an unfinished tag makes parseResponse return
        // false.
        assertEquals("A\nB", parser.getDisplayText());
        assertFalse(new ResponseParser().parseResponse("<ePay"));
    }

    @Test
    public void checkDigitDecidesTheCard() {
        PaymentCard card = new PaymentCard();
        // 79927398713 passes Luhn: doubling every second digit from the right and summing the
        // digits gives 70.
        card.setManualPan("79927398713");
        assertTrue(card.isLuhnValid());
        card.setManualPan("4111111111111112");
        card.setManualExpiry(1225);
        assertEquals(PaymentCard.ValidationResult.LUHNCHECK_FAILD, card.validate());
        card.setManualPan("4111111111111111");
        TransactionData data = new TransactionData();
        // applyTo copies the card type, VISA for 4111111111111111, and the expiry 1225 into the
        // transaction data.
        assertTrue(card.applyTo(data));
        assertEquals(PaymentType.VISA, data.getCardType());
        assertEquals(1225, data.getExpiryDate());
    }
}
