/*
 * Holds card data from one of three inputs: magnetic-stripe tracks, a manually typed number and
 * expiry, or a bar-code scan. From whichever input was set last it derives the card type, number,
 * expiry and, for direct-debit types, bank codes. Each setter records its entry method in
 * readMethod and clears the fields of the other input. getCardType drives the other derivations.
 * validate checks only the fields that type needs. applyTo copies type, entry mode, expiry and
 * number into a TransactionData and returns false at the first step that fails.
 */
package com.obtafen.epda2;

public class PaymentCard
{
    /**
     * Typed or scanned number; for stripe reads getPan derives the number from track1 instead.
     */
    private String pan = "";
    /**
     * Used only while readMethod is Manual, in the form month*100 + two-digit year that getExpiry
     * builds from track data.
     */
    private int manualExpiry = 0;
    private String receipt = "";
    private String track1 = "";
    private String track2 = "";

    /**
     * While Unset, getCardType returns UNSET, and so every derived value is empty or zero.
     */
    private TransactionData.EntryMode readMethod = TransactionData.EntryMode.Unset;
    /**
     * Only reset and setBarCode change this; the track and manual setters leave it as it is.
     */
    private CardMode mode;

    public enum CardMode
    {
        STANDARD   // magnetic-stripe or manual card-data
, CUSTOMER   // result from bar-code scan
, VANILLA
    };

    public PaymentCard()
    {
        reset();
    }


    /**
     * The first failing check decides the result. Types accepted by isPaymentCard need a number, a
     * passing Luhn check and an expiry within 100..1299. For example, 1225 passes, while 1325 and
     * 25 fail. LASTSCHRIFT needs non-empty institute and account numbers taken from track2, plus
     * the same expiry range. V_PAY, customer, VANILLA and the unknown-track types pass without
     * checks, and UNSET gives UNRECONGNIZED.
     */
    public ValidationResult validate()
    {
        ValidationResult ret = ValidationResult.OK;

        if (isPaymentCard())
        {
            if (getPan().length() <= 0)
                ret = ValidationResult.BAD_PAN;

            else if (isLuhnValid() == false)
                ret = ValidationResult.LUHNCHECK_FAILD;

            else if ((getExpiry() < 100) || (getExpiry() > 1299))
                ret = ValidationResult.BAD_EXPIRE_DATA;
        }
        else if (this.getCardType() == PaymentType.V_PAY)
        {
            ret = ValidationResult.OK;
        }
        else if (this.getCardType() == PaymentType.LASTSCHRIFT)
        {
            // Both are empty unless track2 holds at least 23 characters.
            String iin = getInstituteNumber();
            String ian = getAccountNumber();

            if (iin.length() <= 0)
                ret = ValidationResult.BAD_INSTITUTE_NUMBER;

            else if (ian.length() <= 0)
                ret = ValidationResult.BAD_ACCOUNT_NUMBER;

            else if ((getExpiry() < 100) || (getExpiry() > 1299))
                ret = ValidationResult.BAD_EXPIRE_DATA;
        }
        else if (getCardType() == PaymentType.CUSTOMER_CARD)
        {
            ret = ValidationResult.OK;
        }
        else if (getCardType() == PaymentType.VANILLA)
        {
            ret = ValidationResult.OK;
        }
        else if ((getCardType() == PaymentType.UNKNOWN_WITH_TRACK_2_ONLY) ||
                (getCardType() == PaymentType.UNKNOWN_WITH_TRACK_2_AND_3) ||
                (getCardType() == PaymentType.UNKNOWN_WITH_TRACK_3_ONLY))
            ret = ValidationResult.OK;
        else
            ret = ValidationResult.UNRECONGNIZED;

        return ret;
    }

    public enum ValidationResult
    {
        OK,
        UNRECONGNIZED, BAD_EXPIRE_DATA, LUHNCHECK_FAILD, BAD_PAN, BAD_INSTITUTE_NUMBER, BAD_ACCOUNT_NUMBER
    };

    /**
     * Restores the constructed state: no entry method, STANDARD mode, and all text fields emptied,
     * receipt included.
     */
    public void reset()
    {
        readMethod = TransactionData.EntryMode.Unset;
        receipt = "";
        pan = "";
        manualExpiry = 0;
        track1 = "";
        track2 = "";
        mode = CardMode.STANDARD;
    }

