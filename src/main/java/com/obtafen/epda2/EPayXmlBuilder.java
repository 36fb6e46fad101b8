/*
 * Builds XML request strings for an ePay service from a TransactionData object. The two public
 * entry points, buildMessage and buildRequest, switch on data.getCommandName() and hand off to one
 * private builder per message kind; an unmatched command yields an empty string. Each builder
 * first checks has/isValid predicates on data and returns an empty string if they fail. Otherwise
 * it writes an <ePay> opening tag with avc, client id, password, auth code and version, appends
 * optional child elements in a fixed order, and closes the tag. Helpers render the tour, GPS and
 * record-list blocks, and text values go through DataUtils.escapeXml.
 */
package com.obtafen.epda2;

import com.obtafen.ip30.core.GpsData;
import com.obtafen.util.DataUtils;

import java.util.Locale;

/**
 * Keeps no fields and has only static methods, so calls share no state within this class.
 */
public class EPayXmlBuilder {

  /**
   * Maps a card type to the text for <CardType>. PaymentType.VANILLA gives "VANILLA"; every other
   * value, null included, gives null, and buildPaymentMessage then leaves the element out.
   */
  private static String cardTypeName (PaymentType cardType) {
    String cardTypeName = null;
    if (cardType == PaymentType.VANILLA) cardTypeName = "VANILLA";
    return cardTypeName;
  }
  
