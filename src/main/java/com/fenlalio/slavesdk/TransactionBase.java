package com.fenlalio.slavesdk;

import java.util.Date;

/**
 * A card transaction (purchase, refund): its final answer becomes the TransactionData the app gets.
 * credential is the e-receipt address saved for completing the transaction.
 */
abstract class TransactionBase extends BaseTask {
    String credential = "";
    boolean sidRequired;
    boolean countReset;

    @Override
    TransactionData buildResult() {
        TransactionData data = new TransactionData();
        data.setTransactionType(new String(SecretStore.get("METHOD")));
        data.setAmount(new String(SecretStore.get("AMOUNT")));
        data.setCurrency(new String(SecretStore.get("CURRENCY")));
        data.setAuthCode(new String(SecretStore.get("AUTH_CODE")));
        data.setRrn(new String(SecretStore.get("RRN")));
        data.setStan(new String(SecretStore.get("STAN")));
        data.setCardMask(new String(SecretStore.get("PAN")));
        data.setTransactionId(new String(SecretStore.get("SID")));
        data.setMerchantId(new String(SecretStore.get("MERCHANT_ID")));
        data.setStatus(new String(SecretStore.get("STATUS")));
        data.setApproved(true);
        data.setDate(new Date());
        return data;
    }
}