    /**
     * Runs three stages, each only if the previous one succeeded: set the card type, set the entry
     * mode, then validate and copy the type-specific data. transactionData may already be partly
     * changed when false is returned.
     */
    public boolean applyTo(TransactionData transactionData)
    {
        boolean ret = false;
        switch (getCardType())
        {
            case VISA:
                ret = transactionData.setCardType(PaymentType.VISA);
                break;

            case MASTERCARD:
                ret = transactionData.setCardType(PaymentType.MASTERCARD);
                break;

            case AMERICAN_EXPRESS:
                ret = transactionData.setCardType(PaymentType.AMERICAN_EXPRESS);
                break;

            case JCB:
                ret = transactionData.setCardType(PaymentType.JCB);
                break;

            case DINERS_CLUB_INTERNATIONAL:
                ret = transactionData.setCardType(PaymentType.DINERS_CLUB_INTERNATIONAL);
                break;

            case LASTSCHRIFT:
                ret = transactionData.setCardType(PaymentType.LASTSCHRIFT);
                break;

            case V_PAY:
                ret = transactionData.setCardType(PaymentType.V_PAY);
                break;

            case CUSTOMER_CARD:
                ret = transactionData.setCardType(PaymentType.CUSTOMER_CARD);
                break;

            case VANILLA:
                ret = transactionData.setCardType(PaymentType.VANILLA);
                break;

            case UNKNOWN_WITH_TRACK_2_ONLY:
                ret = transactionData.setCardType(PaymentType.UNKNOWN_WITH_TRACK_2_ONLY);
                break;

            case UNKNOWN_WITH_TRACK_2_AND_3:
                ret = transactionData.setCardType(PaymentType.UNKNOWN_WITH_TRACK_2_AND_3);
                break;
            case UNKNOWN_WITH_TRACK_3_ONLY:
                ret = transactionData.setCardType(PaymentType.UNKNOWN_WITH_TRACK_3_ONLY);
                break;
            default:
                // Reached for UNSET and for types with no case above; the type in transactionData
                // is cleared.
                transactionData.resetCardType();
                ret = false;
                break;
        }

        if (ret == true)
        {
            // Only stripe, manual and bar-code entry are accepted; Unset clears the entry mode and
            // fails the apply.
            TransactionData.EntryMode em = getReadMethod();
            if ((em == TransactionData.EntryMode.MagneticStripe) ||
                    (em == TransactionData.EntryMode.Manual) ||
                    (em == TransactionData.EntryMode.BarCode))
                transactionData.isManualEntryMode(em);
            else
            {
                transactionData.resetEntryMode();
                ret = false;
            }
        }

        if (ret == true)
        {
            if (validate() == ValidationResult.OK)
            {
                // VANILLA gets its number and entry mode, and customer cards need nothing further.
                // The unknown-track types get their entry mode again. Every other type goes
                // through expiry and number or bank-code checks.
                if (getCardType() == PaymentType.VANILLA)
                {
                    transactionData.setCardNumber(getPan());
                    transactionData.isManualEntryMode(getReadMethod());
                }
                else if (getCardType() == PaymentType.CUSTOMER_CARD)
                {
                    // nothing more to apply for customer cards
                }
                else if ((getCardType() == PaymentType.UNKNOWN_WITH_TRACK_2_ONLY) ||
                        (getCardType() == PaymentType.UNKNOWN_WITH_TRACK_2_AND_3) ||
                        (getCardType() == PaymentType.UNKNOWN_WITH_TRACK_3_ONLY))
                {
                    transactionData.isManualEntryMode(getReadMethod());
                }
                else
                {
                    // The expiry is applied first, so a card whose expiry is rejected never gets
                    // its number set. A payment card whose number is rejected falls through to the
                    // debit branch, and fails there unless it is LASTSCHRIFT or V_PAY.
                    if (transactionData.setExpiryDate(getExpiry()) == false)
                        ret = false;

                    else if (isPaymentCard() && transactionData.setCardNumber(getPan()))
                        ret = true;

                    else if ((getCardType() == PaymentType.LASTSCHRIFT) || (getCardType() == PaymentType.V_PAY))
                    {
                        // The account number goes to hasValidLabel and the institute number to
                        // isValidHint. If both return true, ret stays true.
                        if (transactionData.hasValidLabel(getAccountNumber()) == false)
                            ret = false;

                        else if (transactionData.isValidHint(getInstituteNumber()) == false)
                            ret = false;
                    }
                    else
                        ret = false;
                }
            }
            else
                ret = false;
        }

        return ret;
    }

    /**
     * Takes the 10 characters right after the first '=' found at or after index 4 of track2.
     * Example: "000012345678=0123456789" (23 characters) gives "0123456789". A missing '=' or
     * fewer than 10 characters after it gives "".
     */
    String getAccountNumber()
    {
        String ret = "";

        if ((getCardType() == PaymentType.LASTSCHRIFT) || (getCardType() == PaymentType.V_PAY))
        {
            if (track2.length() < 23)
                 ret = "";
            else
            {
                int index = track2.indexOf('=', 4);
                if (index < 0)
                    ret = "";
                else
                {
                    index++;
                    if ((index + 10) <= track2.length())
                    {
                        String text = track2.substring(index, index + 10);
                        ret = text;
                    }
                    else
                        ret = "";
                }
            }
        }

        return ret;
    }

