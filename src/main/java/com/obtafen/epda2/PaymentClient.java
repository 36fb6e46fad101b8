/*
 * Builds XML request messages with EPayXmlBuilder, keeps a copy of the last request, and turns an
 * HTTPS result into a TransactionResult. Each send method first resets the stored request and
 * response, and builds text only for its own list of command names. It reports whether any text
 * was produced, and the text is held in lastResponseText, returned by getLastResponse. buildResult
 * copies fields from lastRequest, so the result describes the request of the latest send call.
 */
package com.obtafen.epda2;

import com.obtafen.util.HttpsAsyncClient;

public class PaymentClient
{
    /**
     * Passed into every built message; they stay 0 and empty until setCredentials is called.
     */
    private int terminalId = 0;
    private String terminalKey = "";
    protected TransactionData lastRequest = new TransactionData();
    protected TransactionData lastResponse = new TransactionData();
    protected String lastResponseText = "";
    /**
     * 2 selects one server URL; the default 1, like any other value, selects the other.
     */
    protected int serverType = 1;

    public PaymentClient()
    {
    }

    public String getLastResponse()
    {
        return lastResponseText;
    }

    /**
     * Starts from fields copied from lastRequest, with the raw body as receipt text. attempts and
     * serviceName then carry the outcome: 4 for unreachable, 2 for reachable but not completed, 3
     * for a body that fails to parse. Otherwise the shift, trace, merchant, count and signed
     * fields come from the parsed reply. success is cleared only when the server is unreachable.
     * status is always formatted from the merged request.
     */
    public TransactionResult buildResult(HttpsAsyncClient.Result result)
    {
        TransactionResult ret = new TransactionResult();
        ret.success = true;

        ret.request.setTerminalName(lastRequest.getClientId());
        ret.request.setAuthCode(lastRequest.getAuthCode());
        ret.request.setTimestamp(lastRequest.getTimestamp());
        ret.request.setTransactionType(lastRequest.getTransactionType());
        ret.request.setCommandName(lastRequest.getCommandName());
        ret.request.setDiscount(lastRequest.getDiscount());
        ret.request.setCurrencyCode(lastRequest.getCurrencyCode());
        ret.request.setBatchNumber(lastRequest.getBatchNumber());
        ret.request.setCardNumber(lastRequest.getCardNumber());
        ret.request.setExpiryDate(lastRequest.getExpiryDate());
        ret.request.setCardType(lastRequest.getCardType());
        ret.request.setMerchantId(lastRequest.getMerchantId());
        ret.request.setReceiptText(result.body);

        if ((result.completed == false) || (result.reachable == false))
        {
            if (result.reachable == false)
            {
                ret.request.setAttempts(4);
                ret.request.setServiceName("ERROR: Transaktion not sent.");
                ret.success = false;
            }
            else
            {
                ret.request.setAttempts(2);
                ret.request.setServiceName("ERROR: Retreive data failed.");
            }
        }
        else
        {
            ResponseParser rp = new ResponseParser();
            if (rp.parseResponse(result.body) == false)
            {
                ret.request.setAttempts(3);
                ret.request.setServiceName("ERROR: Server response corrupted.");
            }
            else
            {
                TransactionData postResult = rp.getResult();
                ret.request.setShiftNumber(postResult.getShiftNumber());
                ret.request.setTraceNumber(postResult.getTraceNumber());
                ret.request.setMerchantName(postResult.getMerchantName());
                ret.request.setTransactionCount(postResult.getTransactionCount());

                // A parsed reply that reports zero transactions marks the result for review.
                if (postResult.getTransactionCount() == 0) ret.reviewRequired = true;
                ret.request.setSigned(postResult.isSigned());
            }
        }

        ret.status = ResultFormatter.buildResult(ret.request);

        return ret;
    }

    public String getServerUrl()
    {
        String ret;

        if (serverType == 2) ret = "https://epcash.gateway.example/payment.epay.Terminal";
        else ret = "https://www.taxi-payments.example/Payment.EPay.Terminal";

        return ret;
    }

    /**
     * Accepts only the six listed commands and passes cardData on as pan. Any other command builds
     * nothing and returns false.
     */
    public boolean sendReceiptRequest(TransactionData transactionData, String cardData)
    {
        lastRequest.reset();
        lastResponse.reset();
        lastResponseText = "";

        if (transactionData.getCommandName().equals("GetReceipt") ||
                transactionData.getCommandName().equals("GetReceiptHeader") ||
                transactionData.getCommandName().equals("CloseBatch") ||
                transactionData.getCommandName().equals("PaymentCashOnline") ||
                transactionData.getCommandName().equals("ForwardReceipts") ||
                transactionData.getCommandName().equals("GetSettings")
                )
        {
            String pan = cardData;
            lastResponseText = EPayXmlBuilder.buildMessage(terminalId, terminalKey, transactionData, pan);
        }

        // The clone is taken even when no message was built, so a later buildResult reflects this
        // transaction.
        lastRequest = transactionData.clone();

        return lastResponseText.length() > 0;
    }

    // builds the payment message; returns true if a message was produced. pan is the password, as
    // cardData is in sendReceiptRequest; track1 and track2 go to <Track2> and <Track3>, track3 to <CVC>,
    // and vFireId is the XML fragment appended as it is.
    public boolean sendPaymentRequest(TransactionData transactionData, String pan, String track1, String track2, String track3, String vFireId)
    {
        // Of the receipt commands, ForwardReceipts and GetSettings are accepted only by
        // sendReceiptRequest.
        lastRequest.reset();
        lastResponse.reset();
        lastResponseText = "";

        if (transactionData.getCommandName().equals("PaymentCompletely") ||
                transactionData.getCommandName().equals("PurchaseAtOwnRisk") ||
                transactionData.getCommandName().equals("Cancel") ||
                transactionData.getCommandName().equals("Reservation") ||
                transactionData.getCommandName().equals("ReservationBooking") ||
                transactionData.getCommandName().equals("GetReceipt") ||
                transactionData.getCommandName().equals("GetReceiptHeader") ||
                transactionData.getCommandName().equals("CloseBatch") ||
                transactionData.getCommandName().equals("PaymentCashOnline") ||
                transactionData.getCommandName().equals("MTaxOnly") ||
                transactionData.getCommandName().equals("PaymentForeignTerminal")
                )
        {
            // The builder takes pan as its last argument, after the track data and vFireId.
            lastResponseText = EPayXmlBuilder.buildRequest(terminalId, terminalKey, transactionData, track1, track2, track3, vFireId, pan);
        }
        lastRequest = transactionData.clone();

        return lastResponseText.length() > 0;
    }

    public void setCredentials(int terminalId, String terminalKey)
    {
        this.terminalId = terminalId;
        this.terminalKey = terminalKey;
    }

    public void setServerType(int serverType)
    {
        this.serverType = serverType;
    }

    /**
     * request holds the sent fields merged with the parsed reply, rather than the TransactionData
     * that was sent.
     */
    public static class TransactionResult
    {
        public TransactionData request = new TransactionData();
        public boolean success = false;
        public boolean reviewRequired = false;
        public ResultFormatter.Result status = new ResultFormatter.Result();
    }
}