  /**
   * Serves the PaymentCompletely, PurchaseAtOwnRisk, PaymentForeignTerminal and Reservation routes
   * through its two wrappers. track2, track3 and cvc are tested with length(), so they must be
   * non-null; an empty string omits the element. The version parameter is not a version name but a
   * raw fragment, appended after BookingText.
   */
  private static String buildPaymentMessage (int specVersion, String versionName, TransactionData data,
                                             String track2, String track3, String cvc, 
                                             String version, String password)
  {
    StringBuilder  msg = new StringBuilder();

    // All three predicates must hold, otherwise the method returns an empty string, which
    // buildRequest passes on unchanged.
    if (data.hasTerminalName() && data.hasAuthCode() && data.hasValidDiscount()) {
      // Action is whatever command routed here, so one builder serves several actions. RequestID
      // comes from getAuthCode, and Version is "ePOS " plus versionName, so versionName "2.1"
      // gives "ePOS 2.1".
      msg.append(String.format(Locale.US, "<ePay specversion=\"0100\" Avc=\"%d\" Action=\"%s\" ClientID=\"%s\" Password=\"%s\" " + 
                               "DeviceType=\"ePDA\" RequestID=\"%s\" Version=\"%s\">\n",
                               specVersion,
                         DataUtils.escapeXml(data.getCommandName()), DataUtils.escapeXml(data.getClientId()),
                         DataUtils.escapeXml(password), DataUtils.escapeXml(data.getAuthCode()),
                               DataUtils.escapeXml(buildVersionString(versionName))));
      // The getDiscount value is written unconditionally as <Amount>, relying on the
      // hasValidDiscount guard above. Locale.US keeps the %d digits ASCII regardless of the
      // default locale.
      msg.append(String.format(Locale.US, "<Amount>%d</Amount>\n", data.getDiscount()));
  
      if (data.hasValidMaxAmount())
        msg.append(String.format(Locale.US, "<Tip>%d</Tip>\n", data.getMaxAmount()));
      
      // Currency is always written, escaped, whatever getCurrencyCode returns.
      msg.append(String.format("<Currency>%s</Currency>\n", DataUtils.escapeXml(data.getCurrencyCode())));
  
      if (data.hasValidBatchNumber())
        msg.append(String.format(Locale.US, "<VAT>%d</VAT>\n", data.getBatchNumber()));
  
      // A leading ';' and trailing '?' are added here, so "1234=5678" becomes
      // <Track2>;1234=5678?</Track2>. If the caller's text already includes them, they appear
      // twice.
      if (track2.length() > 0)
        msg.append(String.format("<Track2>;%s?</Track2>\n", DataUtils.escapeXml(track2)));
  
      if (track3.length() > 0)
        msg.append(String.format("<Track3>;%s?</Track3>\n", DataUtils.escapeXml(track3)));
  
      if (cvc.length() > 0)
        msg.append(String.format("<CVC>%s</CVC>\n", DataUtils.escapeXml(cvc)));
  
      if (data.hasValidCardNumber())
        msg.append(String.format("<CardNumber>%s</CardNumber>\n", DataUtils.escapeXml(data.getCardNumber())));
  
      // Writes month then year, each zero-padded to at least two digits. Month 3 and year 27 give
      // "0327", but year 2027 would give "032027", because %02d only sets a minimum width.
      if (data.hasValidExpiryDate()) {
        msg.append(String.format(Locale.US, "<CardExp>%02d%02d</CardExp>\n",
                                 data.getExpiryMonth(), data.getExpiryYear()));
      }

      // Requires both isSupportedCard and a non-null name from cardTypeName, so a supported card
      // of any type other than VANILLA still gets no <CardType>.
      if (data.isSupportedCard()) {
        String cardType = cardTypeName(data.getCardType());
        if (cardType != null)
          msg.append(String.format("<CardType>%s</CardType>\n", DataUtils.escapeXml(cardType)));
      }
      
      // This and the next three blocks map getters to differently named tags: hint to myPOSRefID,
      // remark to myPOSCardBrand, reason to myPOSTerminalID, and title to myPOSApprovalCode. Each
      // is written only when its has-predicate is true.
      if (data.hasHint())
        msg.append(String.format("<myPOSRefID>%s</myPOSRefID>\n", DataUtils.escapeXml(data.getHint())));
      
      if (data.hasRemarkText()) 
        msg.append(String.format("<myPOSCardBrand>%s</myPOSCardBrand>\n", DataUtils.escapeXml(data.getRemark())));

      if (data.hasReason()) 
        msg.append(String.format("<myPOSTerminalID>%s</myPOSTerminalID>\n", DataUtils.escapeXml(data.getReason())));

      if (data.hasReceiptTitle())
        msg.append(String.format("<myPOSApprovalCode>%s</myPOSApprovalCode>\n", DataUtils.escapeXml(data.getTitle())));

      if (data.hasFooter())
        msg.append(String.format("<TelephoneNumber>%s</TelephoneNumber>\n", DataUtils.escapeXml(data.getFooter())));

      // PaymentForeignTerminal always gets a BookingText: the escaped note followed by a fixed
      // suffix, or a fixed text when there is no note. Other commands get one only when a note
      // exists. equals is called on getCommandName, so it must be non-null.
      if (data.getCommandName().equals("PaymentForeignTerminal")) {
        String bookingText;
        if (data.hasNoteText())
          bookingText = String.format("<BookingText>%s Fremdgerät</BookingText>\n", DataUtils.escapeXml(data.getNote()));
        else
          bookingText = String.format("<BookingText>Kartenzahlung Fremdgerät</BookingText>\n");
        msg.append(bookingText);
      }
      else if (data.hasNoteText()) {
        String bookingText = String.format("<BookingText>%s</BookingText>\n", DataUtils.escapeXml(data.getNote()));
        msg.append(bookingText);
      }
  
      // Appended verbatim with no escaping plus a newline, so any markup in it becomes child
      // content of <ePay>. Null leaves it out.
      if (version != null) {
        msg.append(version);
        msg.append("\n");
      }
  
      if (data.hasShortTerminalName())
        msg.append(String.format("<DriverID>%s</DriverID>\n", DataUtils.escapeXml(data.getCashierId())));

      if (data.hasMerchantIdSet())
        msg.append(String.format("<MtaxRecord>%s</MtaxRecord>\n", DataUtils.escapeXml(data.getMerchantId())));

      // tourBeginXml re-validates the time with TransactionData.isValidStartTime and can still
      // return an empty string. So hasValidElapsed alone does not guarantee a <TourBeginUtc>
      // element.
      if (data.hasValidElapsed())
        msg.append(tourBeginXml(data.getElapsedMillis(), data.getStartLocation()));

      if (data.hasValidLastTimestamp())
        msg.append(tourEndXml(data.getLastTimestamp(), data.getEndLocation()));

      if (data.hasComment())
        msg.append(String.format("<Comment>%s</Comment>\n", DataUtils.escapeXml(data.getReference())));

      // The closing tag gets no trailing newline, unlike each element before it; the other
      // builders end the same way.
      msg.append("</ePay>");
    }
    else
      msg.setLength(0);
    
    // On the failed-guard path nothing was appended, so this returns an empty string.
    return msg.toString();
  }

