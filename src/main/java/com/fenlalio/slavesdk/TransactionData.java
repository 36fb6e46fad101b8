/*
 * Parcelable record of one transaction's result, from merchant and card details to amounts, codes,
 * receipt text and approval flags. A fresh object has every string empty, the date set to the time
 * of creation, zero decimal places and both flags false. Fields are filled through setters, and
 * only merchantId and currency have getters here. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order, so any field added to one has to be added to the other
 * at the same position.
 */
package com.fenlalio.slavesdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class TransactionData implements Parcelable {

    /**
     * Android uses this to rebuild objects from a Parcel; newArray returns an array of nulls of
     * the requested size.
     */
    public static final Creator<TransactionData> CREATOR = new Creator<TransactionData>() {
        @Override
        public TransactionData createFromParcel(Parcel parcel) {
            return new TransactionData(parcel);
        }

        @Override
        public TransactionData[] newArray(int size) {
            return new TransactionData[size];
        }
    };

    private String merchantId;
    private String merchantAddress;
    /**
     * writeToParcel calls getTime on this, so it must not be null when the object is parcelled.
     */
    private Date date;
    private String authCode;
    private String referenceNumber;
    private String signature;
    private String currency;
    private String cardMask;
    private String cardType;
    private String status;
    private String responseCode;
    private String message;
    private String receiptText;
    private String merchantName;
    private String approvalCode;
    private String operatorId;
    private String batchNumber;
    private String stan;
    private String amount;
    private String rrn;
    private String transactionId;
    private String cardholderName;
    private String track2;
    private String aid;
    private String emvData;
    private String tipAmount;
    private String cashbackAmount;
    private String conversionRate;
    private String pinBlock;
    private String referenceId;
    private String transactionType;
    /**
     * Changed only together with conversionRate through setConversion; 0 by default.
     */
    private int decimalPlaces;

    /**
     * Both flags travel through a Parcel as ints, 1 for true and 0 for false.
     */
    private boolean approved;
    private boolean signed;

    /**
     * Starting every string as "" means a new object never parcels or returns a null for them.
     */
    public TransactionData() {
        merchantId = "";
        merchantAddress = "";
        date = new Date();
        authCode = "";
        referenceNumber = "";
        signature = "";
        currency = "";
        cardMask = "";
        cardType = "";
        status = "";
        responseCode = "";
        message = "";
        receiptText = "";
        merchantName = "";
        approvalCode = "";
        operatorId = "";
        batchNumber = "";
        stan = "";
        amount = "";
        rrn = "";
        transactionId = "";
        cardholderName = "";
        track2 = "";
        aid = "";
        emvData = "";
        tipAmount = "";
        cashbackAmount = "";
        conversionRate = "";
        pinBlock = "";
        referenceId = "";
        transactionType = "";
        decimalPlaces = 0;
        approved = false;
        signed = false;
    }

    /**
     * The read order mirrors writeToParcel exactly: 31 strings in field order, with the date as a
     * long right after merchantAddress, then decimalPlaces and the two flag ints.
     */
    public TransactionData(Parcel parcel) {
        merchantId = parcel.readString();
        merchantAddress = parcel.readString();
        // The date is rebuilt from epoch milliseconds, so the restored value equals the written
        // one to the millisecond.
        date = new Date(parcel.readLong());
        authCode = parcel.readString();
        referenceNumber = parcel.readString();
        signature = parcel.readString();
        currency = parcel.readString();
        cardMask = parcel.readString();
        cardType = parcel.readString();
        status = parcel.readString();
        responseCode = parcel.readString();
        message = parcel.readString();
        receiptText = parcel.readString();
        merchantName = parcel.readString();
        approvalCode = parcel.readString();
        operatorId = parcel.readString();
        batchNumber = parcel.readString();
        stan = parcel.readString();
        amount = parcel.readString();
        rrn = parcel.readString();
        transactionId = parcel.readString();
        cardholderName = parcel.readString();
        track2 = parcel.readString();
        aid = parcel.readString();
        emvData = parcel.readString();
        tipAmount = parcel.readString();
        cashbackAmount = parcel.readString();
        conversionRate = parcel.readString();
        pinBlock = parcel.readString();
        referenceId = parcel.readString();
        transactionType = parcel.readString();
        decimalPlaces = parcel.readInt();
        // Only the value 1 reads back as true; 0 or any other int gives false.
        approved = parcel.readInt() == 1;
        signed = parcel.readInt() == 1;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setCardMask(String cardMask) {
        this.cardMask = cardMask;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * The rate string and its decimal count are set together so the pair stays consistent, for
     * example "1.2345" with 4.
     */
    public void setConversion(String conversionRate, int decimalPlaces) {
        this.conversionRate = conversionRate;
        this.decimalPlaces = decimalPlaces;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    /**
     * Passing null here makes a later writeToParcel throw.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * approvalCode is a separate field from authCode, and setting one leaves the other unchanged.
     */
    public void setApprovalCode(String value) {
        approvalCode = value;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public void setMerchantAddress(String merchantAddress) {
        this.merchantAddress = merchantAddress;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public void setStan(String value) {
        this.stan = value;
    }

    public void setPinBlock(String pinBlock) {
        this.pinBlock = pinBlock;
    }

    /**
     * Any change in order or count here must be matched in the Parcel constructor, or every later
     * field reads back shifted.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(merchantId);
        parcel.writeString(merchantAddress);
        // The date is written as epoch milliseconds, the only non-string value before the trailing
        // ints.
        parcel.writeLong(date.getTime());
        parcel.writeString(authCode);
        parcel.writeString(referenceNumber);
        parcel.writeString(signature);
        parcel.writeString(currency);
        parcel.writeString(cardMask);
        parcel.writeString(cardType);
        parcel.writeString(status);
        parcel.writeString(responseCode);
        parcel.writeString(message);
        parcel.writeString(receiptText);
        parcel.writeString(merchantName);
        parcel.writeString(approvalCode);
        parcel.writeString(operatorId);
        parcel.writeString(batchNumber);
        parcel.writeString(stan);
        parcel.writeString(amount);
        parcel.writeString(rrn);
        parcel.writeString(transactionId);
        parcel.writeString(cardholderName);
        parcel.writeString(track2);
        parcel.writeString(aid);
        parcel.writeString(emvData);
        parcel.writeString(tipAmount);
        parcel.writeString(cashbackAmount);
        parcel.writeString(conversionRate);
        parcel.writeString(pinBlock);
        parcel.writeString(referenceId);
        parcel.writeString(transactionType);
        // The int fields close the record so that the strings keep their fixed positions ahead of
        // them.
        parcel.writeInt(decimalPlaces);
        // The flags become 1 or 0 to match the == 1 test used when reading.
        parcel.writeInt(approved ? 1 : 0);
        parcel.writeInt(signed ? 1 : 0);
    }
}
