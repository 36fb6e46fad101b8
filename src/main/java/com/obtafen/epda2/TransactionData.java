/*
 * Holds the fields of one payment transaction and the static checks that decide which values each
 * field may take. Many fields start at a sentinel that their own check rejects, such as -1, a
 * value just below a range, an empty string or UNSET, so the matching has... or hasValid... method
 * reports false until a setter has stored a real value. Each boolean setter runs its static check,
 * stores the value only when the check passes and returns whether it did; a rejected value leaves
 * the previous one in place. reset() returns the fields to the sentinels the constructor uses, and
 * clone() gives a copy whose three GpsData fields are cloned rather than shared.
 */
package com.obtafen.epda2;

import com.obtafen.ip30.core.GpsData;

/**
 * Contains the data of a transaction together with the validation rules of its values.
 * Setters only store a value if it is valid and report whether it was stored.
 */
public class TransactionData implements Cloneable {
    /**
     * -1 lies outside the 0 to 999999 range of isValidSixDigitNumber, so isValidTraceNumber() is
     * false until setTraceNumber stores a number.
     */
    private int traceNumber = -1;
    /**
     * -700001 is one below the lower bound of isValidAdjustment, so hasValidDiscount() stays false
     * until setDiscount succeeds; maxAmount reuses the same sentinel, which also fails
     * isValidMaxAmount because that check needs at least 0.
     */
    private int discount = -700001;
    private int maxAmount = -700001;
    /**
     * -1000000001 is one below the lower bound of isValidBalance, so no balance that setBalance
     * accepts can equal this unset marker.
     */
    private int balance = -1000000001;
    /**
     * In hundredths of a percent
     */
    private int percentage = -1;
    /**
     * Remains UNSET until setTransactionType, markAsPurchase or markAsReversal stores another
     * value.
     */
    private TransactionType transactionType = TransactionType.UNSET;
    private int shiftNumber = -1;
    /**
     * Stays empty until setCurrencyCode accepts one of the supported codes, so callers reading it
     * must handle the empty string.
     */
    private String currencyCode = "";
    /**
     * Stored without validation by setCommandName; hasKnownCommand checks it against the fixed
     * command list.
     */
    private String commandName = "";
    private String cardNumber;
    /**
     * The expiry date of the card as MMYY
     */
    private int expiryDate;
    private PaymentType cardType;
    private long timestamp;
    private int transactionCount;
    private String merchantName;
    private String terminalName;
    private String authCode;
    private int attempts;
    private String serviceName;
    private String receiptText;
    private String description;
    private String footer;
    /**
     * Replaced with a clone by setLocation but returned by getLocation as the stored object
     * itself, so changes made through that returned reference change this transaction.
     */
    private GpsData location;
    private boolean signed;
    private String signature;
    /**
     * In hundredths of a percent
     */
    private int secondPercentage;
    /**
     * In hundredths of a percent
     */
    private int thirdPercentage;
    private String cashierId;
    private int foreignAmount;
    private int total;
    /**
     * -1 marks the start time as unset; setStartTime accepts 0 and above, and getElapsedMillis
     * returns this field.
     */
    private long startTime;
    private GpsData startLocation;
    private long endTime;
    private GpsData endLocation;
    private String merchantId;
    private String reference;
    private String note;
    private String remark;
    private String title;
    private String reason;
    private String hint;
    private String statusText;

    /**
     * Field initializers run before this body, so the fields set at declaration already hold their
     * sentinels; the body sets the rest to the same values reset() uses, and each GpsData field
     * starts as its own new object.
     */
    public TransactionData() {
        EntryMode entryMode = EntryMode.Unset;
        this.cardNumber = "";
        this.expiryDate = 0;
        this.cardType = PaymentType.UNSET;
        this.timestamp = 0;
        this.transactionCount = -1;
        this.merchantName = "";
        this.terminalName = "";
        this.authCode = "";
        this.attempts = 0;
        this.serviceName = "";
        this.receiptText = "";
        this.description = "";
        this.footer = "";
        this.location = new GpsData();
        this.signed = false;
        this.signature = "";
        this.secondPercentage = -1;
        this.thirdPercentage = -1;
        this.cashierId = "";
        this.foreignAmount = -1;
        this.total = -1;
        this.startTime = -1;
        this.startLocation = new GpsData();
        this.endTime = -1;
        this.endLocation = new GpsData();
        this.merchantId = "";
        this.reference = "";
        this.note = "";
        this.remark = "";
        this.title = "";
        this.reason = "";
        this.hint = "";
        this.statusText = "";
    }