  /**
   * Builds a Cancel request that refers to an earlier transaction by its trace number instead of
   * carrying card data. Action is the literal "Cancel" here, not taken from getCommandName.
   */
  private static String buildCancelMessage (int specVersion, String versionName, TransactionData data, String password)
  {
    StringBuilder  msg = new StringBuilder();

    // isValidTraceNumber takes the place of the amount check used by payments, since no <Amount>
    // is sent.
    if (data.hasTerminalName() && data.hasAuthCode() && data.isValidTraceNumber()) {
      msg.append(String.format(Locale.US, "<ePay specversion=\"0100\" Avc=\"%d\" Action=\"Cancel\" ClientID=\"%s\" Password=\"%s\" " + 
                               "DeviceType=\"ePDA\" RequestID=\"%s\" Version=\"%s\">\n",
                               specVersion,
                               DataUtils.escapeXml(data.getClientId()), DataUtils.escapeXml(password),
                               DataUtils.escapeXml(data.getAuthCode()),
                               DataUtils.escapeXml(buildVersionString(versionName))));
      // getTraceNumber is sent as <ClientTAID>, the only body element written unconditionally.
      msg.append(String.format(Locale.US, "<ClientTAID>%d</ClientTAID>\n", data.getTraceNumber()));
      
      if (data.hasFooter())
        msg.append(String.format("<TelephoneNumber>%s</TelephoneNumber>\n", DataUtils.escapeXml(data.getFooter())));

      if (data.hasNoteText())
        msg.append(String.format("<BookingText>%s</BookingText>\n", DataUtils.escapeXml(data.getNote())));

      if (data.hasShortTerminalName())
        msg.append(String.format("<DriverID>%s</DriverID>\n", DataUtils.escapeXml(data.getCashierId())));
      
      if (data.hasComment())
        msg.append(String.format("<Comment>%s</Comment>\n", DataUtils.escapeXml(data.getReference())));
      
      if (data.hasHint())
        msg.append(String.format("<myPOSRefID>%s</myPOSRefID>\n", DataUtils.escapeXml(data.getHint())));
      
      if (data.hasRemarkText()) 
        msg.append(String.format("<myPOSCardBrand>%s</myPOSCardBrand>\n", DataUtils.escapeXml(data.getRemark())));

      if (data.hasReason()) 
        msg.append(String.format("<myPOSTerminalID>%s</myPOSTerminalID>\n", DataUtils.escapeXml(data.getReason())));

      if (data.hasReceiptTitle())
        msg.append(String.format("<myPOSApprovalCode>%s</myPOSApprovalCode>\n", DataUtils.escapeXml(data.getTitle())));

      msg.append("</ePay>");
    }
    else
      msg.setLength(0);
    
    return msg.toString();
  }

  /**
   * Uses the same header and the same amount, tip, currency and VAT sequence as
   * buildPaymentMessage. It writes no track, CVC, card, myPOS or raw-fragment elements.
   */
  private static String buildPaymentCashOnlineMessage (int specVersion, String versionName, TransactionData data, String password)
  {
    StringBuilder  msg = new StringBuilder();

    if (data.hasTerminalName() && data.hasAuthCode() && data.hasValidDiscount()) {
      msg.append(String.format(Locale.US, "<ePay specversion=\"0100\" Avc=\"%d\" Action=\"%s\" ClientID=\"%s\" Password=\"%s\" " + 
                               "DeviceType=\"ePDA\" RequestID=\"%s\" Version=\"%s\">\n",
                               specVersion,
                               DataUtils.escapeXml(data.getCommandName()), DataUtils.escapeXml(data.getClientId()),
                               DataUtils.escapeXml(password), DataUtils.escapeXml(data.getAuthCode()),
                               DataUtils.escapeXml(buildVersionString(versionName))));
      msg.append(String.format(Locale.US, "<Amount>%d</Amount>\n", data.getDiscount()));
  
      if (data.hasValidMaxAmount())
        msg.append(String.format(Locale.US, "<Tip>%d</Tip>\n", data.getMaxAmount()));
      
      msg.append(String.format("<Currency>%s</Currency>\n", DataUtils.escapeXml(data.getCurrencyCode())));
  
      if (data.hasValidBatchNumber())
        msg.append(String.format(Locale.US, "<VAT>%d</VAT>\n", data.getBatchNumber()));
  
      if (data.hasFooter())
        msg.append(String.format("<TelephoneNumber>%s</TelephoneNumber>\n", DataUtils.escapeXml(data.getFooter())));

      if (data.hasNoteText())
        msg.append(String.format("<BookingText>%s</BookingText>\n", DataUtils.escapeXml(data.getNote())));

      if (data.hasShortTerminalName())
        msg.append(String.format("<DriverID>%s</DriverID>\n", DataUtils.escapeXml(data.getCashierId())));

      if (data.hasMerchantIdSet())
        msg.append(String.format("<MtaxRecord>%s</MtaxRecord>\n", DataUtils.escapeXml(data.getMerchantId())));

      if (data.hasValidElapsed())
        msg.append(tourBeginXml(data.getElapsedMillis(), data.getStartLocation()));

      if (data.hasValidLastTimestamp())
        msg.append(tourEndXml(data.getLastTimestamp(), data.getEndLocation()));

      if (data.hasComment())
        msg.append(String.format("<Comment>%s</Comment>\n", DataUtils.escapeXml(data.getReference())));

      msg.append("</ePay>");
    }
    else
      msg.setLength(0);
    
    return msg.toString();
  }

