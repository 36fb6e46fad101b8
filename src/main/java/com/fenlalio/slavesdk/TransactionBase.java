package com.fenlalio.slavesdk;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A card transaction (purchase, refund): its final answer becomes the TransactionData the app gets.
 * credential is the e-receipt address that completes the transaction; with an e-receipt
 * (sidRequired) the app is asked for it through the status listener, and the transaction is
 * completed once it is given.
 */
abstract class TransactionBase extends BaseTask {
    String credential = "";
    boolean sidRequired;
    private final CountDownLatch credentialGiven = new CountDownLatch(1);

    @Override
    void awaitCredential() {
        try {
            if (sidRequired && completionCallback != null && !credentialGiven.await(5, TimeUnit.MINUTES)) {
                Logger.log("Error", " No e-receipt address given");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    TransactionData buildResult() {
        if (sidRequired && completionCallback != null) {
            completionCallback.onStatus(new ResultListener() {
                @Override
                public void onResult(String value) {
                    credential = value;
                    credentialGiven.countDown();
                }
            });
        }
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