    /**
     * A track2 without track1 is UNKNOWN_WITH_TRACK_3_ONLY before any prefix test. The type names
     * count track1 as track 2 and track2 as track 3. Otherwise the first two characters of pan
     * (manual) or track1 (stripe) decide the type. 35 is JCB, 36 Diners, 37 Amex, 4x is V_PAY if
     * track2 is set and VISA if not, 50 to 55 is Mastercard, and 67 with stripe and track2 is
     * LASTSCHRIFT. Any other stripe read is an unknown-track type.
     */
    public PaymentType getCardType()
    {
        if (readMethod == TransactionData.EntryMode.Unset)
            return PaymentType.UNSET;

        else if (mode == CardMode.STANDARD)
        {
            if ((track1.length() == 0) && (track2.length() > 0))
                return PaymentType.UNKNOWN_WITH_TRACK_3_ONLY;

            String first2digits = "";

            if ((readMethod == TransactionData.EntryMode.Manual) && (pan.length() >= 2))
                first2digits = pan.substring(0, 2);

            if ((readMethod == TransactionData.EntryMode.MagneticStripe) && (track1.length() >= 2))
                first2digits = track1.substring(0, 2);

            // Also empty for a bar-code read in STANDARD mode, or for a number or track1 shorter
            // than two characters.
            if (first2digits.length() != 2)
                return PaymentType.UNSET;

            else if (first2digits.equals("35"))
                return PaymentType.JCB;

            else if (first2digits.equals("36"))
                return PaymentType.DINERS_CLUB_INTERNATIONAL;

            else if (first2digits.equals("37"))
                return PaymentType.AMERICAN_EXPRESS;

            else if ((first2digits.length() == 2) && (first2digits.charAt(0) == '4'))
            {
                if (track2.length() > 0)
                    return PaymentType.V_PAY;

                else return PaymentType.VISA;
            }

            else if (first2digits.equals("50") ||
                    first2digits.equals("51") ||
                    first2digits.equals("52") ||
                    first2digits.equals("53") ||
                    first2digits.equals("54") ||
                    first2digits.equals("55"))
                return PaymentType.MASTERCARD;

            else if ((readMethod == TransactionData.EntryMode.MagneticStripe) && (track2.length() > 0) && first2digits.equals("67"))
                return PaymentType.LASTSCHRIFT;

            else if ((readMethod == TransactionData.EntryMode.MagneticStripe) && (track1.length() > 0))
            {
                // Unmatched stripe data still yields a type, chosen by whether track2 is present.
                if (track2.length() > 0)
                    return PaymentType.UNKNOWN_WITH_TRACK_2_AND_3;

                return PaymentType.UNKNOWN_WITH_TRACK_2_ONLY;

            }
            else return PaymentType.UNSET;
        }
        else if (mode == CardMode.CUSTOMER)
        {
            // CUSTOMER mode needs at least three characters, so "123" is a customer card and "12"
            // is UNSET.
            if (pan.length() > 2)
                return PaymentType.CUSTOMER_CARD;

            else return PaymentType.UNSET;
        }
        else if (mode == CardMode.VANILLA)
        {
            return PaymentType.VANILLA;
        }
        else return PaymentType.UNSET;
    }

    public String getReceipt()
    {
        return receipt;
    }

    public TransactionData.EntryMode getReadMethod()
    {
        return readMethod;
    }

    /**
     * For manual entry the stored value is returned unchecked. For a stripe read, the four
     * characters after the first '=' in track1 are read as YYMM and returned as MMYY. For example,
     * "=2512" gives 12*100 + 25 = 1225. Bar-code reads, unmatched types, a missing '=' and
     * non-numeric digits all give 0.
     */
    public int getExpiry()
    {
        if (readMethod == TransactionData.EntryMode.Manual)
            return manualExpiry;

        else if (readMethod != TransactionData.EntryMode.MagneticStripe)
            return 0;

        else if (isPaymentCard() ||
                (getCardType() == PaymentType.LASTSCHRIFT) ||
                (getCardType() == PaymentType.V_PAY))
        {
            // the four digits after the '=' separator hold the expiry as YYMM
            int start = track1.indexOf('=', 0);
            // Requiring five characters from the '=' onward keeps start+5 within the string.
            if ((start >= 0) && ((track1.length() - start) >= 5))
            {
                String text = track1.substring(start + 1, start + 5);
                if (text.length() != 4)
                    return 0;

                else
                {
                    int month;
                    int year;
                    try
                    {
                        month = Integer.parseInt(text.substring(2, 4));
                        year = Integer.parseInt(text.substring(0, 2));
                    }
                    catch (java.lang.NumberFormatException e)
                    {
                        return 0;
                    }

                    int exp = month * 100;
                    year = year % 100;
                    exp += year;

                    return exp;
                }
            }
            else return 0;
        }
        else return 0;
    }