  /**
   * Requires only terminal name and auth code. Every body element except <Currency> is optional.
   */
  private static String buildCloseBatchMessage (int specVersion, String versionName, TransactionData data, String password)
  {
    StringBuilder  msg = new StringBuilder();

    if (data.hasTerminalName() && data.hasAuthCode()) {
      msg.append(String.format(Locale.US, "<ePay specversion=\"0100\" Avc=\"%d\" Action=\"CloseBatch\" ClientID=\"%s\" Password=\"%s\" DeviceType=\"ePDA\" RequestID=\"%s\" Version=\"%s\">\n",
                               specVersion,
                         DataUtils.escapeXml(data.getClientId()), DataUtils.escapeXml(password),
                               DataUtils.escapeXml(data.getAuthCode()),
                               DataUtils.escapeXml(buildVersionString(versionName))));
  
      if (data.hasValidForeignAmount())
        msg.append(String.format(Locale.US, "<OdometerReading>%d</OdometerReading>\n", data.getForeignAmount()));
      
      // getTotal is split by integer division into a whole part and one decimal, and the rest is
      // dropped. 12345 gives 12 and 3, so "12.3"; 12399 also gives "12.3"; 950 gives "0.9".
      if (data.hasValidTotal())
        msg.append(String.format(Locale.US, "<TaximeterKmValue>%d.%d</TaximeterKmValue>\n",
                                 data.getTotal() / 1000, data.getTotal() / 100 % 10));
      
      // DataUtils.formatCents decides the textual form of getBalance; its result is inserted
      // without escapeXml.
      if (data.hasValidBalance())
        msg.append(String.format("<TaximeterAmountTotal>%s</TaximeterAmountTotal>\n", DataUtils.formatCents(data.getBalance())));
      
      msg.append(String.format("<Currency>%s</Currency>\n", DataUtils.escapeXml(data.getCurrencyCode())));
  
      if (data.hasShortTerminalName())
        msg.append(String.format("<DriverID>%s</DriverID>\n", DataUtils.escapeXml(data.getCashierId())));

      if (data.hasMerchantIdSet())
        msg.append(String.format("<MtaxRecord>%s</MtaxRecord>\n", DataUtils.escapeXml(data.getMerchantId())));

      if (data.hasComment())
        msg.append(String.format("<Comment>%s</Comment>\n", DataUtils.escapeXml(data.getReference())));

      // wrapRecordLines chunks the status text into <i> lines inside <MTaxRecordList040B>. The
      // newline after the opening tag is needed because each <i> line only ends with one, so every
      // element sits on its own line.
      if (data.hasStatusText()) {
        String data040B = wrapRecordLines(data.getStatusText());
        msg.append(String.format("<MTaxRecordList040B>\n%s</MTaxRecordList040B>\n", data040B));
      }

      // Passes null as type, so the block opens as plain <Location>. gpsLocationXml checks
      // location.Valid() on its own and returns an empty string when it fails, so this can still
      // add nothing after hasValidLocation.
      if (data.hasValidLocation()) {
        String locationXml = gpsLocationXml(data.getLocation(), "Location", null);
        msg.append(String.format("%s", locationXml));
      }

      msg.append("</ePay>");
    }
    else
      msg.setLength(0);
    
    return msg.toString();
  }
  