    /**
     * Null and empty strings fail and any other length passes; the same test backs
     * isValidStatusText, isValidMerchantId, isValidHint, isValidTitle, isValidRemark,
     * isValidReason and isValidNote.
     */
    public static boolean isValidReference(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * Calls length() without a null check, so a null argument throws NullPointerException instead
     * of returning false; a 40-character name passes and 41 fails.
     */
    public static boolean isValidLongName(String value) {
        return value.length() >= 1 && value.length() <= 40;
    }

    /**
     * Same rule as isValidLongName with an upper limit of 20; setCashierId and
     * hasShortTerminalName use it.
     */
    public static boolean isValidShortName(String value) {
        return value.length() >= 1 && value.length() <= 20;
    }

    /**
     * Formats a value given in hundredths of a percent, e.g. 1950 as "19,50%".
     */
    public static String formatPercentage(int value) {
        String text;
        if (isValidPercent(value)) {
            // Splits hundredths into whole and fractional parts: 1950 gives 19 and 50, printed
            // "19,50%"; 1900 has fraction 0 and prints "19%"; 5 prints "0,05%" because %02d pads
            // the fraction to two digits. Values outside isValidPercent, such as -1 or 100001,
            // print "--%".
            int fraction = value % 100;
            text = fraction == 0 ? String.format("%d%%", value / 100)
                    : String.format("%d,%02d%%", value / 100, fraction);
        } else {
            text = "--%";
        }
        return text;
    }

    public static boolean isManualEntry(EntryMode entryMode) {
        // Manual, MagneticStripe and ForeignDevice count as manual; Unset, BarCode and Nfc do not.
        return entryMode == EntryMode.Manual || entryMode == EntryMode.MagneticStripe || entryMode == EntryMode.ForeignDevice;
    }

    public static boolean isValidStatusText(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * @return true when the value is in the range [0...100000], i.e. 0.00% to 1000.00%
     */
    public static boolean isValidPercent(int percent) {
        // Values are in hundredths of a percent, so 100000 is 1000.00%; the sentinel -1 used by
        // the percentage fields fails this check.
        return percent >= 0 && percent <= 100000;
    }

    public static boolean isValidMerchantId(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isValidMonth(int value) {
        return value >= 1 && value <= 12;
    }

    /**
     * @param date An expiry date as MMYY
     */
    public static boolean isValidExpiry(int date) {
        // Splits MMYY with integer arithmetic: 1225 gives month 12 and year 25 and passes; 1300
        // fails on month 13; 1200 fails because year part 0 is rejected by isValidYearPart; the
        // unset value 0 fails on month 0. A January date arrives as the int 125, since an int
        // keeps no leading zero.
        return isValidMonth(date / 100) && isValidYearPart(date % 100);
    }

    public static boolean isValidHint(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isValidYearPart(int yearPart) {
        return yearPart >= 1 && yearPart <= 99;
    }

    public static boolean isValidTitle(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isValidRemark(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isValidReason(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isValidAmount(int amount) {
        // Used for the foreign amount; its unset value -1 fails the lower bound.
        return amount >= 0 && amount <= 1000000;
    }

    public static boolean isValidCardNumber(String value) {
        // Checks only the length, 4 to 19 characters, not which characters are present; null
        // throws NullPointerException.
        return value.length() >= 4 && value.length() <= 19;
    }

    public static boolean isNonEmptyCode(String value) {
        return value.length() >= 1;
    }

    /**
     * Accepts 0 to 999999 inclusive, the range trace and shift numbers share; -1 marks both as
     * unset.
     */
    public static boolean isValidSixDigitNumber(int value) {
        return value >= 0 && value <= 999999;
    }

    public static boolean isNonNegativeInt(int value) {
        return value >= 0;
    }

    public static boolean isValidTotal(int value) {
        return value >= 0 && value <= 1000000000;
    }

    public static boolean isValidText(String value) {
        // 100 * 1024 allows up to 102400 characters; the empty string fails, so receipt text
        // cannot be cleared through setReceiptText.
        return value.length() >= 1 && value.length() <= 100 * 1024;
    }

    /**
     * @return true when this value is in the range [-1000000000...1000000000]
     */
    public static boolean isValidBalance(int value) {
        return value >= -1000000000 && value <= 1000000000;
    }

    public static boolean isValidLabel(String value) {
        return value.length() >= 1 && value.length() <= 20;
    }

    /**
     * @return The trace number following the given one, wrapping around to 0 after 999999
     */
    public static int nextTraceNumber(int number) {
        // Wraps to 0 both past the top of the range and on overflow: 999999 gives 1000000, which
        // is above 999999, so 0 is returned; Integer.MAX_VALUE plus one overflows to a negative
        // value and also gives 0; the unset value -1 gives 0 and 5 gives 6.
        int next = number + 1;
        return next < 0 || next > 999999 ? 0 : next;
    }

    public static boolean isPositive(long timestamp) {
        // The upper bound holds for every long, so only timestamp >= 1 decides; the initial value
        // 0 therefore fails.
        return timestamp >= 1 && timestamp <= Long.MAX_VALUE;
    }

    public static boolean isValidMaxAmount(int amount) {
        // Unlike isValidAdjustment, negative values fail here, so the shared sentinel -700001
        // fails both checks.
        return amount >= 0 && amount <= 700000;
    }

    public static boolean isKnownCommand(String value) {
        // Compares case-sensitively with String.equals called on the argument, so a null value
        // throws NullPointerException and "cancel" is not a known command.
        return value.equals("Reservation")
                || value.equals("ReservationBooking")
                || value.equals("PaymentCompletely")
                || value.equals("Cancel")
                || value.equals("Credit")
                || value.equals("CloseBatch")
                || value.equals("TransactionInfo")
                || value.equals("Signature")
                || value.equals("BeginShift")
                || value.equals("GetReceipt")
                || value.equals("EndShift")
                || value.equals("PaymentCashOnline")
                || value.equals("ForwardReceipts")
                || value.equals("GetSettings")
                || value.equals("PurchaseAtOwnRisk")
                || value.equals("MTaxOnly")
                || value.equals("MTaxList");
    }

    public static boolean isValidStartTime(long value) {
        return value >= 0;
    }

    /**
     * @return true when this value is in the range [-700000...700000]
     */
    public static boolean isValidAdjustment(int value) {
        return value >= -700000 && value <= 700000;
    }

    public static boolean isValidServiceName(String value) {
        return value.length() >= 1;
    }

    public static boolean isValidEndTime(long value) {
        return value >= 0;
    }

    public static boolean isPositiveInt(int value) {
        return value >= 1;
    }

    public static boolean isValidMerchantName(String value) {
        return value.length() >= 1 && value.length() <= 80;
    }

    private static boolean isValidType(TransactionType value) {
        // Returns true for every input, null included, so setTransactionType stores any value and
        // returns true.
        return true;
    }

    public static boolean isCreditCard(PaymentType cardType) {
        return cardType == PaymentType.AMERICAN_EXPRESS || cardType == PaymentType.VISA || cardType == PaymentType.MASTERCARD
                || cardType == PaymentType.JCB || cardType == PaymentType.DINERS_CLUB_INTERNATIONAL;
    }

    public static boolean isSupportedCardType(PaymentType cardType) {
        // UNSET is not in the accepted set, so setCardType cannot store it; resetCardType is the
        // way back to UNSET.
        return isCreditCard(cardType)
                || cardType == PaymentType.LASTSCHRIFT
                || cardType == PaymentType.V_PAY
                || cardType == PaymentType.CUSTOMER_CARD
                || cardType == PaymentType.VANILLA
                || cardType == PaymentType.UNKNOWN_WITH_TRACK_2_ONLY
                || cardType == PaymentType.UNKNOWN_WITH_TRACK_2_AND_3
                || cardType == PaymentType.UNKNOWN_WITH_TRACK_3_ONLY;
    }

    public static boolean isSupportedCurrency(String currencyCode) {
        // Exact, case-sensitive match against two codes; "eur" fails and a null argument throws
        // NullPointerException.
        return currencyCode.equals("EUR")
                || currencyCode.equals("CHF");
    }

    public static boolean isValidSignature(String value) {
        // Any non-null string passes, including the empty one, which hasSignature then reports as
        // no signature.
        return value != null;
    }

    public static boolean isValidFooter(String value) {
        // Allows the empty string and up to 100 characters, so setFooter can clear the footer;
        // hasFooter separates the empty case.
        return value != null && value.length() <= 100;
    }

    public static boolean isValidNote(String value) {
        return value != null && value.length() > 0;
    }

    public boolean hasTerminalName() {
        // Checks 1 to 40 characters while setTerminalName accepts up to 80, so a stored
        // 50-character name makes this return false.
        return isValidLongName(this.terminalName);
    }

    /**
     * @return true if the given text is valid and the value was set
     */
    public boolean setReceiptText(String receiptText) {
        if (isValidText(receiptText)) {
            this.receiptText = receiptText;
            return true;
        }
        return false;
    }

    public void resetPercentage() {
        this.percentage = -1;
    }

    /**
     * Stores into secondPercentage under the percent range, so the value is in hundredths of a
     * percent: 1500 is accepted, while 100001 is rejected and the old value kept.
     */
    public boolean setTipAmount(int value) {
        if (isValidPercent(value)) {
            this.secondPercentage = value;
            return true;
        }
        return false;
    }

    public boolean hasValidBatchNumber() {
        // Tests the percentage field against the percent range; setBatchNumber and resetPercentage
        // write the same field.
        return isValidPercent(this.percentage);
    }

    public boolean hasShortTerminalName() {
        return isValidShortName(this.terminalName);
    }

    public boolean hasValidLocation() {
        return this.location.Valid();
    }

    /**
     * Writes thirdPercentage under the same hundredths-of-a-percent range as setTipAmount.
     */
    public boolean setCashback(int value) {
        if (isValidPercent(value)) {
            this.thirdPercentage = value;
            return true;
        }
        return false;
    }

    /**
     * @return true if the given number is valid and the value was set
     */
    public boolean setShiftNumber(int shiftNumber) {
        if (isValidSixDigitNumber(shiftNumber)) {
            this.shiftNumber = shiftNumber;
            return true;
        }
        return false;
    }

    public boolean hasValidExpiryDate() {
        return isValidExpiry(this.expiryDate);
    }

    public boolean setTotal(int total) {
        if (isValidTotal(total)) {
            this.total = total;
            return true;
        }
        return false;
    }

    /**
     * @return A copy of this object that also copies the location data
     */
    @Override
    public TransactionData clone() {
        try {
            // Object.clone copies every field as is; primitives, enums and immutable Strings need
            // nothing more.
            TransactionData clone = (TransactionData) super.clone();
            // The three GpsData fields are replaced with the results of their own clone() calls so
            // the copy does not hold the same references as this object.
            clone.location = this.location.clone();
            clone.startLocation = this.startLocation.clone();
            clone.endLocation = this.endLocation.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // Not reached in practice, because the class implements Cloneable and super.clone()
            // therefore does not throw.
            throw new InternalError();
        }
    }

    public boolean hasHint() {
        return isValidHint(this.hint);
    }

    public boolean setBalance(int balance) {
        if (isValidBalance(balance)) {
            this.balance = balance;
            return true;
        }
        return false;
    }

    public boolean isSigned() {
        return this.signed;
    }

    public boolean setTimestamp(long timestamp) {
        if (isPositive(timestamp)) {
            this.timestamp = timestamp;
            return true;
        }
        return false;
    }

    public String getSignature() {
        return this.signature;
    }

    public boolean setMaxAmount(int maxAmount) {
        if (isValidMaxAmount(maxAmount)) {
            this.maxAmount = maxAmount;
            return true;
        }
        return false;
    }

    public GpsData getLocation() {
        return this.location;
    }

    public String getCommandName() {
        return this.commandName;
    }

    public void setStartLocation(GpsData data) {
        // Stores a clone rather than the argument, so the caller's later changes to data do not
        // reach this field; a null argument throws NullPointerException.
        this.startLocation = data.clone();
    }

    void setSigned(boolean value) {
        this.signed = value;
    }

    public int getDiscount() {
        return this.discount;
    }

    public boolean hasReason() {
        return isValidReason(this.reason);
    }

    public boolean setStartTime(long startTime) {
        // 0 is accepted; only negative values such as the unset marker -1 are rejected.
        if (isValidStartTime(startTime)) {
            this.startTime = startTime;
            return true;
        }
        return false;
    }

    public void setLocation(GpsData locationToSet) {
        this.location = locationToSet.clone();
    }

    public int getAttempts() {
        return this.attempts;
    }

    public void setEndLocation(GpsData data) {
        this.endLocation = data.clone();
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public boolean hasStatusText() {
        return isValidStatusText(this.statusText);
    }

    public boolean setEndTime(long endTime) {
        if (isValidEndTime(endTime)) {
            this.endTime = endTime;
            return true;
        }
        return false;
    }

    public String getNote() {
        return this.note;
    }

    public boolean hasMerchantIdSet() {
        return isValidMerchantId(this.merchantId);
    }

    public boolean setMerchantName(String name) {
        if (isValidMerchantName(name)) {
            this.merchantName = name;
            return true;
        }
        return false;
    }

    public PaymentType getCardType() {
        return this.cardType;
    }

    public boolean hasReceiptTitle() {
        return isValidTitle(this.title);
    }

    public boolean setTransactionType(TransactionType transactionType) {
        if (isValidType(transactionType)) {
            this.transactionType = transactionType;
            return true;
        }
        return false;
    }

    public String getReference() {
        return this.reference;
    }

    public boolean hasRemarkText() {
        return isValidRemark(this.remark);
    }

    public boolean markAsPurchase() {
        // Delegates to setTransactionType, so it returns true and overwrites any earlier type.
        return setTransactionType(TransactionType.PURCHASE);
    }

    public String getCurrencyCode() {
        return this.currencyCode;
    }

    boolean hasValidForeignAmount() {
        return isValidAmount(this.foreignAmount);
    }

    public boolean markAsReversal() {
        return setTransactionType(TransactionType.REVERSAL);
    }

    public String getFooter() {
        return this.footer;
    }

    public boolean setHint(String value) {
        if (isValidHint(value)) {
            this.hint = value;
            return true;
        }
        return false;
    }

    public String getClientId() {
        return this.terminalName;
    }

    public boolean isValidTraceNumber() {
        return isValidSixDigitNumber(this.traceNumber);
    }

    public boolean setReason(String reason) {
        if (isValidReason(reason)) {
            this.reason = reason;
            return true;
        }
        return false;
    }

    public String getCashierId() {
        return this.cashierId;
    }

    public boolean hasValidCardNumber() {
        return isValidCardNumber(this.cardNumber);
    }

    public boolean setBatchNumber(int value) {
        if (isValidPercent(value)) {
            this.percentage = value;
            return true;
        }
        return false;
    }

    /**
     * @return The expiry date as MMYY
     */
    public int getExpiryDate() {
        return this.expiryDate;
    }

    public boolean hasValidTip() {
        return isValidPercent(this.secondPercentage);
    }

    public int getExpiryMonth() {
        // Integer division of the MMYY value: 1225 gives 12; while unset, expiryDate is 0 and so
        // is the result.
        return this.expiryDate / 100;
    }

    public boolean hasAuthCode() {
        return isNonEmptyCode(this.authCode);
    }

    public boolean hasValidCashback() {
        return isValidPercent(this.thirdPercentage);
    }

    public int getExpiryYear() {
        // Remainder of the MMYY value: 1225 gives 25, and the unset value 0 gives 0.
        return this.expiryDate % 100;
    }

    public boolean hasValidShiftNumber() {
        return isValidSixDigitNumber(this.shiftNumber);
    }

    public String getStatusText() {
        return this.statusText;
    }

    public boolean hasValidTransactionCount() {
        return isNonNegativeInt(this.transactionCount);
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    boolean hasValidTotal() {
        return isValidTotal(this.total);
    }

    public String getHint() {
        return this.hint;
    }

    public boolean hasValidReceiptText() {
        return isValidText(this.receiptText);
    }

    public String getTitle() {
        return this.title;
    }

    boolean hasValidBalance() {
        return isValidBalance(this.balance);
    }

    public String getRemark() {
        return this.remark;
    }

    public boolean hasValidLabel(String label) {
        // Checks the argument, not a field of this object, with the 1 to 20 character rule of
        // isValidLabel.
        if (isValidLabel(label)) {
            return true;
        }
        return false;
    }

    public String getReason() {
        return this.reason;
    }

    /**
     * Stores any value without validation, null included; hasKnownCommand tells afterwards whether
     * it is recognized.
     */
    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public boolean hasValidTimestamp() {
        return isPositive(this.timestamp);
    }

    public boolean setDiscount(int discount) {
        if (isValidAdjustment(discount)) {
            this.discount = discount;
            return true;
        }
        return false;
    }

    public int getForeignAmount() {
        return this.foreignAmount;
    }

    public boolean setAttempts(int attempts) {
        // Requires at least 1, so attempts returns to 0 only through reset().
        if (isPositiveInt(attempts)) {
            this.attempts = attempts;
            return true;
        }
        return false;
    }

    public boolean hasValidMaxAmount() {
        return isValidMaxAmount(this.maxAmount);
    }

    public boolean hasKnownCommand() {
        return isKnownCommand(this.commandName);
    }

    public int getTraceNumber() {
        return this.traceNumber;
    }

    public boolean setServiceName(String serviceName) {
        if (isValidServiceName(serviceName)) {
            this.serviceName = serviceName;
            return true;
        }
        return false;
    }

    public String getCardNumber() {
        return this.cardNumber;
    }

    public boolean setNote(String value) {
        if (isValidNote(value)) {
            this.note = value;
            return true;
        }
        return false;
    }

    boolean hasValidElapsed() {
        return isValidStartTime(this.startTime);
    }

    public boolean hasValidDiscount() {
        return isValidAdjustment(this.discount);
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public boolean setCardType(PaymentType cardType) {
        if (isSupportedCardType(cardType)) {
            this.cardType = cardType;
            return true;
        }
        return false;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean setReference(String value) {
        if (isValidReference(value)) {
            this.reference = value;
            return true;
        }
        return false;
    }

    boolean hasValidLastTimestamp() {
        return isValidEndTime(this.endTime);
    }

    public int getTransactionCount() {
        return this.transactionCount;
    }

    public boolean setCurrencyCode(String currencyCode) {
        // Only "EUR" or "CHF" is stored; any other code returns false and keeps the current one.
        if (isSupportedCurrency(currencyCode)) {
            this.currencyCode = currencyCode;
            return true;
        }
        return false;
    }

    public boolean hasAttempts() {
        // Compares with 0, the value from construction and reset(), since setAttempts never stores
        // 0 or less.
        return this.attempts != 0;
    }

    public String getReceiptText() {
        return this.receiptText;
    }

    /**
     * @param signature The signature (or an empty string)
     * @return true if a string was given and the signature was set
     */
    public boolean setSignature(String signature) {
        if (isValidSignature(signature)) {
            this.signature = signature;
            return true;
        }
        return false;
    }

    public boolean hasValidMerchantName() {
        return isValidMerchantName(this.merchantName);
    }

    public int getTipAmount() {
        return this.secondPercentage;
    }

    public boolean setFooter(String footer) {
        if (isValidFooter(footer)) {
            this.footer = footer;
            return true;
        }
        return false;
    }

    public int getCashback() {
        return this.thirdPercentage;
    }

    public boolean setTerminalName(String name) {
        // Uses the merchant-name rule of 1 to 80 characters, wider than the 40 and 20 character
        // limits of hasTerminalName and hasShortTerminalName.
        if (isValidMerchantName(name)) {
            this.terminalName = name;
            return true;
        }
        return false;
    }

    public boolean hasServiceName() {
        // The field does not become null through this class, because setServiceName throws on null
        // before storing and the constructor and reset() store the empty string.
        return this.serviceName.length() > 0;
    }

    public int getShiftNumber() {
        return this.shiftNumber;
    }

    public boolean setCashierId(String value) {
        if (isValidShortName(value)) {
            this.cashierId = value;
            return true;
        }
        return false;
    }

    public void clearNote() {
        this.note = "";
    }

    public boolean hasNoteText() {
        return isValidNote(this.note);
    }

    public int getTotal() {
        return this.total;
    }

    public boolean isManualEntryMode(EntryMode entryMode) {
        if (isManualEntry(entryMode)) {
            return true;
        }
        return false;
    }

    public void resetCardType() {
        this.cardType = PaymentType.UNSET;
    }

    public int getBalance() {
        return this.balance;
    }

    /**
     * @param expiryDate The expiry date as MMYY
     * @return true if the given date is valid and the value was set
     */
    public boolean setExpiryDate(int expiryDate) {
        if (isValidExpiry(expiryDate)) {
            this.expiryDate = expiryDate;
            return true;
        }
        return false;
    }

    public void clearCashierId() {
        this.cashierId = "";
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isValidDescription(String value) {
        // Delegates to the instance method isValidDescriptionText (1 to 20 characters);
        // setDescription itself calls neither check.
        if (isValidDescriptionText(value)) {
            return true;
        }
        return false;
    }

    public void resetEntryMode() {
        EntryMode entryMode = EntryMode.Unset;
    }

    public boolean isSupportedCard() {
        return isSupportedCardType(this.cardType);
    }

    public int getMaxAmount() {
        return this.maxAmount;
    }

    public boolean setStatusText(String statusText) {
        if (isValidStatusText(statusText)) {
            this.statusText = statusText;
            return true;
        }
        return false;
    }

    public void clearStatusText() {
        this.statusText = "";
    }

    public GpsData getStartLocation() {
        return this.startLocation;
    }

    public boolean setMerchantId(String id) {
        if (isValidMerchantId(id)) {
            this.merchantId = id;
            return true;
        }
        return false;
    }

    public void clearMerchantId() {
        this.merchantId = "";
    }

    public long getElapsedMillis() {
        // Returns the stored start time unchanged, which is -1 while unset; nothing is subtracted
        // from it.
        return this.startTime;
    }

    public boolean setTitle(String value) {
        if (isValidTitle(value)) {
            this.title = value;
            return true;
        }
        return false;
    }

    public void resetForeignAmount() {
        this.foreignAmount = -1;
    }

    /**
     * Sets all values back to their initial state.
     */
    public void reset() {
        // Uses the same sentinels as the field initializers and the constructor, so afterwards
        // every has... and hasValid... check reports the freshly constructed state.
        this.shiftNumber = -1;
        this.traceNumber = -1;
        this.transactionType = TransactionType.UNSET;
        this.discount = -700001;
        this.maxAmount = -700001;
        this.balance = -1000000001;
        this.currencyCode = "";
        this.commandName = "";
        this.percentage = -1;
        EntryMode entryMode = EntryMode.Unset;
        this.cardNumber = "";
        this.expiryDate = 0;
        this.cardType = PaymentType.UNSET;
        this.timestamp = 0;
        this.transactionCount = -1;
        this.merchantName = "";
        this.terminalName = "";
        this.authCode = "";
        this.attempts = 0;
        this.serviceName = "";
        this.receiptText = "";
        this.description = "";
        this.footer = "";
        // Calls Unset() on the existing GpsData objects rather than replacing them, so a reference
        // obtained earlier through getLocation, getStartLocation or getEndLocation points at the
        // object being unset; resetStartLocation and resetEndLocation install new objects instead.
        this.location.Unset();
        this.signed = false;
        this.signature = "";
        this.secondPercentage = -1;
        this.thirdPercentage = -1;
        this.cashierId = "";
        this.foreignAmount = -1;
        this.total = -1;
        this.startTime = -1;
        this.startLocation.Unset();
        this.endTime = -1;
        this.endLocation.Unset();
        this.merchantId = "";
        this.reference = "";
        this.note = "";
        this.remark = "";
        this.title = "";
        this.reason = "";
        this.hint = "";
        this.statusText = "";
    }

    public GpsData getEndLocation() {
        return this.endLocation;
    }

    public boolean setRemark(String remark) {
        if (isValidRemark(remark)) {
            this.remark = remark;
            return true;
        }
        return false;
    }

    public void resetTotal() {
        this.total = -1;
    }

    public boolean hasComment() {
        // Tests the reference field with the non-empty rule of isValidReference.
        return isValidReference(this.reference);
    }

    public long getLastTimestamp() {
        return this.endTime;
    }

    /**
     * Accepts 0 to 1000000; resetForeignAmount restores the unset value -1 that
     * hasValidForeignAmount rejects.
     */
    public boolean setForeignAmount(int foreignAmount) {
        if (isValidAmount(foreignAmount)) {
            this.foreignAmount = foreignAmount;
            return true;
        }
        return false;
    }

    public void resetMaxAmount() {
        this.maxAmount = -700001;
    }

    public String getMerchantName() {
        return this.merchantName;
    }

    public boolean setTraceNumber(int traceNumber) {
        if (isValidSixDigitNumber(traceNumber)) {
            this.traceNumber = traceNumber;
            return true;
        }
        return false;
    }

    public void resetStartLocation() {
        // Replaces the object instead of unsetting it, so a reference returned earlier by
        // getStartLocation keeps its old contents.
        this.startLocation = new GpsData();
    }

    public boolean hasSignature() {
        // Any non-empty string counts, including one that holds only spaces.
        return this.signature.length() > 0;
    }

    public TransactionType getTransactionType() {
        return this.transactionType;
    }

    public boolean setCardNumber(String cardNumber) {
        // A rejected number, for example three digits long, keeps the previous card number; null
        // throws NullPointerException.
        if (isValidCardNumber(cardNumber)) {
            this.cardNumber = cardNumber;
            return true;
        }
        return false;
    }

    public void resetStartTime() {
        this.startTime = -1;
    }

    public int getBatchNumber() {
        return this.percentage;
    }

    public boolean setAuthCode(String authCode) {
        if (isNonEmptyCode(authCode)) {
            this.authCode = authCode;
            return true;
        }
        return false;
    }

    public void resetEndLocation() {
        this.endLocation = new GpsData();
    }

    public boolean hasFooter() {
        return this.footer.length() > 0;
    }

    public boolean isValidDescriptionText(String value) {
        // Instance method with the same 1 to 20 character rule as isValidShortName; null throws
        // NullPointerException.
        return value.length() >= 1 && value.length() <= 20;
    }

    public void setDescription(String description) {
        // Stores the value unchecked, null included; call isValidDescription first when the 1 to
        // 20 character limit matters.
        this.description = description;
    }

    public void resetEndTime() {
        this.endTime = -1;
    }

    public boolean setTransactionCount(int transactionCount) {
        if (isNonNegativeInt(transactionCount)) {
            this.transactionCount = transactionCount;
            return true;
        }
        return false;
    }

    public void resetTransactionType() {
        this.transactionType = TransactionType.UNSET;
    }

    /**
     * Input modes passed to isManualEntry and isManualEntryMode; Unset is the starting mode.
     */
    public enum EntryMode {
        Unset,
        Manual,
        MagneticStripe,
        BarCode,
        Nfc,
        ForeignDevice
    }

    /**
     * UNSET is the value at construction and after reset() or resetTransactionType().
     */
    public enum TransactionType {
        UNSET,
        PURCHASE,
        REFUND,
        RESERVATION,
        SETTLEMENT,
        REVERSAL,
        CLOSE_BATCH,
        AUTO_REVERSAL,
        CASH_OFFLINE,
        REVERSAL_CASH_OFFLINE,
        GET_RECEIPT,
        PURCHASE_CASH_ONLINE,
        OWN_RISK_PURCHASE,
        TAXIMETER_DATA_ONLY,
    }
}