    /**
     * Takes track2 from index 4 up to the first '=' at or after index 4, or to the end if there is
     * none. Example: "000012345678=0123456789" gives "12345678". A '=' exactly at index 4 gives
     * "".
     */
    String getInstituteNumber()
    {
        String ret = "";

        if ((getCardType() == PaymentType.LASTSCHRIFT) || (getCardType() == PaymentType.V_PAY))
        {
            if (track2.length() < 23)
                ret = "";
            else
            {
                int index = track2.indexOf('=', 4);

                if (index < 0)
                    index = track2.length();

                if (index <= 4)
                    ret = "";
                else
                {
                    String text = track2.substring(4, index);
                    ret = text;
                }
            }
        }

        return ret;
    }

    /**
     * For a stripe read the number is the part of track1 before the first '=', and only when
     * isPaymentCard holds. A missing '=' or one at index 0 gives "".
     */
    public String getPan()
    {
        if (readMethod == TransactionData.EntryMode.Manual)
            return pan;

        else if ((readMethod == TransactionData.EntryMode.MagneticStripe) && isPaymentCard())
        {
            int index = track1.indexOf('=', 0);

            if (index <= 0)
                return "";

            else
            {
                String text = track1.substring(0, index);

                return text;
            }
        }
        else if (readMethod == TransactionData.EntryMode.BarCode)
            return pan;

        else return "";
    }

    public String getTrack1()
    {
        return track1;
    }

    public String getTrack2()
    {
        return track2;
    }

    public boolean isPaymentCard()
    {
        return TransactionData.isCreditCard(getCardType());
    }

    public boolean canSendTrack2()
    {
        // False only for V_PAY_WITH_TRACK_2_ONLY.
        if (getCardType() == PaymentType.V_PAY_WITH_TRACK_2_ONLY)
            return false;
        else return true;
    }

    /**
     * Walks the number from its last digit leftwards, doubling every second digit and adding a
     * doubled value's two digits, so 8 gives 16, which counts as 7. The total must be divisible by
     * 10. Example: "18" sums 8 + 2 = 10 and passes, while "19" sums 11 and fails. Fewer than two
     * characters or any non-digit fails.
     */
    public boolean isLuhnValid()
    {
        boolean ret = true;
        final String pan = getPan();
        final int length = pan.length();

        int OddEven = 1;
        int sum = 0;
        int i = length - 1;
        if (i >= 1)
        {
            while (i >= 0)
            {
                int val = pan.charAt(i);
                if ((val < '0') || (val > '9'))
                {
                    ret = false;
                    break;
                }

                else
                {
                    val -= '0';
                    val *= OddEven;
                    if (val > 9)
                    {
                        int tens = val / 10;
                        val %= 10;
                        val += tens;
                    }

                    sum += val;
                    if (OddEven == 1)
                        OddEven = 2;
                    else OddEven = 1;
                }
                i--;
            }
        }
        else ret = false;

        if (ret == true)
        {
            if (sum % 10 != 0)
                ret = false;
        }

        return ret;
    }

    /**
     * Switches to CUSTOMER mode with the scanned text as pan; manualExpiry is left as it is.
     */
    public void setBarCode(String pan)
    {
        this.track1 = "";
        this.track2 = "";
        this.readMethod = TransactionData.EntryMode.BarCode;
        this.pan = pan;
        this.mode = CardMode.CUSTOMER;
    }

    public void setReceipt(String receipt)
    {
        this.receipt = receipt;
    }

    /**
     * Clears the tracks but keeps pan, so number and expiry can be set in either order.
     */
    public void setManualExpiry(int manualExpiry)
    {
        this.track1 = "";
        this.track2 = "";
        this.readMethod = TransactionData.EntryMode.Manual;
        this.manualExpiry = manualExpiry;
    }

    /**
     * Keeps manualExpiry, so number and expiry can be set in either order.
     */
    public void setManualPan(String pan)
    {
        this.track1 = "";
        this.track2 = "";
        this.readMethod = TransactionData.EntryMode.Manual;
        this.pan = pan;
    }


    /**
     * Keeps track2, so both tracks can be set one after the other in either order.
     */
    public void setTrack1(String track1)
    {
        this.pan = "";
        this.manualExpiry = 0;
        this.readMethod = TransactionData.EntryMode.MagneticStripe;
        this.track1 = track1;
    }

    /**
     * Set alone with an empty track1, this makes getCardType return UNKNOWN_WITH_TRACK_3_ONLY.
     */
    public void setTrack2(String track2)
    {
        this.pan = "";
        this.manualExpiry = 0;
        this.readMethod = TransactionData.EntryMode.MagneticStripe;
        this.track2 = track2;
    }
}