  /**
   * Reached only through buildMessage. Only hasTerminalName is checked, yet RequestID is still
   * filled from getAuthCode.
   */
  private static String buildForwardReceiptsMessage (int specVersion, String versionName, TransactionData data, String password)
  {
    StringBuilder  msg = new StringBuilder();
    
    if (data.hasTerminalName()) {
      msg.append(String.format(Locale.US, "<ePay specversion=\"0100\" Avc=\"%d\" Action=\"%s\" ClientID=\"%s\" Password=\"%s\" " + 
                               "DeviceType=\"ePDA\" RequestID=\"%s\" Version=\"%s\">\n",
                               specVersion,
                               DataUtils.escapeXml("ForwardReceipts"), DataUtils.escapeXml(data.getClientId()),
                               DataUtils.escapeXml(password), DataUtils.escapeXml(data.getAuthCode()),
                               DataUtils.escapeXml(buildVersionString(versionName))));

      // The getSignature value is written into the <EMail> element.
      if (data.hasSignature())
        msg.append(String.format("<EMail>%s</EMail>\n", DataUtils.escapeXml(data.getSignature())));

      if (data.hasShortTerminalName())
        msg.append(String.format("<DriverID>%s</DriverID>\n", DataUtils.escapeXml(data.getCashierId())));

      if (data.hasComment())
        msg.append(String.format("<Comment>%s</Comment>\n", DataUtils.escapeXml(data.getReference())));

      msg.append("</ePay>");
    }
    else
      msg.setLength(0);

    return msg.toString();
  }
  
  /**
   * Like ForwardReceipts, only hasTerminalName gates the request; the body holds at most driver
   * and comment.
   */
  private static String buildGetReceiptHeaderMessage (int specVersion, String versionName, TransactionData data, String password)
  {
    StringBuilder  msg = new StringBuilder();

    if (data.hasTerminalName()) {
      msg.append(String.format(Locale.US, "<ePay specversion=\"0100\" Avc=\"%d\" Action=\"GetReceiptHeader\" ClientID=\"%s\" Password=\"%s\" DeviceType=\"ePDA\" RequestID=\"%s\" Version=\"%s\">\n",
                               specVersion,
                               DataUtils.escapeXml(data.getClientId()), DataUtils.escapeXml(password),
                               DataUtils.escapeXml(data.getAuthCode()),
                               DataUtils.escapeXml(buildVersionString(versionName))));

      if (data.hasShortTerminalName())
        msg.append(String.format("<DriverID>%s</DriverID>\n", DataUtils.escapeXml(data.getCashierId())));

      if (data.hasComment())
        msg.append(String.format("<Comment>%s</Comment>\n", DataUtils.escapeXml(data.getReference())));

      msg.append("</ePay>");
    }
    else
      msg.setLength(0);

    return msg.toString();
  }
  
  /**
   * Requests a receipt for an amount and optional tip, keyed by the auth code in RequestID.
   */
  private static String buildGetReceiptMessage (int specVersion, String versionName, TransactionData data, String password)
  {
    StringBuilder  msg = new StringBuilder();

    if (data.hasTerminalName() && data.hasAuthCode()) {
      msg.append(String.format(Locale.US, "<ePay specversion=\"0100\" Avc=\"%d\" Action=\"GetReceipt\" ClientID=\"%s\" Password=\"%s\" " + 
                               "DeviceType=\"ePDA\" RequestID=\"%s\" Version=\"%s\">\n",
                               specVersion,
                               DataUtils.escapeXml(data.getClientId()), DataUtils.escapeXml(password),
                               DataUtils.escapeXml(data.getAuthCode()),
                               DataUtils.escapeXml(buildVersionString(versionName))));
      
      // Amount is written without a hasValidDiscount check, unlike the payment builders, so
      // whatever getDiscount returns is sent.
      String amountXml = String.format(Locale.US, "<Amount>%d</Amount>\n", data.getDiscount());
      msg.append(amountXml);
      if (data.hasValidMaxAmount())
        msg.append(String.format(Locale.US, "<Tip>%d</Tip>\n", data.getMaxAmount()));
  
      if (data.hasShortTerminalName())
        msg.append(String.format("<DriverID>%s</DriverID>\n", DataUtils.escapeXml(data.getCashierId())));

      if (data.hasComment())
        msg.append(String.format("<Comment>%s</Comment>\n", DataUtils.escapeXml(data.getReference())));

      msg.append("</ePay>");
    }
    else
      msg.setLength(0);

    return msg.toString();
  }
  
