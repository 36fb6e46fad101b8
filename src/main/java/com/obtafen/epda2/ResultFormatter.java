/*
 * Turns a TransactionData into a Result with display details and a message, picking one of three
 * branches: attempts are recorded, the receipt text parses, or neither holds. The error branches
 * build a log text (timestamp, count, attempts, service name) and wrap it with
 * ReceiptFormatter.formatReceipt under the "Fehler" heading. Whatever message results is then
 * parsed as ReceiptXml and cleared when it holds no items. The fallback branch also writes into
 * the transaction's service name, so the input is changed.
 */
package com.obtafen.epda2;

import com.obtafen.printing.ReceiptXml;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResultFormatter {
    public static boolean isResultCodeTwo(TransactionData transactionData) {
        return transactionData.getTransactionCount() == 2;
    }
    
    static String buildLogText(TransactionData transactionData) {
        StringBuilder logText = new StringBuilder();
        
        // Each section is skipped when its check fails, so data with none of them gives an empty
        // string; the timestamp and "Result:" share one line.
        if (transactionData.hasValidTransactionCount()) {
            Date currentDate = new Date(System.currentTimeMillis());
            // A new formatter per call keeps a SimpleDateFormat, which is not thread-safe, from
            // being shared between callers.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("'Time:' yyyy.MM.dd 'at' HH:mm:ss z");

            logText.append(dateFormatter.format(currentDate));
            
            logText.append(String.format("Result: %d", transactionData.getTransactionCount()));
            logText.append("\n");
        }
        
        if (transactionData.hasAttempts()) {
            logText.append(String.format("App.Error: %d\n", transactionData.getAttempts()));
        }
        
        if (transactionData.hasServiceName()) {
            logText.append(transactionData.getServiceName());
        }
        
        return logText.toString();
    }
       
    public static Result buildResult(TransactionData transactionData) {
        StringBuilder details = new StringBuilder();
        Result result = new Result();
        
        // Attempts win over receipt text, so a transaction with both takes this branch.
        if (transactionData.hasAttempts()) {
            details.append(String.format("App.Error: %d\n", transactionData.getAttempts()));           
            if (transactionData.hasServiceName()) {
                details.append(transactionData.getServiceName() + "\n");
            }
            details.append("RequestID: " + transactionData.getAuthCode() + "\n");
            // The log repeats the attempts and service name already put into details.
            result.errorMessage = ReceiptFormatter.formatReceipt("Fehler", buildLogText(transactionData));
        } else if (transactionData.hasValidReceiptText()) {
            ResponseParser parser = new ResponseParser();
            
            // If parsing fails, details stays empty and the message stays "".
            if (parser.parseResponse(transactionData.getReceiptText())) {
                details.setLength(0);
                details.append(parser.getDisplayText());
                
                ReceiptXml receiptXml = new ReceiptXml();
                
                // The raw receipt text becomes the message only when it also parses as XML.
                if (receiptXml.parseXml(transactionData.getReceiptText())) {
                    result.errorMessage = transactionData.getReceiptText();
                    transactionData.getTransactionCount();
                }
            }
        } else {
            details = new StringBuilder("Unbekannter Fehler");
            // This is set before buildLogText so the log ends with this text.
            transactionData.setServiceName(details.toString());
            
            result.errorMessage = ReceiptFormatter.formatReceipt("Fehler", buildLogText(transactionData));
        }
        
        result.details = details.toString();

        // Drop the receipt text when it yields no receipt details
        ReceiptXml bodyFound = new ReceiptXml();
        // Runs for every branch, so formatted error messages are kept only if they parse into at
        // least one item.
        bodyFound.parseXml(result.errorMessage);
        if (bodyFound.receipt.items.size() == 0)
            result.errorMessage = "";
        
        return result;
    }
    
    public static class Result implements Cloneable {
        public String details;
        public String errorMessage;
        
        /**
         * Both fields start as empty strings, so a branch that sets neither still returns non-null
         * values.
         */
        public Result() {
            details = "";
            errorMessage = "";
        }
    }
}
