package com.fenlalio.slavesdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Parcelable record of one transaction result. Most fields are set here and read back only through
 * the parcel.
 */
public class TransactionData implements Parcelable {

    /**
     * Android looks up this field by the name CREATOR to rebuild instances, so it must stay public
     * static.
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
    private int decimalPlaces;

    private boolean approved;
    private boolean signed;

    /**
     * Defaults every string to "" and the date to the moment of construction, so a fresh instance
     * parcels without null strings.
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
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field must be mirrored in both places, or every later value shifts. The date arrives as
     * epoch milliseconds, and each flag arrives as an int where only 1 means true.
     */
    public TransactionData(Parcel parcel) {
        merchantId = parcel.readString();
        merchantAddress = parcel.readString();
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
        approved = parcel.readInt() == 1;
        signed = parcel.readInt() == 1;
    }

    public void setReferenceId(String referenceId2) {
        referenceId = referenceId2;
    }

    public void setReceiptText(String receiptText2) {
        receiptText = receiptText2;
    }

    public void setTransactionType(String transactionType2) {
        transactionType = transactionType2;
    }

    public void setSigned(boolean signed2) {
        signed = signed2;
    }

    public void setStatus(String status2) {
        status = status2;
    }

    public void setResponseCode(String responseCode2) {
        responseCode = responseCode2;
    }

    public void setCardMask(String cardMask2) {
        cardMask = cardMask2;
    }

    public void setCardType(String string) {
        cardType = string;
    }

    public void setCashbackAmount(String cashbackAmount2) {
        cashbackAmount = cashbackAmount2;
    }

    public void setMessage(String string) {
        message = string;
    }

    public void setBatchNumber(String string) {
        batchNumber = string;
    }

    public void setAuthCode(String string) {
        authCode = string;
    }

    /**
     * The int argument is stored as decimalPlaces and is parcelled right after transactionType.
     */
    public void setConversion(String string, int originalAmount) {
        conversionRate = string;
        decimalPlaces = originalAmount;
    }

    public void setApproved(boolean flag) {
        approved = flag;
    }

    public void setOperatorId(String string) {
        operatorId = string;
    }

    public void setCurrency(String string) {
        currency = string;
    }

    public void setTipAmount(String tipAmount2) {
        this.tipAmount = tipAmount2;
    }

    /**
     * A null date is accepted here but makes writeToParcel throw, since it calls getTime.
     */
    public void setDate(Date date2) {
        date = date2;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setMerchantName(String merchantName2) {
        merchantName = merchantName2;
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel carries no file descriptors.
        return 0;
    }

    public void setApprovalCode(String value) {
        approvalCode = value;
    }

    public void setReferenceNumber(String referenceNumber2) {
        referenceNumber = referenceNumber2;
    }

    public void setTrack2(String string) {
        track2 = string;
    }

    public void setMerchantAddress(String merchantAddress2) {
        merchantAddress = merchantAddress2;
    }

    public void setMerchantId(String merchantId2) {
        merchantId = merchantId2;
    }

    public void setTransactionId(String transactionId2) {
        transactionId = transactionId2;
    }

    public void setCardholderName(String cardholderName2) {
        cardholderName = cardholderName2;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setEmvData(String emvData2) {
        emvData = emvData2;
    }

    public void setSignature(String signature2) {
        signature = signature2;
    }

    public void setAmount(String amount2) {
        amount = amount2;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public void setStan(String value) {
        this.stan = value;
    }

    public void setPinBlock(String pinBlock2) {
        pinBlock = pinBlock2;
    }

    /**
     * Strings may be null: Parcel writes them as null, and readString returns null. Flags are
     * written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(merchantId);
        parcel.writeString(merchantAddress);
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
        parcel.writeInt(decimalPlaces);
        parcel.writeInt(approved ? 1 : 0);
        parcel.writeInt(signed ? 1 : 0);
    }
}