  /**
   * The smallest request, a header plus an optional <DriverID>. Action is the literal
   * "GetSettings", and only buildMessage routes here.
   */
  private static String buildGetSettingsMessage (int specVersion, String versionName, TransactionData data, String password)
  {
    StringBuilder msg = new StringBuilder();

    if (data.hasTerminalName()) {
      msg.append(String.format(Locale.US, "<ePay specversion=\"0100\" Avc=\"%d\" Action=\"%s\" ClientID=\"%s\" Password=\"%s\" " +
                               "DeviceType=\"ePDA\" RequestID=\"%s\" Version=\"%s\">\n",
                               specVersion,
                               DataUtils.escapeXml("GetSettings"), DataUtils.escapeXml(data.getClientId()),
                               DataUtils.escapeXml(password), DataUtils.escapeXml(data.getAuthCode()),
                               DataUtils.escapeXml(buildVersionString(versionName))));

      if (data.hasShortTerminalName())
        msg.append(String.format("<DriverID>%s</DriverID>\n", DataUtils.escapeXml(data.getCashierId())));

      msg.append("</ePay>");
    }
    else
      msg.setLength(0);

    return msg.toString();
  }

  /**
   * Returns an empty string for an invalid location; otherwise it returns an element named tag
   * with optional attribute text type. location must be non-null. Latitude and longitude use %f
   * with Locale.US, giving six decimals and a dot, so 48.1 becomes "48.100000".
   */
  private static String gpsLocationXml (GpsData location, String tag, String type)
  {
    StringBuilder msg = new StringBuilder();

    if (location.Valid()) {
      // type is inserted unescaped as attribute text. Tag "Location" with type Type="start" gives
      // <Location Type="start">.
      msg.append(type != null ? String.format("<%s %s>\n", tag, type) : String.format("<%s>\n", tag));
      msg.append(String.format(Locale.US, "<Latitude>%f</Latitude>\n", location.lat));
      msg.append(String.format(Locale.US, "<Longitude>%f</Longitude>\n", location.lon));
      msg.append(String.format("<Utc>%s</Utc>\n", DataUtils.formatTimestamp(location.timeUtc)));
      msg.append(String.format("</%s>\n", tag));
    }

    return msg.toString();
  }

  /**
   * Passes straight through to buildPaymentMessage, where extraData becomes its version parameter.
   */
  private static String buildPaymentCompletelyMessage (int specVersion, String versionName, TransactionData data,
                                                       String track2, String track3, String cvc,
                                                       String extraData, String password)
  {
    return buildPaymentMessage(specVersion, versionName, data, track2, track3, cvc, extraData, password);
  }

  /**
   * Passes straight through in the same way. Reservation gets the same element set as the payment
   * commands, and only Action differs.
   */
  private static String buildReservationMessage (int specVersion, String versionName, TransactionData data,
                                                 String track2, String track3, String cvc,
                                                 String extraData, String password)
  {
    return buildPaymentMessage(specVersion, versionName, data, track2, track3, cvc, extraData, password);
  }

  /**
   * Builds the ReservationBooking request. It needs a valid trace number and amount, sends
   * <ClientTAID> first, then amount, tip, currency and the metadata elements, and carries no card
   * data.
   */
  private static String buildReservationBookingMessage (int specVersion, String versionName, TransactionData data,
                                                        String password)
  {
    StringBuilder msg = new StringBuilder();

    if (data.hasTerminalName() && data.hasAuthCode() && data.isValidTraceNumber() && data.hasValidDiscount()) {
      msg.append(String.format(Locale.US, "<ePay specversion=\"0100\" Avc=\"%d\" Action=\"ReservationBooking\" ClientID=\"%s\" Password=\"%s\" DeviceType=\"ePDA\" RequestID=\"%s\" Version=\"%s\">\n",
                               specVersion,
                               DataUtils.escapeXml(data.getClientId()), DataUtils.escapeXml(password),
                               DataUtils.escapeXml(data.getAuthCode()),
                               DataUtils.escapeXml(buildVersionString(versionName))));
      msg.append(String.format(Locale.US, "<ClientTAID>%d</ClientTAID>\n", data.getTraceNumber()));
      msg.append(String.format(Locale.US, "<Amount>%d</Amount>\n", data.getDiscount()));
      if (data.hasValidMaxAmount())
        msg.append(String.format(Locale.US, "<Tip>%d</Tip>\n", data.getMaxAmount()));
      msg.append(String.format("<Currency>%s</Currency>\n", DataUtils.escapeXml(data.getCurrencyCode())));
      if (data.hasValidBatchNumber())
        msg.append(String.format(Locale.US, "<VAT>%d</VAT>\n", data.getBatchNumber()));
      if (data.hasFooter())
        msg.append(String.format("<TelephoneNumber>%s</TelephoneNumber>\n", DataUtils.escapeXml(data.getFooter())));
      if (data.hasNoteText())
        msg.append(String.format("<BookingText>%s</BookingText>\n", DataUtils.escapeXml(data.getNote())));
      if (data.hasShortTerminalName())
        msg.append(String.format("<DriverID>%s</DriverID>\n", DataUtils.escapeXml(data.getCashierId())));
      if (data.hasMerchantIdSet())
        msg.append(String.format("<MtaxRecord>%s</MtaxRecord>\n", DataUtils.escapeXml(data.getMerchantId())));
      if (data.hasValidElapsed())
        msg.append(tourBeginXml(data.getElapsedMillis(), data.getStartLocation()));
      if (data.hasValidLastTimestamp())
        msg.append(tourEndXml(data.getLastTimestamp(), data.getEndLocation()));
      if (data.hasComment())
        msg.append(String.format("<Comment>%s</Comment>\n", DataUtils.escapeXml(data.getReference())));
      msg.append("</ePay>");
    }
    else
      msg.setLength(0);

    return msg.toString();
  }

  /**
   * Action comes from getCommandName, which is "MTaxOnly" when reached via buildRequest. The body
   * carries only driver, record, record list, tour and comment data.
   */
  private static String buildMTaxOnlyMessage (int specVersion, String versionName, TransactionData data,
                                              String password)
  {
    StringBuilder msg = new StringBuilder();

    if (data.hasTerminalName() && data.hasAuthCode()) {
      msg.append(String.format(Locale.US, "<ePay specversion=\"0100\" Avc=\"%d\" Action=\"%s\" " +
                               "ClientID=\"%s\" Password=\"%s\" DeviceType=\"ePDA\" RequestID=\"%s\" Version=\"%s\">\n",
                               specVersion,
                               DataUtils.escapeXml(data.getCommandName()), DataUtils.escapeXml(data.getClientId()),
                               DataUtils.escapeXml(password), DataUtils.escapeXml(data.getAuthCode()),
                               DataUtils.escapeXml(buildVersionString(versionName))));

      if (data.hasShortTerminalName())
        msg.append(String.format("<DriverID>%s</DriverID>\n", DataUtils.escapeXml(data.getCashierId())));
      if (data.hasMerchantIdSet())
        msg.append(String.format("<MtaxRecord>%s</MtaxRecord>\n", DataUtils.escapeXml(data.getMerchantId())));
      if (data.hasStatusText()) {
        String data040B = wrapRecordLines(data.getStatusText());
        msg.append(String.format("<MTaxRecordList040B>\n%s</MTaxRecordList040B>\n", data040B));
      }
      if (data.hasValidElapsed())
        msg.append(tourBeginXml(data.getElapsedMillis(), data.getStartLocation()));
      if (data.hasValidLastTimestamp())
        msg.append(tourEndXml(data.getLastTimestamp(), data.getEndLocation()));
      if (data.hasComment())
        msg.append(String.format("<Comment>%s</Comment>\n", DataUtils.escapeXml(data.getReference())));
      msg.append("</ePay>");
    }
    else
      msg.setLength(0);

    return msg.toString();
  }

  /**
   * Entry point for six commands that need no card data. Unlisted commands, including payments and
   * Cancel, return an empty string, as do listed ones whose builder guard fails, so the result
   * alone does not show which case occurred.
   */
  static public String buildMessage (int avc, String version, TransactionData data, String password)
  {
    String msg = "";
    if (data.getCommandName().equals("CloseBatch")) {
      msg = buildCloseBatchMessage(avc, version, data, password);
    }
    else if (data.getCommandName().equals("GetReceipt")) {
      msg = buildGetReceiptMessage(avc, version, data, password);
    }
    else if (data.getCommandName().equals("GetReceiptHeader")) {
      msg = buildGetReceiptHeaderMessage(avc, version, data, password);
    }
    else if (data.getCommandName().equals("PaymentCashOnline")) {
      msg = buildPaymentCashOnlineMessage(avc, version, data, password);
    }
    else if (data.getCommandName().equals("ForwardReceipts")) {
      msg = buildForwardReceiptsMessage(avc, version, data, password);
    }
    else if (data.getCommandName().equals("GetSettings")) {
      msg = buildGetSettingsMessage(avc, version, data, password);
    }

    return msg;
  }

  /**
   * Entry point for the payment, reservation, cancel and MTaxOnly flows, plus four commands that
   * buildMessage also routes; ForwardReceipts and GetSettings are not routed here. track2, track3
   * and cvc are used only by the payment and reservation routes, which need them non-null.
   */
  public static String buildRequest (int avc, String version, TransactionData data,
                                     String track2, String track3, String cvc,
                                     String extra, String password)
  {
    String msg = "";
    // Three command names share one builder; Action in the output still records which one was
    // sent.
    if (data.getCommandName().equals("PaymentCompletely") ||
        data.getCommandName().equals("PurchaseAtOwnRisk") ||
        data.getCommandName().equals("PaymentForeignTerminal"))
    {
      msg = buildPaymentCompletelyMessage(avc, version, data, track2, track3, cvc, extra, password);
    }
    else if (data.getCommandName().equals("Cancel")) {
      msg = buildCancelMessage(avc, version, data, password);
    }
    else if (data.getCommandName().equals("Reservation")) {
      msg = buildReservationMessage(avc, version, data, track2, track3, cvc, extra, password);
    }
    else if (data.getCommandName().equals("ReservationBooking")) {
      msg = buildReservationBookingMessage(avc, version, data, password);
    }
    else if (data.getCommandName().equals("CloseBatch")) {
      msg = buildCloseBatchMessage(avc, version, data, password);
    }
    else if (data.getCommandName().equals("GetReceipt")) {
      msg = buildGetReceiptMessage(avc, version, data, password);
    }
    else if (data.getCommandName().equals("GetReceiptHeader")) {
      msg = buildGetReceiptHeaderMessage(avc, version, data, password);
    }
    else if (data.getCommandName().equals("PaymentCashOnline")) {
      msg = buildPaymentCashOnlineMessage(avc, version, data, password);
    }
    else if (data.getCommandName().equals("MTaxOnly")) {
      msg = buildMTaxOnlyMessage(avc, version, data, password);
    }

    return msg;
  }

  /**
   * Prefixes the version name with "ePOS "; by Java string concatenation, a null versionName
   * yields "ePOS null".
   */
  private static String buildVersionString (String versionName)
  {
    return "ePOS " + versionName;
  }

  /**
   * Returns <TourBeginUtc> with the formatted time, followed by a Location block typed "start". It
   * returns an empty string when isValidStartTime rejects the value, and the Location part is
   * empty when the GPS fix is invalid.
   */
  static String tourBeginXml (long elapsedMillis, GpsData location)
  {
    StringBuilder tag = new StringBuilder();

    if (TransactionData.isValidStartTime(elapsedMillis)) {
      tag.append(String.format("<TourBeginUtc>%s</TourBeginUtc>\n", DataUtils.formatTimestamp(elapsedMillis)));
      tag.append(gpsLocationXml(location, "Location", "Type=\"start\""));
    }

    return tag.toString();
  }

  /**
   * Mirrors tourBeginXml, using isValidEndTime and a Location block typed "end"; callers pass
   * getLastTimestamp here.
   */
  static String tourEndXml (long elapsedMillis, GpsData location)
  {
    StringBuilder tag = new StringBuilder();

    if (TransactionData.isValidEndTime(elapsedMillis)) {
      tag.append(String.format("<TourEndUtc>%s</TourEndUtc>\n", DataUtils.formatTimestamp(elapsedMillis)));
      tag.append(gpsLocationXml(location, "Location", "Type=\"end\""));
    }

    return tag.toString();
  }

  // Splits the record data into <i> elements of at most 40 characters each.
  static String wrapRecordLines (String data)
  {
    StringBuilder sb = new StringBuilder();

    final int lineLength = 40;
    int pos = 0;
    while (pos < data.length()) {
      // len is the smaller of 40 and what remains. A 95-character string gives chunks of 40, 40
      // and 15, so three <i> lines; an empty string skips the loop and returns an empty result.
      // data must be non-null.
      int len = Math.min(pos + lineLength, data.length()) - pos;
      // Escaping happens after the split, so a chunk holds up to 40 raw characters and its escaped
      // text may be longer. Splitting first also keeps an entity such as &amp; from being cut in
      // two.
      sb.append(String.format("<i>%s</i>\n", DataUtils.escapeXml(data.substring(pos, pos + len))));
      pos += len;
    }

    return sb.toString();
  }

}
