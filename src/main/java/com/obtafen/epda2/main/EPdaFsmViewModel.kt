package com.obtafen.epda2.main

import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obtafen.epda2.DynamicalStorage
import com.obtafen.epda2.PaymentCard
import com.obtafen.epda2.R
import com.obtafen.epda2.flow.AddressPaymentDialog
import com.obtafen.epda2.flow.AmountFlow
import com.obtafen.epda2.flow.AmountInput
import com.obtafen.epda2.flow.TourTypeFlow
import com.obtafen.epda2.flow.VatFlow
import com.obtafen.epda2.PaymentClient
import com.obtafen.epda2.PaymentType
import com.obtafen.epda2.PhotoParser
import com.obtafen.epda2.ResponseParser
import com.obtafen.epda2.ResultFormatter
import com.obtafen.epda2.TransactionData
import com.obtafen.epda2.settings.ServerIds
import com.obtafen.epda2.settings.Settings
import com.obtafen.epda2.tour.TourStart
import com.obtafen.ip30.core.GpsData
import com.obtafen.ip30.core.ShiftManagement
import com.obtafen.printing.Receipt
import com.obtafen.printing.ReceiptXml
import com.obtafen.taximeter.MessageClassifier
import com.obtafen.taximeter.RecordComparator
import com.obtafen.taximeter.SyncRecord
import com.obtafen.taximeter.TaximeterState
import com.obtafen.taximeter.TripRecord
import com.obtafen.util.DataUtils
import com.obtafen.util.HttpsAsyncClient.Result
import com.obtafen.util.NetworkUtil
import java.io.IOException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The payment and tour state machine of the main screen. Its callers observe the LiveData below:
 * each one acts when a value is set and then calls the clear method named beside it, so that a
 * value redelivered after recreation is not handled twice.
 */
class EPdaFsmViewModel(application: Application) : AndroidViewModel(application) {

    enum class State {
        SHIFT_BREAK_DATA_TRANSMISSION, SHIFT_BREAK_BREAK, SHIFT_SYNCHRONIZATION_DATA_TRANSMISSION,
        SHIFT_DATA_TRANSMISSION, TAXIMETER_START, PURCHASE_START,
        PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE, PURCHASE_WITH_FOREIGN_DEVICE_ENTER_TOUR_TYPE,
        PURCHASE_CARD_ENTER_TOUR_TYPE, PURCHASE_OWN_RISK_CARD_ENTER_TOUR_TYPE,
        PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_BT_CONNECTION,
        PURCHASE_CARD_MYPOS_MINI_RETRY_CONNECTION_TO_DEVICE,
        PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_READY, PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_ACTIVATION,
        PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_MYPOS_ACTIVITY, FUNCTION_PURCHASE_AT_OWN_RISK,
        PURCHASE_CARD_ENTER_AMOUNT, PURCHASE_OWN_RISK_CARD_ENTER_AMOUNT,
        PURCHASE_CARD_ENTER_AMOUNT_WITHOUT_TIP, PURCHASE_OWN_RISK_CARD_ENTER_AMOUNT_WITHOUT_TIP,
        PURCHASE_CARD_CHOOSE_VAT, PURCHASE_OWN_RISK_CARD_CHOOSE_VAT, PURCHASE_CARD_CHOOSE_CDEM,
        PURCHASE_OWN_RISK_CARD_CHOOSE_CDEM, PURCHASE_CARD_MYPOS_A920_WAIT_FOR_MYPOS_A920,
        PURCHASE_CARD_COMMIT_READ_CARD_AGAIN, PURCHASE_OWN_RISK_CARD_COMMIT_READ_CARD_AGAIN,
        PURCHASE_CARD_CONNECTING_CARD_READER, PURCHASE_OWN_RISK_CARD_CONNECTING_CARD_READER,
        PURCHASE_CARD_WAITING_FOR_NFC, PURCHASE_OWN_RISK_CARD_WAITING_FOR_NFC,
        PURCHASE_CARD_READ_CARD, PURCHASE_OWN_RISK_CARD_READ_CARD, PURCHASE_CARD_ENTER_PAN,
        PURCHASE_OWN_RISK_CARD_ENTER_PAN, PURCHASE_CARD_ENTER_CARD_EXPIRE_DATE,
        PURCHASE_OWN_RISK_CARD_ENTER_CARD_EXPIRE_DATE, PURCHASE_CARD_ENTER_CVC,
        PURCHASE_OWN_RISK_CARD_ENTER_CVC, PURCHASE_CARD_SHOW_CARD_INFORMATION,
        PURCHASE_OWN_RISK_CARD_SHOW_CARD_INFORMATION, PURCHASE_CARD_COMMIT_TRANSACTION,
        PURCHASE_OWN_RISK_CARD_COMMIT_TRANSACTION, PURCHASE_CARD_MYPOS_A920_COMMIT_TRANSACTION,
        PURCHASE_CARD_MYPOS_MINI_COMMIT_TRANSACTION, PURCHASE_CARD_DETERMINING_LOCATION,
        PURCHASE_OWN_RISK_CARD_DETERMINING_LOCATION, PURCHASE_CARD_MYPOS_A920_DETERMINING_LOCATION,
        PURCHASE_CARD_MYPOS_MINI_DETERMINING_LOCATION, PURCHASE_CARD_CONNECT,
        PURCHASE_OWN_RISK_CARD_CONNECT, PURCHASE_CARD_MYPOS_A920_CONNECT,
        PURCHASE_CARD_MYPOS_MINI_CONNECT, PURCHASE_CARD_DATA_TRANSMISSION,
        PURCHASE_OWN_RISK_CARD_DATA_TRANSMISSION, PURCHASE_CARD_MYPOS_A920_DATA_TRANSMISSION,
        PURCHASE_CARD_MYPOS_MINI_DATA_TRANSMISSION,
        PURCHASE_CARD_WAITING_FOR_TRANSACTION_COMPLETION,
        PURCHASE_OWN_RISK_CARD_WAITING_FOR_TRANSACTION_COMPLETION,
        PURCHASE_CARD_MYPOS_A920_WAITING_FOR_TRANSACTION_COMPLETION,
        PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_TRANSACTION_COMPLETION, PURCHASE_CARD_AUTHORIZATE,
        PURCHASE_CARD_SETTLE, PURCHASE_OWN_RISK_CARD_SETTLE, PURCHASE_SHOW_RESULT,
        PURCHASE_OWN_RISK_SHOW_RESULT, PURCHASE_CARD_MYPOS_A920_SHOW_RESULT,
        PURCHASE_CARD_MYPOS_MINI_SHOW_RESULT, PURCHASE_CARD_CONFIRM_IDENTITY,
        PURCHASE_OWN_RISK_CARD_CONFIRM_IDENTITY, PURCHASE_CARD_TRANSACTION_FORWARDED,
        PURCHASE_OWN_RISK_CARD_TRANSACTION_FORWARDED, PURCHASE_CARD_COMMIT_PRINT_RECEIPT,
        PURCHASE_OWN_RISK_CARD_COMMIT_PRINT_RECEIPT, PURCHASE_CARD_MYPOS_A920_COMMIT_PRINT_RECEIPT,
        PURCHASE_CARD_MYPOS_MINI_COMMIT_PRINT_RECEIPT, PURCHASE_CARD_RECEIPT_PRINTING,
        PURCHASE_OWN_RISK_CARD_RECEIPT_PRINTING, PURCHASE_CARD_MYPOS_A920_RECEIPT_PRINTING,
        PURCHASE_CARD_MYPOS_MINI_RECEIPT_PRINTING, PURCHASE_CARD_COMMIT_PRINT_COPY_RECEIPT,
        PURCHASE_OWN_RISK_CARD_COMMIT_PRINT_COPY_RECEIPT,
        PURCHASE_CARD_MYPOS_A920_COMMIT_PRINT_COPY_RECEIPT,
        PURCHASE_CARD_MYPOS_MINI_COMMIT_PRINT_COPY_RECEIPT, PURCHASE_CARD_COPY_RECEIPT_PRINTING,
        PURCHASE_OWN_RISK_CARD_COPY_RECEIPT_PRINTING,
        PURCHASE_CARD_MYPOS_A920_COPY_RECEIPT_PRINTING,
        PURCHASE_CARD_MYPOS_MINI_COPY_RECEIPT_PRINTING,
        AUTO_TAXIMETER_SYNCHRONIZATION_CORRECTION_REQUEST_COUNT_DOWN,
        AUTO_TAXIMETER_SYNCHRONIZATION_CONNECT, AUTO_TAXIMETER_SYNCHRONIZATION_DETERMINING_LOCATION,
        AUTO_TAXIMETER_SYNCHRONIZATION_DATA_TRANSMISSION,
        AUTO_TAXIMETER_SYNCHRONIZATION_WAITING_FOR_TRANSACTION_COMPLETION,
        AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_FAULTY_TAXIMETER_MESSAGE,
        AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_RESULT,
        AUTO_TAXIMETER_SYNCHRONIZATION_CHECK_IF_LAST_RECORD,
        AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_REPEAT_MESSAGE,
        AUTO_TAXIMETER_SYNCHRONIZATION_COMMIT_PRINT_RECEIPT,
        AUTO_TAXIMETER_SYNCHRONIZATION_RECEIPT_PRINTING, PURCHASE_CASH_ONLINE_ENTER_AMOUNT,
        PURCHASE_WITH_FOREIGN_DEVICE_ENTER_AMOUNT, PURCHASE_CASH_ONLINE_ENTER_AMOUNT_WITHOUT_TIP,
        PURCHASE_WITH_FOREIGN_DEVICE_ENTER_AMOUNT_WITHOUT_TIP, PURCHASE_CASH_ONLINE_CHOOSE_VAT,
        PURCHASE_WITH_FOREIGN_DEVICE_CHOOSE_VAT, PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION,
        PURCHASE_WITH_FOREIGN_DEVICE_COMMIT_TRANSACTION, PURCHASE_CASH_ONLINE_CONNECT,
        AUTO_PURCHASE_CASH_ONLINE_CONNECT, PURCHASE_WITH_FOREIGN_DEVICE_CONNECT,
        PURCHASE_CASH_ONLINE_DETERMINING_LOCATION, AUTO_PURCHASE_CASH_ONLINE_DETERMINING_LOCATION,
        PURCHASE_WITH_FOREIGN_DEVICE_DETERMINING_LOCATION, PURCHASE_CASH_ONLINE_DATA_TRANSMISSION,
        AUTO_PURCHASE_CASH_ONLINE_DATA_TRANSMISSION, PURCHASE_WITH_FOREIGN_DEVICE_DATA_TRANSMISSION,
        PURCHASE_CASH_ONLINE_WAITING_FOR_TRANSACTION_COMPLETION,
        AUTO_PURCHASE_CASH_ONLINE_WAITING_FOR_TRANSACTION_COMPLETION,
        PURCHASE_CASH_ONLINE_SHOW_RESULT, AUTO_PURCHASE_CASH_ONLINE_SHOW_RESULT,
        PURCHASE_WITH_FOREIGN_DEVICE_SHOW_RESULT, PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT,
        AUTO_PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT,
        PURCHASE_WITH_FOREIGN_DEVICE_COMMIT_PRINT_RECEIPT, PURCHASE_CASH_ONLINE_RECEIPT_PRINTING,
        AUTO_PURCHASE_CASH_ONLINE_RECEIPT_PRINTING, PURCHASE_WITH_FOREIGN_DEVICE_RECEIPT_PRINTING,
        PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT,
        AUTO_PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT,
        PURCHASE_WITH_FOREIGN_DEVICE_COMMIT_PRINT_COPY_RECEIPT,
        PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING, AUTO_PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING,
        PURCHASE_WITH_FOREIGN_DEVICE_COPY_RECEIPT_PRINTING, FUNCTION_REVERSAL, REVERSAL_ENTER_STAN,
        REVERSAL_ENTER_TELEPHONE_NUMBER, REVERSAL_COMMIT_TRANSACTION, REVERSAL_CONNECT,
        REVERSAL_DATA_TRANSMISSION, REVERSAL_SHOW_RESULT, REVERSAL_COMMIT_PRINT_RECEIPT,
        REVERSAL_RECEIPT_PRINTING, REVERSAL_COMMIT_PRINT_COPY_RECEIPT,
        REVERSAL_COPY_RECEIPT_PRINTING, FUNCTION_RESERVATION, RESERVATION_ENTER_AMOUNT,
        RESERVATION_ENTER_TELEPHONE_NUMBER, RESERVATION_CHOOSE_CDEM,
        RESERVATION_COMMIT_READ_CARD_AGAIN, RESERVATION_CONNECTING_CARD_READER,
        RESERVATION_READ_CARD, RESERVATION_ENTER_PAN, RESERVATION_ENTER_CARD_EXPIRE_DATE,
        RESERVATION_ENTER_CVC, RESERVATION_SHOW_CARD_INFORMATION, RESERVATION_COMMIT_TRANSACTION,
        RESERVATION_DETERMINING_LOCATION, RESERVATION_CONNECT, RESERVATION_DATA_TRANSMISSION,
        RESERVATION_SHOW_RESULT, RESERVATION_TRANSACTION_FORWARDED,
        RESERVATION_COMMIT_PRINT_RECEIPT, RESERVATION_RECEIPT_PRINTING,
        RESERVATION_COMMIT_PRINT_COPY_RECEIPT, RESERVATION_COPY_RECEIPT_PRINTING,
        FUNCTION_SETTLEMENT, SETTLEMENT_ENTER_STAN, SETTLEMENT_ENTER_AMOUNT,
        SETTLEMENT_ENTER_AMOUNT_WITHOUT_TIP, SETTLEMENT_CHOOSE_VAT,
        SETTLEMENT_ENTER_TELEPHONE_NUMBER, SETTLEMENT_COMMIT_TRANSACTION,
        SETTLEMENT_DETERMINING_LOCATION, SETTLEMENT_CONNECT, SETTLEMENT_DATA_TRANSMISSION,
        SETTLEMENT_SHOW_RESULT, SETTLEMENT_COMMIT_PRINT_RECEIPT, SETTLEMENT_RECEIPT_PRINTING,
        SETTLEMENT_COMMIT_PRINT_COPY_RECEIPT, SETTLEMENT_COPY_RECEIPT_PRINTING,
        FUNCTION_LAST_ONLINE_RECEIPT, LAST_ONLINE_RECEIPT_COMMIT_TRANSACTION,
        LAST_ONLINE_RECEIPT_CONNECT, LAST_ONLINE_RECEIPT_DATA_TRANSMISSION,
        LAST_ONLINE_RECEIPT_SHOW_RESULT, LAST_ONLINE_RECEIPT_COMMIT_SHOW_RECEIPT,
        FUNCTION_CLOSE_BATCH, CLOSE_BATCH_ENTER_ODOMETER_READING,
        CLOSE_BATCH_ENTER_TAXIMETER_KM_VALUE, CLOSE_BATCH_ENTER_TAXIMETER_REVENUE,
        CLOSE_BATCH_COMMIT_TRANSACTION, CLOSE_BATCH_WAITING_FOR_TRANSACTION_COMPLETION,
        CLOSE_BATCH_DETERMINING_LOCATION, CLOSE_BATCH_CONNECT, CLOSE_BATCH_DATA_TRANSMISSION,
        CLOSE_BATCH_SHOW_RESULT, CLOSE_BATCH_COMMIT_PRINT_RECEIPT, CLOSE_BATCH_RECEIPT_PRINTING,
        CLOSE_BATCH_COMMIT_PRINT_COPY_RECEIPT, CLOSE_BATCH_COPY_RECEIPT_PRINTING,
        CLOSE_BATCH_AUTOMATIC_SWITCH_OFF, FUNCTION_TEST_PRINTER, TEST_PRINTER_COMMIT_PRINT_RECEIPT,
        TEST_PRINTER_RECEIPT_PRINTING, SHIFT_COMMIT_SYNCHRONIZATION, SHIFT_ENTER_ODOMETER_READING,
        SHIFT_ENTER_DRIVER_ID, SHIFT_BREAK_CONNECT, SHIFT_BREAK_CANCEL_CONNECT,
        SHIFT_BREAK_DETERMINING_LOCATION, SHIFT_BREAK_CANCEL_DETERMINING_LOCATION, SHIFT_CONNECT,
        SHIFT_BREAK_CANCEL_BREAK_DATA_TRANSMISSION, CLOSE_BATCH_WAIT_FOR_MTAX_HISTORY;
    }

    /** How a card payment is made; the default is the payment server's card purchase. */
    enum class PaymentMode { Card, OwnRisk, Mypos }

    enum class FinishReason { REASON_FINISHED, REASON_CANCELED }

    enum class BreakAction { BEGIN, BREAK, CANCEL_BREAK, END }

    class DisplayAlert(val caption: String, val text: String)

    class DisplayReceiptEvent(val xmlReceipt: String, val maxIdleTime: Long)

    class VatPair(val vat1: Int, val vat2: Int)

    /** A shift request for the shift server; command null once handled. */
    class ShiftEvent(val command: BreakAction?, val shift: ShiftManagement.Shift?)

    class PrintEvent(val xmlReceipt: String, val isCopy: Boolean)

    /** The taximeter's current price, as the price announcement reads it. */
    class Price {
        var priceCents = 0
        var priceText = ""
        fun isPriceAvailable() = priceText.isNotEmpty()
    }

    class PriceRepository {
        var current = Price()
    }

    var state: State? = null
        private set

    @get:JvmName("settingsData")
    var settings: Settings.Data? = null
    var storageData = DynamicalStorage.Data()
    val dynamicalData: DynamicalStorage.Data
        get() = storageData
    val transaction = InputField()
    val meter = TransactionData()
    val repository = PriceRepository()

    // the four display lines, the edit flag of line 3 and the recognised text line
    val primaryText = MutableLiveData("")
    val secondaryText = MutableLiveData("")
    val thirdLineText = MutableLiveData("")
    val fourthLineText = MutableLiveData("")
    val thirdLineEditable = MutableLiveData(false)
    val lastRecognizedTextVisibility = MutableLiveData(false)
    val lastRecognizedText = MutableLiveData("")

    // events for MainActivity
    val keypadUpdate = MutableLiveData(false)
    val barcodeReaderStart = MutableLiveData(false)
    val errorAlert = MutableLiveData<DisplayAlert?>(null)
    val receiptEvent = MutableLiveData<DisplayReceiptEvent?>(null)
    val autoCloseAlert = MutableLiveData<DisplayAlert?>(null)
    val entryModeChoice = MutableLiveData(0)
    val vatPairs = MutableLiveData<VatPair?>(null)
    val deviceIdUpdate = MutableLiveData(false)
    val settingsReload = MutableLiveData(false)
    val nfcRead = MutableLiveData(false)
    val applicationClose = MutableLiveData(false)
    val shiftRevenueLive = MutableLiveData("")
    val syncedTaximeterData = MutableLiveData("")
    val tourBegin = MutableLiveData(false)
    private val storageSave = MutableLiveData(false)
    val speech = MutableLiveData("")
    val speechAlways = MutableLiveData("")
    val listenPrompt = MutableLiveData<String?>(null)
    val navigationDestination = MutableLiveData("")
    private val speechStop = MutableLiveData(false)
    val myposA920Start = MutableLiveData(false)
    val mtaxHistoryUpdate = MutableLiveData(false)
    val lastMtaxEntryUpdate = MutableLiveData(false)
    val screenDoubleTap = MutableLiveData(false)
    val identityResponse = MutableLiveData<String?>(null)
    val ownRiskAmount = MutableLiveData<DisplayAlert?>(null)

    // events for FsmRetainedFragment
    val statusMessage = MutableLiveData("")
    val locationUpdate = MutableLiveData(false)
    val transactionCommit = MutableLiveData(false)
    private val finishReason = MutableLiveData<FinishReason?>(null)
    private val onlineStatusText = MutableLiveData("")
    val shiftRequest = MutableLiveData<ShiftEvent>()
    val printRequest = MutableLiveData<PrintEvent?>(null)
    val printerSessionStop = MutableLiveData(false)
    val readerSessionStart = MutableLiveData(false)
    val readerSessionStop = MutableLiveData(false)

    // events for MyPosMiniFragment
    val posStateRefresh = MutableLiveData(false)
    val posStateRefreshOnRetry = MutableLiveData(false)
    val posConnectionRefresh = MutableLiveData(false)
    val paymentStartAttempt = MutableLiveData(false)
    private val transactionStart = MutableLiveData(false)
    val posDisconnect = MutableLiveData(false)

    // the requests in flight: a response is handled only while its request is still held here
    var httpClient: Request? = null
    var primaryCall: Request? = null
    var secondaryCall: Request? = null

    fun observeStorageSave(): LiveData<Boolean> = storageSave
    fun observeSpeechStop(): LiveData<Boolean> = speechStop
    fun observeFinishReason(): LiveData<FinishReason?> = finishReason
    fun observeOnlineStatusText(): LiveData<String> = onlineStatusText
    fun observeTransactionStart(): LiveData<Boolean> = transactionStart

    fun clearKeypadUpdate() { keypadUpdate.value = false }
    fun clearBarcodeReaderStart() { barcodeReaderStart.value = false }
    fun clearErrorAlert() { errorAlert.value = null }
    fun clearReceiptEvent() { receiptEvent.value = null }
    fun clearAutoCloseAlert() { autoCloseAlert.value = null }
    fun clearEntryModeChoice() { entryModeChoice.value = 0 }
    fun clearVatPairs() { vatPairs.value = null }
    fun clearDeviceIdUpdate() { deviceIdUpdate.value = false }
    fun clearSettingsReload() { settingsReload.value = false }
    fun clearNfcRead() { nfcRead.value = false }
    fun clearApplicationClose() { applicationClose.value = false }
    fun clearShiftRevenueRequest() { shiftRevenueLive.value = "" }
    fun clearSyncedTaximeterData() { syncedTaximeterData.value = "" }
    fun clearTourBegin() { tourBegin.value = false }
    fun clearStorageSave() { storageSave.value = false }
    fun clearSpeech() { speech.value = "" }
    fun clearSpeechAlways() { speechAlways.value = "" }
    fun clearListenPrompt() { listenPrompt.value = null }
    fun clearNavigationDestination() { navigationDestination.value = "" }
    fun clearSpeechStop() { speechStop.value = false }
    fun clearMyposA920Start() { myposA920Start.value = false }
    fun clearMtaxHistoryUpdate() { mtaxHistoryUpdate.value = false }
    fun clearLastMtaxEntryUpdate() { lastMtaxEntryUpdate.value = false }
    fun clearScreenDoubleTap() { screenDoubleTap.value = false }
    fun clearIdentityResponse() { identityResponse.value = null }
    fun clearOwnRiskAmount() { ownRiskAmount.value = null }
    fun clearStatusMessage() { statusMessage.value = "" }
    fun clearLocationUpdate() { locationUpdate.value = false }
    fun clearTransactionCommit() { transactionCommit.value = false }
    fun resetFinishReason() { finishReason.value = null }
    fun clearOnlineStatusText() { onlineStatusText.value = "" }
    fun clearShiftRequest() { shiftRequest.value = ShiftEvent(null, null) }
    fun clearPrintRequest() { printRequest.value = null }
    fun clearReaderSessionStart() { readerSessionStart.value = false }

    // printerSessionStop and readerSessionStop share one reset: both are set only one at a time
    fun clearSessionStops() {
        printerSessionStop.value = false
        readerSessionStop.value = false
    }

    fun clearPosStateRefresh() { posStateRefresh.value = false }
    fun clearPosStateRefreshOnRetry() { posStateRefreshOnRetry.value = false }
    fun clearPosConnectionRefresh() { posConnectionRefresh.value = false }
    fun clearPaymentStartAttempt() { paymentStartAttempt.value = false }
    fun clearTransactionStart() { transactionStart.value = false }
    fun clearPosDisconnect() { posDisconnect.value = false }

    fun getSettings(): Settings.Data? = settings

    /** Keypad layout: 0 digits, 1 positive tour types, 2 negative tour types, 3 VAT buttons. */
    var paymentMode = 0
        private set
    var tourStartLabel = ""
        private set
    val vat1Label: String
        get() = TransactionData.formatPercentage(settings?.vat1 ?: -1)
    val vat2Label: String
        get() = TransactionData.formatPercentage(settings?.vat2 ?: -1)
    val isPurchaseStartOrCountDown: Boolean
        get() = state == State.PURCHASE_START || state == State.AUTO_TAXIMETER_SYNCHRONIZATION_CORRECTION_REQUEST_COUNT_DOWN
    /** A keypad entry step, which voice control can also fill in. */
    val isKeypadStep: Boolean
        get() = settings?.voiceControl == true && state in VOICE_STEPS
    val hasActiveTour: Boolean
        get() = tourStart != null
    val isChangeSettingsAllowed: Boolean
        get() = state == null || state == State.PURCHASE_START || state == State.TAXIMETER_START

    private var tourStart: TourStart? = null

    fun hasState() = state != null
    fun hasUtcTime() = tourStart != null
    fun isStateReady() = settings?.voiceControl == true

    private val okHttpClient = OkHttpClient()
    private val paymentClient = PaymentClient()
    private var lastResult: PaymentClient.TransactionResult? = null
    private val locationTimer = ShortIntervalTimer()
    private val vatExpiry = DailyExpiry()

    /** The running purchase's own state of each cash online step; empty for the cash online purchase itself. */
    private var steps = mapOf<State, State>()
    /** The shared step (mostly the cash online purchase's) that the state is in its flow; outside those steps, the state itself. */
    private val cashOnlineStep: State?
        get() = steps.entries.firstOrNull { it.value == state && it.key != state }?.key ?: state
    private var flowTitle = "Barzahlung"
    private val card = PaymentCard()
    private val validator = CardValidator()
    private var cvc = ""
    /** How the card is entered, as EntryMethodActivity answers: ENTRY_READER, ENTRY_BARCODE, ENTRY_MANUAL, ENTRY_NFC. */
    private var entryMode = 0

    /** Enters idle: a flow that was running is dropped, a running tour is cancelled. */
    fun resetFlow() {
        if (tourStart != null) {
            tourStart = null
            tourStartLabel = ""
            finishReason.value = FinishReason.REASON_CANCELED
        }
        startFlow()
    }

    fun startFlow() {
        httpClient = null
        steps = mapOf()
        entryMode = 0
        flowTitle = "Barzahlung"
        meter.reset()
        lastResult = null
        enter(State.PURCHASE_START)
        updateVatRates()
    }

    /** Shows the current state again, e.g. for a view that was created anew. */
    fun refreshForState() {
        cashOnlineStep?.let { show(it) }
    }

    fun onSettingsChanged(settings: Settings.Data) {
        this.settings = settings
        refreshForState()
    }

    fun onKey0Pressed() = onDigit { transaction.pressDigit0() }
    fun onKey1Pressed() = onDigit { transaction.pressDigit1() }
    fun onKey2Pressed() = onDigit { transaction.pressDigit2() }
    fun onKey3Pressed() = onDigit { transaction.pressDigit3() }
    fun onKey4Pressed() = onDigit { transaction.pressDigit4() }
    fun onKey5Pressed() = onDigit { transaction.pressDigit5() }
    fun onKey6Pressed() = onDigit { transaction.pressDigit6() }
    fun onKey7Pressed() = onDigit { transaction.pressDigit7() }
    fun onKey8Pressed() = onDigit { transaction.pressDigit8() }
    fun onKey9Pressed() = onDigit { transaction.pressDigit9() }

    private fun onDigit(press: () -> Unit) {
        press()
        val current = state ?: return
        if (current in FUNCTIONS) {
            // a digit of the function menu picks the function with that number
            FUNCTIONS.getOrNull(transaction.value - 1)?.let { enter(it) }
        } else {
            showInput()
        }
    }

    fun onPlusMinusPressed() {
        transaction.confirmEntry()
        showInput()
    }

    /** The correct key: removes the last digit. */
    fun startFunction() {
        transaction.backspace()
        showInput()
    }

    /** F1 steps through the function menu: idle, then each function in turn, then idle again. */
    fun onF1Pressed() {
        if (!transaction.isButtonEnabled(KEY_F1)) return
        val index = FUNCTIONS.indexOf(state)
        enter(if (index + 1 < FUNCTIONS.size) FUNCTIONS[index + 1] else State.PURCHASE_START)
    }

    fun onCashPressed() {
        if (state == State.PURCHASE_START && transaction.isButtonEnabled(KEY_CASH)) {
            startPurchase("PaymentCashOnline", "Barzahlung", mapOf())
        }
    }

    /** The foreign device's key: a card payment made on another terminal is recorded. */
    fun onPayWithForeignDevicePressed() {
        if (state == State.PURCHASE_START) {
            startPurchase("PaymentForeignTerminal", "Fremdgerät", stepsOf("PURCHASE_WITH_FOREIGN_DEVICE_",
                // the answer is awaited in the data transmission
                State.PURCHASE_CASH_ONLINE_WAITING_FOR_TRANSACTION_COMPLETION to State.PURCHASE_WITH_FOREIGN_DEVICE_DATA_TRANSMISSION))
        }
    }

    /** The OK card key, shown in idle: a card payment on the payment server, or on the terminal the settings choose. */
    fun resetOnState() {
        if (state == State.PURCHASE_START && transaction.isButtonEnabled(KEY_CARD)) {
            // paid on the terminal, the payment is recorded on the payment server as one made on another terminal
            cardTerminal()?.let { return startPurchase("PaymentForeignTerminal", "Kartenzahlung", stepsOf("PURCHASE_CARD_") + stepsOf(it)) }
            startPurchase("PaymentCompletely", "Kartenzahlung", stepsOf("PURCHASE_CARD_",
                State.PURCHASE_CASH_ONLINE_SHOW_RESULT to State.PURCHASE_SHOW_RESULT))
        }
    }

    /** A purchase runs the cash online purchase's steps, each under the flow's own state (steps), from its first one. */
    private fun startPurchase(command: String, title: String, steps: Map<State, State>, first: State = State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT) {
        meter.reset()
        meter.setCommandName(command)
        card.reset()
        cvc = ""
        entryMode = 0
        flowTitle = title
        this.steps = steps
        enter(first)
    }

    /** The flow's state of each shared step: the one given, else the same step under the flow's prefix. */
    private fun stepsOf(prefix: String, vararg given: Pair<State, State>): Map<State, State> =
        mapOf(*given) + SHARED_STEPS.mapNotNull { shared ->
            State.values().find { it.name == prefix + stepName(shared) }?.let { shared to it }
        }

    /** Whether the running flow has the step (the cash online purchase and the automatic flows: the cash online steps). */
    private fun has(step: State) = if (steps.isEmpty()) step.name.startsWith(CASH_ONLINE) else step in steps

    /** OK: confirms the current step. */
    fun dispatchByState() {
        if (!transaction.isButtonEnabled(KEY_OK)) return
        when (cashOnlineStep) {
            in FUNCTIONS -> runFunction(state!!)
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT -> {
                val amount = transaction.signedValue
                if (amount == 0) return
                meter.setDiscount(amount)
                // an amount taken at own risk is confirmed first: onOwnRiskAmountEntered
                if (meter.commandName == "PurchaseAtOwnRisk") ownRiskAmount.value = DisplayAlert(flowTitle, amountText(amount) + " auf eigenes Risiko annehmen?")
                else enterAfterAmount(amount)
            }
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT_WITHOUT_TIP -> {
                // the amount entered first is the total; the difference is the tip
                val withoutTip = transaction.value
                if (withoutTip == 0) return
                meter.setMaxAmount(meter.discount - withoutTip)
                meter.setDiscount(withoutTip)
                enter(State.PURCHASE_CASH_ONLINE_CHOOSE_VAT)
            }
            State.PURCHASE_CASH_ONLINE_CHOOSE_VAT -> chooseVat(lastVat())
            State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE -> onTourTypeChosen()
            State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION -> if (state == State.CLOSE_BATCH_COMMIT_TRANSACTION) readMtaxHistory()
                else enter(if (has(State.PURCHASE_CASH_ONLINE_DETERMINING_LOCATION)) State.PURCHASE_CASH_ONLINE_DETERMINING_LOCATION else State.PURCHASE_CASH_ONLINE_CONNECT)
            State.PURCHASE_CASH_ONLINE_SHOW_RESULT, State.AUTO_PURCHASE_CASH_ONLINE_SHOW_RESULT -> printOrFinish()
            State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT, State.AUTO_PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT,
            State.AUTO_TAXIMETER_SYNCHRONIZATION_COMMIT_PRINT_RECEIPT -> print(step(State.PURCHASE_CASH_ONLINE_RECEIPT_PRINTING), false)
            State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT, State.AUTO_PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT ->
                print(step(State.PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING), true)
            State.SHIFT_ENTER_DRIVER_ID, State.SHIFT_ENTER_ODOMETER_READING, State.SHIFT_BREAK_BREAK,
            State.SHIFT_COMMIT_SYNCHRONIZATION -> dispatchShift()
            else -> if (steps.isEmpty()) dispatchAutoSynchronization() else confirmCardStep()
        }
    }

    /** Cancel: a step before the result goes back to idle; after it, what is left is skipped. */
    fun onCancelButton() {
        // a prompt being spoken stops
        if (settings?.voiceControl == true) speechStop.value = true
        when (cashOnlineStep) {
            State.PURCHASE_CASH_ONLINE_RECEIPT_PRINTING, State.PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING,
            State.AUTO_PURCHASE_CASH_ONLINE_RECEIPT_PRINTING, State.AUTO_PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING,
            State.AUTO_TAXIMETER_SYNCHRONIZATION_RECEIPT_PRINTING ->
                // the printer is stopped first; proceedPrintReceipt then moves on
                printerSessionStop.value = true
            // the card reader is stopped first; retryCardRead then asks whether to read again
            State.PURCHASE_CARD_CONNECTING_CARD_READER, State.PURCHASE_CARD_READ_CARD -> readerSessionStop.value = true
            State.PURCHASE_CASH_ONLINE_SHOW_RESULT, State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT,
            State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT -> finishFlow()
            State.PURCHASE_START, null -> {}
            State.SHIFT_BREAK_BREAK -> connectShift(BreakAction.END)
            else -> startFlow()
        }
    }

    fun loadPrimarySettings() { settings?.let { chooseVat(it.vat1) } }
    fun loadSecondarySettings() { settings?.let { chooseVat(it.vat2) } }
    fun resetOdometerReading() { chooseVat(0) }

    private fun lastVat(): Int {
        val settings = settings ?: return 0
        return if (settings.lastVat >= 0) settings.lastVat else settings.vat1
    }

    private fun chooseVat(vat: Int) {
        if (cashOnlineStep != State.PURCHASE_CASH_ONLINE_CHOOSE_VAT) return
        meter.setBatchNumber(vat)
        settings?.let {
            // the activity stores the VAT chosen as the last one
            it.lastVat = vat
            settingsReload.value = true
        }
        // a settlement asks for the telephone number instead
        enter(if (has(State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE)) State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE else State.REVERSAL_ENTER_TELEPHONE_NUMBER)
    }

    /** The tour type is the text of line 3, typed, dictated or put there by a tour type button. */
    fun onTourTypeChosen() {
        if (cashOnlineStep != State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE) return
        val tourType = transaction.text.trim()
        if (tourType.isEmpty()) meter.clearNote() else meter.setNote(tourType)
        if (State.PURCHASE_CARD_CHOOSE_CDEM in steps) payByCard() else enter(State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION)
    }

    /** The fix that FsmRetainedFragment reads when asked through locationUpdate. */
    fun onGpsFix(gpsData: GpsData) {
        if (cashOnlineStep != step(State.PURCHASE_CASH_ONLINE_DETERMINING_LOCATION) && state !in SHIFT_LOCATIONS) return
        // without a fix the location is asked for again each second, until the short interval ends
        if (!gpsData.Valid() && !locationTimer.isExpired()) return
        // the break and the end of the break connect once the location is known
        if (state in SHIFT_LOCATIONS) return enter(if (shiftCommand == BreakAction.BREAK) State.SHIFT_BREAK_CONNECT else State.SHIFT_BREAK_CANCEL_CONNECT)
        meter.setEndTime(System.currentTimeMillis())
        meter.setEndLocation(gpsData)
        // the close batch's location
        meter.setLocation(gpsData)
        tourStart?.let {
            meter.setStartTime(it.timeUtc)
            meter.setStartLocation(it.lastLocation)
        }
        enter(step(State.PURCHASE_CASH_ONLINE_CONNECT))
    }

    fun onTimerTick() {
        if (cashOnlineStep == step(State.PURCHASE_CASH_ONLINE_DETERMINING_LOCATION) || state in SHIFT_LOCATIONS) locationUpdate.value = true
        // a spoken tour type not corrected within its time is taken
        if (cashOnlineStep == State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE && tourTypeFlow.isRunning && tourTypeFlow.remaining() <= 0) {
            tourTypeFlow.stop()
            onTourTypeAction(tourTypeFlow.proceedPayment())
        }
        // a spoken amount's confirmation not answered within its time
        if (cashOnlineStep == State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT && amountFlow.isRunning && amountFlow.remaining() <= 0) {
            amountFlow.stop()
            onAmountAction(amountFlow.onTimeout())
        }
        // the Bluetooth terminal is asked each second whether it is ready again after its activation
        if (state == State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_ACTIVATION) paymentStartAttempt.value = true
    }

    /** FsmRetainedFragment's answer to transactionCommit: is there a network? */
    fun commitTransaction(networkAvailable: Boolean) {
        if (state in SHIFT_CONNECTS) return sendShiftCommand(networkAvailable)
        if (cashOnlineStep != step(State.PURCHASE_CASH_ONLINE_CONNECT)) return
        val settings = settings ?: return
        meter.setTerminalName(settings.getActiveSimSerial())
        meter.setAuthCode(settings.nextStan.toString())
        if (!meter.setCurrencyCode(settings.currency)) meter.setCurrencyCode("EUR")
        meter.setTimestamp(System.currentTimeMillis())
        paymentClient.setCredentials(Settings.getVersionCode(getApplication()), Settings.getVersionName(getApplication()))
        paymentClient.setServerType(ServerIds.toCode(settings.serverId))
        // the taximeter data alone is no receipt request
        if (state == State.AUTO_TAXIMETER_SYNCHRONIZATION_CONNECT) paymentClient.sendPaymentRequest(meter, settings.password, "", "", "", "")
        else if (meter.commandName == "PaymentCashOnline") paymentClient.sendReceiptRequest(meter, settings.password)
        // the card's tracks (ISO tracks 2 and 3) and CVC, empty for a foreign device
        else paymentClient.sendPaymentRequest(meter, settings.password, card.track1, card.track2, cvc, null)
        // the trace number is used: the activity advances it
        deviceIdUpdate.value = true
        enter(step(State.PURCHASE_CASH_ONLINE_DATA_TRANSMISSION))
        if (networkAvailable) {
            val request = Request.Builder().url(paymentClient.serverUrl)
                .post(paymentClient.lastResponse.toRequestBody(XML)).build()
            httpClient = request
            okHttpClient.newCall(request).enqueue(HttpPostXmlCallback(request))
        }
        enter(step(State.PURCHASE_CASH_ONLINE_WAITING_FOR_TRANSACTION_COMPLETION))
        if (!networkAvailable) {
            val result = Result()
            result.reachable = false
            result.errorMessage = "Keine Internetverbindung."
            onTransactionResponse(result)
        }
    }

    fun onTransactionResponse(result: Result) {
        if (cashOnlineStep != step(State.PURCHASE_CASH_ONLINE_WAITING_FOR_TRANSACTION_COMPLETION)) return
        httpClient = null
        val transactionResult = paymentClient.buildResult(result)
        lastResult = transactionResult
        // a card read here is authorised by the answer
        if (entryMode != 0) return authorize(result.body)
        // an automatic flow's record is sent once the server has it; it is no payment made here
        if (isPaid(transactionResult) && (state in AUTO_CASH_STEPS.values || state in SYNCHRONIZATION_FLOW)) {
            onRecordSent()
        } else if (isPaid(transactionResult)) {
            recordPayment()
        } else {
            errorAlert.value = DisplayAlert("Fehler", transactionResult.status.details)
        }
        if (state == State.AUTO_TAXIMETER_SYNCHRONIZATION_WAITING_FOR_TRANSACTION_COMPLETION && !isPlausible()) showFaultyTaximeter()
        else enter(step(State.PURCHASE_CASH_ONLINE_SHOW_RESULT))
    }

    private fun recordPayment() {
        if (!isPayment()) return
        storageData.lastSuccessfulPaymentTime = System.currentTimeMillis()
        // the activity stores the time of this payment
        storageSave.value = true
    }

    private fun isPaid(result: PaymentClient.TransactionResult) =
        result.success && !result.request.hasAttempts() && result.request.transactionCount == 0

    /** A reversal, a reservation, a close batch or a receipt fetched is no payment: it neither counts as the last one nor ends a tour. */
    private fun isPayment() = meter.commandName !in listOf("Cancel", "Reservation", "CloseBatch", "GetReceipt")

    private fun print(printing: State, isCopy: Boolean) {
        enter(printing)
        printRequest.value = PrintEvent(lastResult?.status?.errorMessage ?: "", isCopy)
    }

    /** FsmRetainedFragment started the printing service (started) or could not. */
    fun setReceiptPrintingState(started: Boolean, isCopy: Boolean) {
        if (!started) commitAndPrint(false)
    }

    /** The printing service finished. */
    fun commitAndPrint(success: Boolean) {
        when (cashOnlineStep) {
            State.PURCHASE_CASH_ONLINE_RECEIPT_PRINTING, State.AUTO_PURCHASE_CASH_ONLINE_RECEIPT_PRINTING -> {
                // the test printer has no copy
                if (success && !has(State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT)) return finishFlow()
                if (!success) statusMessage.value = "Der Beleg wurde nicht gedruckt."
                enter(step(if (success) State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT else State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT))
            }
            State.PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING, State.AUTO_PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING,
            State.AUTO_TAXIMETER_SYNCHRONIZATION_RECEIPT_PRINTING -> {
                if (success) finishFlow() else {
                    statusMessage.value = "Der Beleg wurde nicht gedruckt."
                    enter(step(if (state == State.AUTO_TAXIMETER_SYNCHRONIZATION_RECEIPT_PRINTING) State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT
                               else State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT))
                }
            }
            else -> {}
        }
    }

    /** The printing was stopped on Cancel: the next step follows. */
    fun proceedPrintReceipt() {
        when (cashOnlineStep) {
            State.PURCHASE_CASH_ONLINE_RECEIPT_PRINTING, State.AUTO_PURCHASE_CASH_ONLINE_RECEIPT_PRINTING ->
                if (has(State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT)) enter(step(State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT)) else finishFlow()
            State.PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING, State.AUTO_PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING,
            State.AUTO_TAXIMETER_SYNCHRONIZATION_RECEIPT_PRINTING -> finishFlow()
            else -> {}
        }
    }

    /** A result with a receipt offers to print it where there is a printer; the last online receipt offers to show it. */
    private fun printOrFinish() {
        val receipt = lastResult?.status?.errorMessage ?: ""
        if (receipt.isNotEmpty() && state == State.LAST_ONLINE_RECEIPT_SHOW_RESULT) enter(State.LAST_ONLINE_RECEIPT_COMMIT_SHOW_RECEIPT)
        else if (receipt.isNotEmpty() && settings?.isPrinterDisabled() == false && has(State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT)) {
            enter(step(State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT))
        } else finishFlow()
    }

    /** The end of a purchase: a paid one ends the tour it belongs to; a close batch done switches the app off. */
    private fun finishFlow() {
        if (lastResult?.let { isPaid(it) } == true && meter.commandName == "CloseBatch") {
            enter(State.CLOSE_BATCH_AUTOMATIC_SWITCH_OFF)
            // the activity closes the app
            applicationClose.value = true
            return
        }
        if (lastResult?.let { isPaid(it) } == true && isPayment() && tourStart != null) {
            tourStart = null
            tourStartLabel = ""
            finishReason.value = FinishReason.REASON_FINISHED
        }
        startFlow()
    }

    fun beginTour(tour: TourStart) {
        tourStart = tour
        tourStartLabel = "Tour seit " + SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(tour.timeUtc))
        refreshForState()
    }

    /** The backup that Cancel tour leaves holds an unset start (-1): no tour to restore. */
    fun restoreTour(tour: TourStart) {
        if (tour.timeUtc != -1L) beginTour(tour)
    }

    /** The VAT rates are asked for on entering idle, once an hour. */
    private fun updateVatRates() {
        val settings = settings ?: return
        if (primaryCall != null || !vatExpiry.isExpired) return
        val request = TransactionData()
        request.setTerminalName(settings.getActiveSimSerial())
        request.setCommandName("GetSettings")
        val client = PaymentClient()
        client.setCredentials(Settings.getVersionCode(getApplication()), Settings.getVersionName(getApplication()))
        client.setServerType(ServerIds.toCode(settings.serverId))
        if (!client.sendReceiptRequest(request, settings.password)) return
        val call = Request.Builder().url(client.serverUrl).post(client.lastResponse.toRequestBody(XML)).build()
        primaryCall = call
        okHttpClient.newCall(call).enqueue(ResponseCallback(call))
    }

    fun handleSettingsResponse(result: Result) {
        primaryCall = null
        val parser = ResponseParser()
        if (result.completed && parser.parseResponse(result.body)) {
            val rates = parser.result
            if (rates.transactionCount == 0 && rates.hasValidTip() && rates.hasValidCashback()) {
                vatExpiry.reset()
                // the activity stores the rates and hands the settings back
                vatPairs.value = VatPair(rates.tipAmount, rates.cashback)
            }
        }
    }

    /** Switches to the state and shows it. */
    private fun enter(next: State) {
        state = steps[next] ?: next
        prepareInput(next)
        show(next)
        // Last, because the retained fragment answers at once, which may enter the next state.
        if (next == step(State.PURCHASE_CASH_ONLINE_DETERMINING_LOCATION) || next in SHIFT_LOCATIONS) {
            locationTimer.restart()
            locationUpdate.value = true
        }
        if (next == step(State.PURCHASE_CASH_ONLINE_CONNECT)) transactionCommit.value = true
        if (next in SHIFT_CONNECTS) transactionCommit.value = true
        // with voice control on, each entry step asks by voice
        if (next != State.PURCHASE_START) dispatchStateAction()
    }

    /** The keys and the input of each step. */
    private fun prepareInput(state: State) {
        transaction.unlockKeys(KEY_CARD)
        when (state) {
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT -> {
                transaction.startInteger()
                transaction.setRange(-MAX_AMOUNT, MAX_AMOUNT)
                transaction.enableKeys(DIGITS or KEY_OK or KEY_CORRECT or KEY_PLUS_MINUS)
            }
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT_WITHOUT_TIP -> {
                transaction.startInteger()
                transaction.setRange(0, meter.discount)
                transaction.enableKeys(DIGITS or KEY_OK or KEY_CORRECT)
            }
            State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE -> {
                transaction.startNumberSequenceAndText()
                transaction.setMaxLength(TOUR_TYPE_LENGTH)
                transaction.enableKeys(KEY_OK)
            }
            State.PURCHASE_START -> {
                transaction.resetState()
                transaction.enableKeys(KEY_CASH or KEY_CARD or KEY_F1)
                // OK card is shown instead of the green OK
                transaction.lockKeys(KEY_CARD)
            }
            in FUNCTIONS -> {
                transaction.startChoice(FUNCTIONS.size)
                // OK starts the function shown
                transaction.enableKeys(KEY_F1 or KEY_OK)
            }
            State.PURCHASE_CASH_ONLINE_CHOOSE_VAT, State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION,
            State.PURCHASE_CASH_ONLINE_SHOW_RESULT, State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT,
            State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT -> {
                transaction.resetState()
                transaction.enableKeys(KEY_OK)
            }
            in AUTO_OK_STEPS -> {
                transaction.resetState()
                transaction.enableKeys(KEY_OK)
            }
            State.REVERSAL_ENTER_STAN, State.CLOSE_BATCH_ENTER_ODOMETER_READING, State.CLOSE_BATCH_ENTER_TAXIMETER_KM_VALUE,
            State.CLOSE_BATCH_ENTER_TAXIMETER_REVENUE -> {
                transaction.startInteger()
                // a trace number has six digits; the taximeter's kilometres are typed in tenths, its revenue in cents
                transaction.setRange(0, when (state) {
                    State.REVERSAL_ENTER_STAN -> 999999
                    State.CLOSE_BATCH_ENTER_ODOMETER_READING -> 1000000
                    else -> 100000000
                })
                transaction.enableKeys(DIGITS or KEY_OK or KEY_CORRECT)
            }
            State.REVERSAL_ENTER_TELEPHONE_NUMBER -> {
                transaction.startNumberSequence()
                transaction.setMaxLength(TELEPHONE_NUMBER_LENGTH)
                transaction.enableKeys(DIGITS or KEY_OK or KEY_CORRECT)
            }
            State.LAST_ONLINE_RECEIPT_COMMIT_SHOW_RECEIPT -> {
                transaction.resetState()
                transaction.enableKeys(KEY_OK)
            }
            State.SHIFT_ENTER_DRIVER_ID, State.SHIFT_ENTER_ODOMETER_READING, State.SHIFT_BREAK_BREAK,
            State.SHIFT_COMMIT_SYNCHRONIZATION, in SHIFT_LOCATIONS -> prepareShiftInput(state)
            else -> prepareCardInput(state)
        }
    }

    /** The four display lines, the keypad layout and the edit line of the state. */
    private fun show(state: State) {
        // a function without an amount shows its title alone
        val amount = if (TransactionData.isValidAdjustment(meter.discount) && meter.discount != 0) amountText(meter.discount) else ""
        val result = lastResult?.status?.details?.lines() ?: listOf()
        val lines = shiftLines(state) ?: autoLines(state) ?: functionLines(state) ?: when (cashStep(state)) {
            State.PURCHASE_START -> listOf("Bereit", "Bar: Cash, Karte: OK", "", "F1: Funktionen")
            in FUNCTIONS -> listOf("Funktion ${FUNCTIONS.indexOf(state) + 1} von ${FUNCTIONS.size}", FUNCTION_NAMES[FUNCTIONS.indexOf(state)], "", "F1: nächste Funktion")
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT -> listOf(flowTitle, "Betrag eingeben", "", "OK: weiter")
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT_WITHOUT_TIP -> listOf("$flowTitle $amount", "Betrag ohne Trinkgeld", "", "OK: weiter")
            State.PURCHASE_CASH_ONLINE_CHOOSE_VAT -> listOf("$flowTitle $amount", "MwSt. wählen", "OK: " + TransactionData.formatPercentage(lastVat()), "")
            // line 3 is the edit line, which hands what it shows to the input: the text entered so far
            State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE -> listOf("$flowTitle $amount", "Fahrtart wählen", transaction.text, "OK: weiter")
            State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION -> listOf("$flowTitle $amount",
                "MwSt. " + TransactionData.formatPercentage(meter.batchNumber), meter.note, "OK: senden")
            State.PURCHASE_CASH_ONLINE_DETERMINING_LOCATION -> listOf("$flowTitle $amount", "Standort wird bestimmt", "", "")
            State.PURCHASE_CASH_ONLINE_CONNECT -> listOf("$flowTitle $amount", "Verbindung wird aufgebaut", "", "")
            State.PURCHASE_CASH_ONLINE_DATA_TRANSMISSION -> listOf("$flowTitle $amount", "Daten werden übertragen", "", "")
            State.PURCHASE_CASH_ONLINE_WAITING_FOR_TRANSACTION_COMPLETION -> listOf("$flowTitle $amount", "Warte auf Antwort", "", "")
            State.PURCHASE_CASH_ONLINE_SHOW_RESULT -> listOf(result.getOrElse(0) { "" }, result.getOrElse(1) { "" }, result.getOrElse(2) { "" }, "OK: weiter")
            State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT -> listOf("$flowTitle $amount", "Beleg drucken?", "", "OK: drucken")
            State.PURCHASE_CASH_ONLINE_RECEIPT_PRINTING, State.PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING ->
                listOf("$flowTitle $amount", "Beleg wird gedruckt", "", "")
            State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT -> listOf("$flowTitle $amount", "Belegkopie drucken?", "", "OK: drucken")
            else -> cardLines(state, amount)
        }
        paymentMode = when (state) {
            State.PURCHASE_CASH_ONLINE_CHOOSE_VAT -> 3
            State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE -> if (meter.discount < 0) 2 else 1
            else -> 0
        }
        thirdLineEditable.value = state == State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE
        primaryText.value = lines[0].trim()
        secondaryText.value = lines[1]
        thirdLineText.value = lines[2]
        fourthLineText.value = lines[3]
        showInput()
        // the activity brings the keypad in line
        keypadUpdate.value = true
    }

    /** Line 3 while a value or a text is entered. */
    private fun showInput() {
        when (cashOnlineStep) {
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT, State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT_WITHOUT_TIP ->
                thirdLineText.value = amountText(transaction.signedValue)
            State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE, State.PURCHASE_CARD_ENTER_PAN,
            State.PURCHASE_CARD_ENTER_CARD_EXPIRE_DATE -> thirdLineText.value = transaction.text
            State.PURCHASE_CARD_ENTER_CVC -> thirdLineText.value = "*".repeat(transaction.text.length)
            State.REVERSAL_ENTER_STAN -> thirdLineText.value = transaction.value.toString()
            State.REVERSAL_ENTER_TELEPHONE_NUMBER -> thirdLineText.value = transaction.text
            State.CLOSE_BATCH_ENTER_ODOMETER_READING -> thirdLineText.value = "${transaction.value} km"
            State.CLOSE_BATCH_ENTER_TAXIMETER_KM_VALUE -> thirdLineText.value = InputField.formatOneDecimal(transaction.value, ',') + " km"
            State.CLOSE_BATCH_ENTER_TAXIMETER_REVENUE -> thirdLineText.value = amountText(transaction.value)
            State.SHIFT_ENTER_DRIVER_ID -> thirdLineText.value = transaction.text
            State.SHIFT_ENTER_ODOMETER_READING -> thirdLineText.value = "${transaction.value} km"
            else -> {}
        }
    }

    private fun amountText(cents: Int) = InputField.formatSigned(cents, ',') + " " + (meter.currencyCode.ifEmpty { "EUR" })

    // The driver's shift as dispatch last answered it, the command on its way, the break's begin
    // and the network as last seen.
    private var shift = ShiftManagement.Shift()
    private var shiftCommand = BreakAction.BEGIN
    private var breakStart = 0L
    private var online = false

    /** The menu's Break: from idle, dispatch is asked for a break of the shift. */
    fun startShiftBreak() {
        if (state == State.PURCHASE_START) connectShift(BreakAction.BREAK)
    }

    /** Each second: the break's time, and the online status, whose change in idle synchronises the shift. */
    fun onShiftBreakTick() {
        if (state == State.SHIFT_BREAK_BREAK) secondaryText.value = breakTime()
        val available = NetworkUtil.isNetworkAvailable(getApplication())
        if (available && !online && state == State.PURCHASE_START) {
            // the synchronisation is committed at once, as OK commits it again after a failure
            enter(State.SHIFT_COMMIT_SYNCHRONIZATION)
            dispatchShift()
        }
        online = available
    }

    /**
     * Dispatch's shift, or the one set here (driver 0): the shift that a request waits for moves it on;
     * the synchronisation takes dispatch's shift: running, idle; on a break, the break; none, the driver.
     */
    fun onShiftUpdated(shift: ShiftManagement.Shift) {
        // the empty shift that the end sets here at once is no answer: the shift ends when dispatch ends it
        if (state == State.SHIFT_DATA_TRANSMISSION && shiftCommand == BreakAction.END && shift.state != 2) return
        this.shift = shift
        val begun = shift.state == 1
        when (state) {
            State.SHIFT_DATA_TRANSMISSION -> if (shiftCommand == BreakAction.END && !begun) enter(State.SHIFT_ENTER_DRIVER_ID)
                else if (shiftCommand == BreakAction.BEGIN && begun) {
                    // the driver is offered at the next begin; the activity stores it
                    storageData.lastDriverId = shift.personId.toIntOrNull() ?: -1
                    storageSave.value = true
                    startFlow()
                }
            State.SHIFT_BREAK_DATA_TRANSMISSION, State.SHIFT_SYNCHRONIZATION_DATA_TRANSMISSION -> if (shift.breakState) {
                breakStart = System.currentTimeMillis()
                enter(State.SHIFT_BREAK_BREAK)
            } else if (state == State.SHIFT_SYNCHRONIZATION_DATA_TRANSMISSION) {
                if (begun) startFlow() else enter(State.SHIFT_ENTER_DRIVER_ID)
            }
            State.SHIFT_BREAK_CANCEL_BREAK_DATA_TRANSMISSION -> if (!shift.breakState) startFlow()
            else -> {}
        }
    }

    /**
     * A request refused or not sent: its step comes back with dispatch's text. A synchronisation on a phone
     * where no driver has begun a shift yet (a dispatch that keeps no shifts) ends in idle without one.
     */
    fun onShiftError(message: String) {
        when (state) {
            // an end asked in the break goes back to it, one asked by voice from idle back to idle
            State.SHIFT_DATA_TRANSMISSION -> if (shiftCommand != BreakAction.END) enter(State.SHIFT_ENTER_DRIVER_ID)
                else if (shift.breakState) enter(State.SHIFT_BREAK_BREAK) else startFlow()
            State.SHIFT_BREAK_DATA_TRANSMISSION -> startFlow()
            State.SHIFT_BREAK_CANCEL_BREAK_DATA_TRANSMISSION -> enter(State.SHIFT_BREAK_BREAK)
            State.SHIFT_SYNCHRONIZATION_DATA_TRANSMISSION -> if (storageData.hasDriverId()) enter(State.SHIFT_COMMIT_SYNCHRONIZATION)
                else return startFlow()
            else -> {}
        }
        errorAlert.value = DisplayAlert("Fehler", message)
    }

    /** The break and its end determine the location first, as the payments do. */
    private fun connectShift(command: BreakAction) {
        shiftCommand = command
        enter(when (command) {
            BreakAction.BREAK -> State.SHIFT_BREAK_DETERMINING_LOCATION
            BreakAction.CANCEL_BREAK -> State.SHIFT_BREAK_CANCEL_DETERMINING_LOCATION
            else -> State.SHIFT_CONNECT
        })
    }

    /** FsmRetainedFragment hands the command on to ShiftViewModel. */
    private fun sendShiftCommand(networkAvailable: Boolean) {
        enter(when (shiftCommand) {
            BreakAction.BREAK -> State.SHIFT_BREAK_DATA_TRANSMISSION
            BreakAction.CANCEL_BREAK -> State.SHIFT_BREAK_CANCEL_BREAK_DATA_TRANSMISSION
            else -> State.SHIFT_DATA_TRANSMISSION
        })
        if (networkAvailable) shiftRequest.value = ShiftEvent(shiftCommand, shift) else onShiftError("Keine Internetverbindung.")
    }

    /** OK: the driver id, then the odometer reading begin the shift; in the break, it ends the break; it sends the synchronisation. */
    private fun dispatchShift() {
        when (state) {
            State.SHIFT_COMMIT_SYNCHRONIZATION -> {
                enter(State.SHIFT_SYNCHRONIZATION_DATA_TRANSMISSION)
                // FsmRetainedFragment asks ShiftViewModel for dispatch's shift
                onlineStatusText.value = "online"
            }
            State.SHIFT_ENTER_DRIVER_ID -> {
                if (transaction.text.isEmpty()) return
                shift = ShiftManagement.Shift()
                shift.personId = transaction.text
                enter(State.SHIFT_ENTER_ODOMETER_READING)
            }
            State.SHIFT_ENTER_ODOMETER_READING -> {
                shift.odometerReading = transaction.value
                shift.startingTime = System.currentTimeMillis()
                connectShift(BreakAction.BEGIN)
            }
            else -> connectShift(BreakAction.CANCEL_BREAK)
        }
    }

    private fun prepareShiftInput(state: State) {
        when (state) {
            State.SHIFT_ENTER_DRIVER_ID -> {
                transaction.startNumberSequenceAndText()
                transaction.setMaxLength(DRIVER_ID_LENGTH)
                // the last driver is offered; a digit replaces it
                if (storageData.hasDriverId()) {
                    transaction.setEditedText(storageData.lastDriverId.toString())
                    transaction.setPendingClear(true)
                }
                transaction.enableKeys(DIGITS or KEY_OK or KEY_CORRECT)
            }
            State.SHIFT_ENTER_ODOMETER_READING -> {
                transaction.startInteger()
                transaction.setRange(0, MAX_ODOMETER_READING)
                transaction.enableKeys(DIGITS or KEY_OK or KEY_CORRECT)
            }
            else -> {
                transaction.resetState()
                transaction.enableKeys(KEY_OK)
            }
        }
    }

    private fun breakTime(): String {
        val seconds = (System.currentTimeMillis() - breakStart) / 1000
        return String.format(Locale.GERMANY, "seit %d:%02d min", seconds / 60, seconds % 60)
    }

    private fun shiftLines(state: State): List<String>? {
        val title = when (shiftCommand) {
            BreakAction.BEGIN -> "Schichtbeginn Fahrer ${shift.personId}"
            BreakAction.END -> "Schichtende"
            BreakAction.BREAK -> "Pause"
            BreakAction.CANCEL_BREAK -> "Pause beenden"
        }
        return when (state) {
            State.SHIFT_ENTER_DRIVER_ID -> listOf("Schichtbeginn", "Fahrer-Nr. eingeben", "", "OK: weiter")
            State.SHIFT_ENTER_ODOMETER_READING -> listOf("Schichtbeginn Fahrer ${shift.personId}", "Kilometerstand eingeben", "", "OK: senden")
            State.SHIFT_COMMIT_SYNCHRONIZATION -> listOf("Schicht synchronisieren", "", "", "OK: senden")
            State.SHIFT_SYNCHRONIZATION_DATA_TRANSMISSION -> listOf("Schicht synchronisieren", "Daten werden übertragen", "", "")
            in SHIFT_LOCATIONS -> listOf(title, "Standort wird bestimmt", "", "")
            State.SHIFT_CONNECT, State.SHIFT_BREAK_CONNECT, State.SHIFT_BREAK_CANCEL_CONNECT -> listOf(title, "Verbindung wird aufgebaut", "", "")
            State.SHIFT_DATA_TRANSMISSION, State.SHIFT_BREAK_DATA_TRANSMISSION, State.SHIFT_BREAK_CANCEL_BREAK_DATA_TRANSMISSION ->
                listOf(title, "Daten werden übertragen", "", "")
            State.SHIFT_BREAK_BREAK -> listOf("Pause", breakTime(), "Abbruch: Schichtende", "OK: Pause beenden")
            else -> null
        }
    }

    // The taximeter's records: the first one not yet sent as the activity last handed it on, the
    // one in the automatic flow with its predecessor, and the last one that the server has.
    private val pendingRecord = TimestampedData()
    private var pendingPreviousRecord: ByteArray? = null
    private val autoRecord = CachedData()
    private var autoPreviousRecord: ByteArray? = null
    private var sentRecord: ByteArray? = null
    private val meterState = MeterState()
    private var taximeterBusy = false

    /** The first record not yet sent: its fare is the price that the activity announces. */
    fun onTaximeterEntriesChanged(pending: ByteArray?, backup: ByteArray?) {
        val price = Price()
        if (pending != null && MessageClassifier.classify(pending) != 0) {
            price.priceCents = fareOf(pending)
            price.priceText = amountText(price.priceCents)
        }
        repository.current = price
    }

    /**
     * The activity hands on the first record not yet sent on each change of the records and every
     * 5 s; from idle it starts the record's automatic flow. A record that the server has is not sent again.
     */
    fun tryAutoTransaction(timestamp: Long, record: ByteArray?, previousRecord: ByteArray?) {
        if (record == null || record.contentEquals(sentRecord) || MessageClassifier.classify(record) == 0) return
        pendingRecord.set(timestamp, record)
        pendingPreviousRecord = previousRecord
        if (state == State.PURCHASE_START) startAutoTransaction()
    }

    /**
     * A record stored in the minute after a payment made here belongs to the trip paid: its data
     * alone is sent. Any other one waits for the correction countdown, in which the driver may still
     * make the payment.
     */
    private fun startAutoTransaction() {
        val record = pendingRecord.data
        autoRecord.setData(storageData)
        autoRecord.store(pendingRecord.timestamp, record)
        autoPreviousRecord = pendingPreviousRecord
        meter.reset()
        meter.setMerchantId(DataUtils.toHexString(record))
        if (autoRecord.isFresh()) {
            synchronize()
        } else {
            meterState.configure(System.currentTimeMillis(), record, false, false)
            enter(State.AUTO_TAXIMETER_SYNCHRONIZATION_CORRECTION_REQUEST_COUNT_DOWN)
        }
    }

    private fun synchronize() {
        meter.setCommandName("MTaxOnly")
        enter(State.AUTO_TAXIMETER_SYNCHRONIZATION_DETERMINING_LOCATION)
    }

    /** Where the payment server logs the transactions, the trip's fare is booked as paid in cash. */
    private fun onCountDownOver() {
        if (settings?.transactionLoggingSystem != "Payco") return synchronize()
        meter.setCommandName("PaymentCashOnline")
        meter.setDiscount(fareOf(autoRecord.payload))
        meter.setBatchNumber(lastVat())
        enter(State.AUTO_PURCHASE_CASH_ONLINE_DETERMINING_LOCATION)
    }

    /** Each second: the seconds left of the correction countdown, and its end. */
    fun onSyncCorrectionCountDown() {
        if (state != State.AUTO_TAXIMETER_SYNCHRONIZATION_CORRECTION_REQUEST_COUNT_DOWN) return
        if (meterState.isTimedOut()) onCountDownOver() else secondaryText.value = countDownText()
    }

    /**
     * A new trip begun during the correction countdown ends it: no correction was made. Without the
     * manual tour begin, a trip begun with no tour running begins one through MainModel. The busy
     * contact is read as the background service reads it.
     */
    fun onTaximeterStateChanged(taximeterState: TaximeterState) {
        val status = taximeterState.config ?: return
        if (!status.isValid) return
        val busy = status.isBusy != (settings?.reverseBusySwitch == true)
        if (busy && !taximeterBusy && state == State.AUTO_TAXIMETER_SYNCHRONIZATION_CORRECTION_REQUEST_COUNT_DOWN) onCountDownOver()
        if (busy && !taximeterBusy && settings?.manualTourBegin == false && taximeterState.enabled && tourStart == null) tourBegin.value = true
        taximeterBusy = busy
    }

    /** The server has the record: its fare counts in the shift revenue, then it is marked as sent. */
    private fun onRecordSent() {
        val record = autoRecord.payload
        sentRecord = record
        if (record.contentEquals(pendingRecord.data)) pendingRecord.set(0, null)
        val hex = DataUtils.toHexString(record)
        // the revenue first: the activity adds the fare of a record not yet marked only
        shiftRevenueLive.value = hex
        syncedTaximeterData.value = hex
    }

    /** The record against its predecessor, as the activity checks it for the shift revenue. */
    private fun isPlausible() = RecordComparator(autoRecord.payload, autoPreviousRecord).isReady

    private fun showFaultyTaximeter() {
        enter(State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_FAULTY_TAXIMETER_MESSAGE)
        autoCloseAlert.value = DisplayAlert("Taxameter", "Die Taxameterdaten sind fehlerhaft. Bitte lassen Sie den Taxameter prüfen.")
    }

    /** The auto-closing alert of the faulty taximeter closed: the synchronisation ends. */
    fun stopAutoTaximeterSync() {
        if (state == State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_FAULTY_TAXIMETER_MESSAGE) finishFlow()
    }

    /** OK in the synchronisation's own steps. */
    private fun dispatchAutoSynchronization() {
        when (state) {
            State.AUTO_TAXIMETER_SYNCHRONIZATION_CORRECTION_REQUEST_COUNT_DOWN -> onCountDownOver()
            State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_RESULT -> {
                if (sentRecord?.contentEquals(autoRecord.payload) != true) return printOrFinish()
                enter(State.AUTO_TAXIMETER_SYNCHRONIZATION_CHECK_IF_LAST_RECORD)
                // the activity reads the newest record: onTaximeterDataRead
                lastMtaxEntryUpdate.value = true
            }
            State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_REPEAT_MESSAGE -> startAutoTransaction()
            else -> {}
        }
    }

    /** The newest record, as the activity read it: a record after the one sent is sent next. */
    fun onTaximeterDataRead(hex: String) {
        if (state != State.AUTO_TAXIMETER_SYNCHRONIZATION_CHECK_IF_LAST_RECORD) return
        if (!hex.equals(DataUtils.toHexString(sentRecord), true) && pendingRecord.hasData()) {
            enter(State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_REPEAT_MESSAGE)
        } else {
            printOrFinish()
        }
    }

    private fun countDownText() = (if (settings?.transactionLoggingSystem == "Payco") "Barzahlung" else "Übertragung") +
        " in ${meterState.remainingSeconds} s"

    /** The fare of a trip record, the amount of a synchronisation record. */
    private fun fareOf(record: ByteArray?) = when (record?.let { MessageClassifier.classify(it) }) {
        1 -> TripRecord(record).fareTotal
        2 -> SyncRecord(record).counter
        else -> 0
    }

    /** The lines of the synchronisation's steps; the automatic cash purchase shows the cash purchase's. */
    private fun autoLines(state: State): List<String>? {
        if (state !in SYNCHRONIZATION_FLOW) return null
        val record = "Taxameter " + amountText(fareOf(autoRecord.payload))
        val result = lastResult?.status?.details?.lines() ?: listOf()
        return when (state) {
            State.AUTO_TAXIMETER_SYNCHRONIZATION_CORRECTION_REQUEST_COUNT_DOWN -> listOf(record, countDownText(), "Korrektur: andere Zahlung", "OK: sofort")
            State.AUTO_TAXIMETER_SYNCHRONIZATION_DETERMINING_LOCATION -> listOf(record, "Standort wird bestimmt", "", "")
            State.AUTO_TAXIMETER_SYNCHRONIZATION_CONNECT -> listOf(record, "Verbindung wird aufgebaut", "", "")
            State.AUTO_TAXIMETER_SYNCHRONIZATION_DATA_TRANSMISSION -> listOf(record, "Daten werden übertragen", "", "")
            State.AUTO_TAXIMETER_SYNCHRONIZATION_WAITING_FOR_TRANSACTION_COMPLETION -> listOf(record, "Warte auf Antwort", "", "")
            State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_FAULTY_TAXIMETER_MESSAGE -> listOf(record, "Taxameter fehlerhaft", "Bitte prüfen lassen", "")
            State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_RESULT -> listOf(result.getOrElse(0) { "" }, result.getOrElse(1) { "" }, result.getOrElse(2) { "" }, "OK: weiter")
            State.AUTO_TAXIMETER_SYNCHRONIZATION_CHECK_IF_LAST_RECORD -> listOf(record, "Weitere Taxameterdaten?", "", "")
            State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_REPEAT_MESSAGE -> listOf("Weitere Taxameterdaten", "werden übertragen", "", "OK: weiter")
            State.AUTO_TAXIMETER_SYNCHRONIZATION_COMMIT_PRINT_RECEIPT -> listOf(record, "Beleg drucken?", "", "OK: drucken")
            else -> listOf(record, "Beleg wird gedruckt", "", "")
        }
    }

    /** The current flow's step that does the work of the cash online purchase's step. */
    private fun step(cashStep: State): State = when (state) {
        in AUTO_CASH_STEPS.values -> AUTO_CASH_STEPS.getValue(cashStep)
        in SYNCHRONIZATION_FLOW -> SYNCHRONIZATION_STEPS[cashStep] ?: cashStep
        else -> cashStep
    }

    private fun cashStep(state: State) = AUTO_CASH_STEPS.entries.find { it.value == state }?.key ?: state


    /** The entry methods EntryMethodActivity offers: NFC where the phone has it. */
    private fun chooseEntryMethod() {
        enter(State.PURCHASE_CARD_CHOOSE_CDEM)
        val nfc = getApplication<Application>().packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
        entryModeChoice.value = ENTRY_READER or ENTRY_BARCODE or ENTRY_MANUAL or (if (nfc && has(State.PURCHASE_CARD_WAITING_FOR_NFC)) ENTRY_NFC else 0)
    }

    /** EntryMethodActivity's answer: the entry method, 0 for none (OK offers the choice again). */
    fun onCardKey(entryMode: Int) {
        if (cashOnlineStep != State.PURCHASE_CARD_CHOOSE_CDEM) return
        this.entryMode = entryMode
        readCard()
    }

    private fun readCard() {
        card.reset()
        cvc = ""
        when (entryMode) {
            ENTRY_READER -> {
                enter(State.PURCHASE_CARD_CONNECTING_CARD_READER)
                // the retained fragment starts a reader session with a key and IV of its own
                readerSessionStart.value = true
            }
            ENTRY_BARCODE -> {
                enter(State.PURCHASE_CARD_CHOOSE_CDEM)
                // the activity starts the scanner app, or offers its install
                barcodeReaderStart.value = true
            }
            ENTRY_MANUAL -> enter(State.PURCHASE_CARD_ENTER_PAN)
            ENTRY_NFC -> {
                enter(State.PURCHASE_CARD_WAITING_FOR_NFC)
                nfcRead.value = true
            }
        }
    }

    /** The reader goes on reading after a swipe it could not take (retry: its checks ask for another). */
    fun restartCardRead(retry: Boolean) {
        if (cashOnlineStep == State.PURCHASE_CARD_CONNECTING_CARD_READER || cashOnlineStep == State.PURCHASE_CARD_READ_CARD) {
            enter(State.PURCHASE_CARD_READ_CARD)
            if (retry) secondaryText.value = "Karte nicht erkannt, erneut durchziehen"
        }
    }

    /** The reader session's end: the card's ISO tracks 2 and 3, both null when no card was read. */
    fun onCardRead(track1: String?, track2: String?) {
        if (cashOnlineStep != State.PURCHASE_CARD_CONNECTING_CARD_READER && cashOnlineStep != State.PURCHASE_CARD_READ_CARD) return
        if (track1 == null && track2 == null) return enter(State.PURCHASE_CARD_COMMIT_READ_CARD_AGAIN)
        card.setTrack1(track1 ?: "")
        card.setTrack2(track2 ?: "")
        acceptCard()
    }

    /** The reader was stopped on Cancel. */
    fun retryCardRead() {
        if (cashOnlineStep == State.PURCHASE_CARD_CONNECTING_CARD_READER || cashOnlineStep == State.PURCHASE_CARD_READ_CARD) {
            enter(State.PURCHASE_CARD_COMMIT_READ_CARD_AGAIN)
        }
    }

    /** The scanner app's answer. */
    fun onCardChosen(pan: String?) {
        if (cashOnlineStep != State.PURCHASE_CARD_CHOOSE_CDEM || entryMode != ENTRY_BARCODE) return
        card.setBarCode(pan ?: "")
        acceptCard()
    }

    /** CardValidator's checks; a card refused is said why, a retry is offered where they allow one. */
    private fun isValidCard(): Boolean {
        validator.validate(card, false)
        val check = validator.state
        if (check.valid) return true
        errorAlert.value = DisplayAlert("Karte abgelehnt", when (check.error) {
            CardValidator.Result.TRY_ONCE_MORE -> "Karte nicht gelesen"
            CardValidator.Result.CARD_NOT_SUPPORTED -> "Karte nicht unterstützt"
            else -> "Kartennummer ungültig (Prüfziffer)"
        })
        enter(when {
            check.retry -> State.PURCHASE_CARD_COMMIT_READ_CARD_AGAIN
            entryMode == ENTRY_MANUAL -> State.PURCHASE_CARD_ENTER_PAN
            else -> State.PURCHASE_CARD_CHOOSE_CDEM
        })
        return false
    }

    /** A card that passes the checks goes into the transaction and is shown. */
    private fun acceptCard() {
        if (!isValidCard()) return
        if (!card.applyTo(meter)) {
            errorAlert.value = DisplayAlert("Karte abgelehnt",
                if (card.validate() == PaymentCard.ValidationResult.BAD_EXPIRE_DATA) "Ablaufdatum ungültig" else "Karte nicht unterstützt")
            return enter(State.PURCHASE_CARD_CHOOSE_CDEM)
        }
        // a customer card is known to the server by the scanned number
        if (card.cardType == PaymentType.CUSTOMER_CARD) meter.setCardNumber(card.pan)
        enter(State.PURCHASE_CARD_SHOW_CARD_INFORMATION)
    }

    /** OK in the card flow's own steps. */
    private fun confirmCardStep() {
        when (cashOnlineStep) {
            State.PURCHASE_CARD_CHOOSE_CDEM -> chooseEntryMethod()
            State.PURCHASE_CARD_COMMIT_READ_CARD_AGAIN -> readCard()
            State.PURCHASE_CARD_ENTER_PAN -> {
                card.setManualPan(transaction.text)
                if (isValidCard()) enter(State.PURCHASE_CARD_ENTER_CARD_EXPIRE_DATE)
            }
            State.PURCHASE_CARD_ENTER_CARD_EXPIRE_DATE -> {
                // MMYY, as PaymentCard keeps it
                card.setManualExpiry(transaction.text.toIntOrNull() ?: 0)
                enter(State.PURCHASE_CARD_ENTER_CVC)
            }
            State.PURCHASE_CARD_ENTER_CVC -> {
                cvc = transaction.text
                acceptCard()
            }
            State.PURCHASE_CARD_SHOW_CARD_INFORMATION -> enter(State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION)
            State.PURCHASE_CARD_TRANSACTION_FORWARDED -> enter(State.PURCHASE_CASH_ONLINE_SHOW_RESULT)
            State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_BT_CONNECTION -> {
                enter(State.PURCHASE_CARD_MYPOS_MINI_RETRY_CONNECTION_TO_DEVICE)
                // the terminal is disconnected and connected anew
                posDisconnect.value = true
                posStateRefreshOnRetry.value = true
            }
            State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_READY -> askTerminalReady()
            else -> confirmFunctionStep()
        }
    }

    /**
     * The server's answer to the card payment: authorised (Result 0), forwarded for later processing
     * (Result 2), else refused. An authorised answer that holds the card holder's photo is settled once
     * the driver has confirmed the holder's identity by it.
     */
    private fun authorize(response: String) {
        val result = lastResult ?: return
        if (has(State.PURCHASE_CARD_AUTHORIZATE)) enter(State.PURCHASE_CARD_AUTHORIZATE)
        val photo = PhotoParser()
        when {
            isPaid(result) && has(State.PURCHASE_CARD_CONFIRM_IDENTITY) && photo.parsePhoto(response) && photo.photo != null -> {
                enter(State.PURCHASE_CARD_CONFIRM_IDENTITY)
                // the activity starts ConfirmIdentityActivity with the answer
                identityResponse.value = response
            }
            isPaid(result) -> settle()
            ResultFormatter.isResultCodeTwo(result.request) -> enter(State.PURCHASE_CARD_TRANSACTION_FORWARDED)
            else -> {
                errorAlert.value = DisplayAlert("Fehler", result.status.details)
                enter(State.PURCHASE_CASH_ONLINE_SHOW_RESULT)
            }
        }
    }

    /** ConfirmIdentityActivity's answer. */
    fun onIdentityConfirmed(confirmed: Boolean) {
        if (cashOnlineStep != State.PURCHASE_CARD_CONFIRM_IDENTITY) return
        if (confirmed) return settle()
        errorAlert.value = DisplayAlert("Identität nicht bestätigt",
            "Die Zahlung (Beleg ${lastResult?.request?.shiftNumber}) mit F1 Storno zurücknehmen.")
        startFlow()
    }

    private fun settle() {
        if (has(State.PURCHASE_CARD_SETTLE)) enter(State.PURCHASE_CARD_SETTLE)
        recordPayment()
        enter(State.PURCHASE_CASH_ONLINE_SHOW_RESULT)
    }

    private fun prepareCardInput(state: State) {
        transaction.resetState()
        when (state) {
            State.PURCHASE_CARD_ENTER_PAN, State.PURCHASE_CARD_ENTER_CARD_EXPIRE_DATE, State.PURCHASE_CARD_ENTER_CVC -> {
                transaction.startNumberSequence()
                transaction.setMaxLength(if (state == State.PURCHASE_CARD_ENTER_PAN) 19 else 4)
                transaction.enableKeys(DIGITS or KEY_OK or KEY_CORRECT)
            }
            State.PURCHASE_CARD_CHOOSE_CDEM, State.PURCHASE_CARD_COMMIT_READ_CARD_AGAIN,
            State.PURCHASE_CARD_SHOW_CARD_INFORMATION, State.PURCHASE_CARD_TRANSACTION_FORWARDED -> transaction.enableKeys(KEY_OK)
            State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_BT_CONNECTION, State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_READY -> transaction.enableKeys(KEY_OK)
            else -> {}
        }
    }

    private fun cardLines(state: State, amount: String): List<String> {
        val result = lastResult?.status?.details?.lines() ?: listOf()
        return when (state) {
            State.PURCHASE_CARD_CHOOSE_CDEM -> listOf("$flowTitle $amount", "Eingabeart der Karte", "", "OK: Auswahl")
            State.PURCHASE_CARD_COMMIT_READ_CARD_AGAIN -> listOf("$flowTitle $amount", "Karte nicht gelesen", "", "OK: erneut lesen")
            State.PURCHASE_CARD_CONNECTING_CARD_READER -> listOf("$flowTitle $amount", "Karte durchziehen", "", "")
            State.PURCHASE_CARD_READ_CARD -> listOf("$flowTitle $amount", "Karte erneut durchziehen", "", "")
            State.PURCHASE_CARD_WAITING_FOR_NFC -> listOf("$flowTitle $amount", "Karte an das Telefon halten", "", "")
            State.PURCHASE_CARD_ENTER_PAN -> listOf("$flowTitle $amount", "Kartennummer eingeben", "", "OK: weiter")
            State.PURCHASE_CARD_ENTER_CARD_EXPIRE_DATE -> listOf("$flowTitle $amount", "Gültig bis (MMJJ)", "", "OK: weiter")
            State.PURCHASE_CARD_ENTER_CVC -> listOf("$flowTitle $amount", "Prüfnummer (CVC)", "", "OK: weiter")
            State.PURCHASE_CARD_SHOW_CARD_INFORMATION -> listOf("$flowTitle $amount", cardName(meter.cardType),
                (if (meter.hasValidCardNumber()) "**** " + meter.cardNumber.takeLast(4) else "") +
                    (if (meter.hasValidExpiryDate()) String.format(" %02d/%02d", meter.expiryMonth, meter.expiryYear) else ""), "OK: weiter")
            State.PURCHASE_CARD_AUTHORIZATE -> listOf("$flowTitle $amount", "Autorisierung", "", "")
            State.PURCHASE_CARD_CONFIRM_IDENTITY -> listOf("$flowTitle $amount", "Identität prüfen", "", "")
            State.PURCHASE_CARD_SETTLE -> listOf("$flowTitle $amount", "Buchung", "", "")
            State.PURCHASE_CARD_TRANSACTION_FORWARDED -> listOf("Zahlung weitergeleitet", result.getOrElse(0) { "" }, result.getOrElse(1) { "" }, "OK: weiter")
            State.PURCHASE_CARD_MYPOS_A920_WAIT_FOR_MYPOS_A920 -> listOf("$flowTitle $amount", "Zahlung am Terminal", "", "")
            State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_BT_CONNECTION -> listOf("$flowTitle $amount", "Terminal verbinden", "", "OK: erneut verbinden")
            State.PURCHASE_CARD_MYPOS_MINI_RETRY_CONNECTION_TO_DEVICE -> listOf("$flowTitle $amount", "Terminal wird verbunden", "", "")
            State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_READY -> listOf("$flowTitle $amount", "Terminal nicht bereit", "", "OK: erneut versuchen")
            State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_ACTIVATION -> listOf("$flowTitle $amount", "Terminal wird aktiviert", "", "")
            State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_MYPOS_ACTIVITY -> listOf("$flowTitle $amount", "Zahlung am Terminal", "", "")
            else -> listOf("", "", "", "")
        }
    }

    private fun cardName(type: PaymentType) = when (type) {
        PaymentType.AMERICAN_EXPRESS -> "American Express"
        PaymentType.VISA -> "VISA"
        PaymentType.JCB -> "JCB"
        PaymentType.DINERS_CLUB_INTERNATIONAL -> "Diners Club"
        PaymentType.MASTERCARD -> "Mastercard"
        PaymentType.LASTSCHRIFT -> "Lastschrift"
        PaymentType.V_PAY, PaymentType.V_PAY_WITH_TRACK_2_ONLY -> "V PAY"
        PaymentType.CUSTOMER_CARD -> "Kundenkarte"
        PaymentType.VANILLA -> "Vanilla"
        else -> "Karte"
    }

    /**
     * OK in the function menu starts the function shown. Each runs the steps of the cash online
     * purchase, the card payment and the reversal that it has, under its own states.
     */
    private fun runFunction(function: State) {
        val awaited = State.PURCHASE_CASH_ONLINE_WAITING_FOR_TRANSACTION_COMPLETION
        when (function) {
            State.FUNCTION_PURCHASE_AT_OWN_RISK -> startPurchase("PurchaseAtOwnRisk", "Eigenes Risiko",
                stepsOf("PURCHASE_OWN_RISK_CARD_", State.PURCHASE_CASH_ONLINE_SHOW_RESULT to State.PURCHASE_OWN_RISK_SHOW_RESULT))
            // the answers are awaited in the data transmission
            State.FUNCTION_RESERVATION -> startPurchase("Reservation", "Reservierung", stepsOf("RESERVATION_", awaited to State.RESERVATION_DATA_TRANSMISSION))
            State.FUNCTION_SETTLEMENT -> startPurchase("ReservationBooking", "Buchung",
                stepsOf("SETTLEMENT_", awaited to State.SETTLEMENT_DATA_TRANSMISSION), State.REVERSAL_ENTER_STAN)
            State.FUNCTION_REVERSAL -> startPurchase("Cancel", "Storno", stepsOf(REVERSAL, awaited to State.REVERSAL_DATA_TRANSMISSION), State.REVERSAL_ENTER_STAN)
            State.FUNCTION_LAST_ONLINE_RECEIPT -> {
                startPurchase("GetReceipt", "Letzter Online-Beleg", stepsOf("LAST_ONLINE_RECEIPT_", awaited to State.LAST_ONLINE_RECEIPT_DATA_TRANSMISSION),
                    State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION)
                meter.setDiscount(0)
            }
            State.FUNCTION_CLOSE_BATCH -> startPurchase("CloseBatch", "Kassenschnitt", stepsOf("CLOSE_BATCH_"), State.CLOSE_BATCH_ENTER_ODOMETER_READING)
            else -> {
                // the test receipt is the function's result, printed on the printer chosen in the settings
                lastResult = PaymentClient.TransactionResult().also { it.status.errorMessage = testReceipt() }
                startPurchase("", "Druckertest", stepsOf("TEST_PRINTER_"), State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT)
            }
        }
    }

    private fun testReceipt(): String {
        val receipt = Receipt()
        listOf("Druckertest", "Drucker: " + settings?.printerName, SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date()))
            .forEach { line -> receipt.addItem(Receipt.ReceiptItem().also { it.text = line }) }
        return ReceiptXml().also { it.receipt = receipt }.toXml()
    }

    /** The step after the amount: the amount without tip where it is asked for, the VAT, else (a reservation) the telephone number. */
    private fun enterAfterAmount(amount: Int) {
        enter(when {
            settings?.queryTip == true && amount > 0 && has(State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT_WITHOUT_TIP) -> State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT_WITHOUT_TIP
            has(State.PURCHASE_CASH_ONLINE_CHOOSE_VAT) -> State.PURCHASE_CASH_ONLINE_CHOOSE_VAT
            else -> State.REVERSAL_ENTER_TELEPHONE_NUMBER
        })
    }

    /** The driver took the amount at own risk (the activity's dialog). */
    fun onOwnRiskAmountEntered() {
        if (cashOnlineStep == State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT && meter.commandName == "PurchaseAtOwnRisk") enterAfterAmount(meter.discount)
    }

    /** OK in the functions' own steps. */
    private fun confirmFunctionStep() {
        when (cashOnlineStep) {
            State.REVERSAL_ENTER_STAN -> {
                meter.setTraceNumber(transaction.value)
                // a settlement's amount follows
                enter(if (has(State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT)) State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT else State.REVERSAL_ENTER_TELEPHONE_NUMBER)
            }
            State.REVERSAL_ENTER_TELEPHONE_NUMBER -> {
                meter.setFooter(transaction.text)
                // a reservation's card follows
                if (State.PURCHASE_CARD_CHOOSE_CDEM in steps) chooseEntryMethod() else enter(State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION)
            }
            State.CLOSE_BATCH_ENTER_ODOMETER_READING -> {
                meter.setForeignAmount(transaction.value)
                enter(State.CLOSE_BATCH_ENTER_TAXIMETER_KM_VALUE)
            }
            State.CLOSE_BATCH_ENTER_TAXIMETER_KM_VALUE -> {
                // in metres: tenths of a kilometre typed
                meter.setTotal(transaction.value * 100)
                enter(State.CLOSE_BATCH_ENTER_TAXIMETER_REVENUE)
            }
            State.CLOSE_BATCH_ENTER_TAXIMETER_REVENUE -> {
                meter.setBalance(transaction.value)
                enter(State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION)
            }
            State.LAST_ONLINE_RECEIPT_COMMIT_SHOW_RECEIPT -> receiptEvent.value = DisplayReceiptEvent(lastResult?.status?.errorMessage ?: "", RECEIPT_IDLE_TIME)
            else -> {}
        }
    }

    /** The close batch sends the taximeter's MTax history, which the activity reads: onCloseBatchInput. */
    private fun readMtaxHistory() {
        enter(State.CLOSE_BATCH_WAIT_FOR_MTAX_HISTORY)
        mtaxHistoryUpdate.value = true
    }

    /** The taximeter's MTax history in hex, null where the taximeter has none. */
    fun onCloseBatchInput(historyHex: String?) {
        if (state != State.CLOSE_BATCH_WAIT_FOR_MTAX_HISTORY) return
        historyHex?.let { meter.setStatusText(it) }
        enter(State.PURCHASE_CASH_ONLINE_DETERMINING_LOCATION)
    }

    /** The receipt viewer closed itself: the last online receipt has been seen. */
    fun handleBack() {
        if (state == State.LAST_ONLINE_RECEIPT_COMMIT_SHOW_RECEIPT) startFlow()
    }

    /** The lines of the functions' own steps, and of the commit where a function has no amount or VAT. */
    private fun functionLines(step: State): List<String>? {
        return when (if (step == State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION) state else step) {
            State.REVERSAL_ENTER_STAN -> listOf(flowTitle, "Beleg-Nr. (STAN)", "", "OK: weiter")
            State.REVERSAL_ENTER_TELEPHONE_NUMBER -> listOf(flowTitle, "Telefonnummer", "", "OK: weiter")
            State.CLOSE_BATCH_ENTER_ODOMETER_READING -> listOf(flowTitle, "Kilometerstand", "", "OK: weiter")
            State.CLOSE_BATCH_ENTER_TAXIMETER_KM_VALUE -> listOf(flowTitle, "Taxameter-Kilometer", "", "OK: weiter")
            State.CLOSE_BATCH_ENTER_TAXIMETER_REVENUE -> listOf(flowTitle, "Taxameter-Umsatz", "", "OK: weiter")
            State.REVERSAL_COMMIT_TRANSACTION -> listOf(flowTitle, "Beleg-Nr. ${meter.traceNumber}", meter.footer, "OK: senden")
            State.RESERVATION_COMMIT_TRANSACTION -> listOf(flowTitle + " " + amountText(meter.discount), cardName(meter.cardType), meter.footer, "OK: senden")
            State.CLOSE_BATCH_COMMIT_TRANSACTION -> listOf(flowTitle, "Kilometerstand ${meter.foreignAmount} km",
                "Taxameter " + InputField.formatOneDecimal(meter.total / 100, ',') + " km, " + amountText(meter.balance), "OK: senden")
            State.LAST_ONLINE_RECEIPT_COMMIT_TRANSACTION -> listOf(flowTitle, "Beleg abrufen", "", "OK: senden")
            State.CLOSE_BATCH_WAIT_FOR_MTAX_HISTORY -> listOf(flowTitle, "Taxameterdaten werden gelesen", "", "")
            State.LAST_ONLINE_RECEIPT_COMMIT_SHOW_RECEIPT -> listOf(flowTitle, "Beleg anzeigen?", "", "OK: anzeigen")
            State.CLOSE_BATCH_AUTOMATIC_SWITCH_OFF -> listOf(flowTitle, "Das Programm wird beendet", "", "")
            else -> null
        }
    }

    // The voice dialogs, with voice control on: the amount, VAT and tour type steps ask by voice as they are entered,
    // idle on the dictate key (a destination or a payment type). Each prompt is spoken (speech); the end of its
    // speech moves the dialog on (dispatchPendingState); the recogniser's answer comes back to onTextInput. A dialog
    // given up or aborted leaves the step to the keypad, where the dictate key asks again.
    private val amountFlow = AmountFlow()
    private val amountInput = AmountInput()
    private val vatFlow = VatFlow()
    private val tourTypeFlow = TourTypeFlow()
    private val addressDialog = AddressPaymentDialog()
    /** What was said in idle for a payment, e.g. "12 Euro bar": its amount is the one confirmed first. */
    private var spokenPayment: String? = null

    /** The dictate key: the step is asked for by voice (again). */
    fun dispatchStateAction() {
        if (settings?.voiceControl != true || state !in VOICE_STEPS) return
        when (cashOnlineStep) {
            State.PURCHASE_START -> onAddressResult(addressDialog.initialize())
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT -> {
                val spoken = spokenPayment
                spokenPayment = null
                onAmountAction(if (spoken != null) amountFlow.initWithText(spoken) else amountFlow.reset())
            }
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT_WITHOUT_TIP -> {
                amountInput.setMaxAmount(meter.discount)
                onAmountInputAction(amountInput.reset())
            }
            State.PURCHASE_CASH_ONLINE_CHOOSE_VAT -> onVatAction(vatFlow.initWithVat(lastVat()))
            State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE -> {
                tourTypeFlow.reset()
                onTourTypeAction(tourTypeFlow.startTourTypePrompt())
            }
            else -> {}
        }
    }

    /** The prompt was spoken. */
    fun dispatchPendingState() {
        if (state !in VOICE_STEPS) return
        when (cashOnlineStep) {
            State.PURCHASE_START -> onAddressResult(addressDialog.advanceAfterSaying())
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT -> onAmountAction(amountFlow.onSpeakingFinished())
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT_WITHOUT_TIP -> onAmountInputAction(amountInput.onSpeakingFinished())
            State.PURCHASE_CASH_ONLINE_CHOOSE_VAT -> onVatAction(vatFlow.onSpeakingFinished())
            State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE -> onTourTypeAction(tourTypeFlow.onSpeakingFinished())
            else -> {}
        }
    }

    /** A double tap on the display: the free message to dispatch by voice. */
    fun onScreenDoubleTap() { screenDoubleTap.value = true }

    /** The recogniser's text ("" when nothing was recognised), shown below the display. */
    fun onTextInput(text: String) {
        if (state !in VOICE_STEPS) return
        lastRecognizedText.value = text
        lastRecognizedTextVisibility.value = true
        when (cashOnlineStep) {
            State.PURCHASE_START -> onAddressResult(addressDialog.handleSpeech(text))
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT -> onAmountAction(amountFlow.onTextReceived(text))
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT_WITHOUT_TIP -> onAmountInputAction(amountInput.onTextReceived(text))
            State.PURCHASE_CASH_ONLINE_CHOOSE_VAT -> onVatAction(vatFlow.onTextReceived(text))
            State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE -> onTourTypeAction(tourTypeFlow.storeText(text))
            else -> {}
        }
    }

    /** The recogniser was closed without an answer: the keypad takes the step. */
    fun onVoiceAborted() {
        if (state !in VOICE_STEPS) return
        when (cashOnlineStep) {
            State.PURCHASE_START -> addressDialog.enterManually()
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT -> amountFlow.cancel()
            State.PURCHASE_CASH_ONLINE_ENTER_AMOUNT_WITHOUT_TIP -> amountInput.reset()
            State.PURCHASE_CASH_ONLINE_CHOOSE_VAT -> vatFlow.cancel()
            State.PURCHASE_CASH_ONLINE_ENTER_TOUR_TYPE -> tourTypeFlow.cancel()
            else -> {}
        }
    }

    private fun say(text: String) { speech.value = text }

    private fun listen(prompt: String) { listenPrompt.value = prompt }

    private fun spokenAmount(cents: Int) = getApplication<Application>().getString(R.string.gui_tour_costs_format, cents / 100, Math.abs(cents % 100))

    /** A spoken amount is taken as if typed: OK then checks it as for the keypad. */
    private fun enterSpokenAmount(amount: Int) {
        transaction.setValue(amount)
        showInput()
        dispatchByState()
    }

    private fun onAmountAction(action: AmountFlow.AmountFlowAction) {
        when (action) {
            AmountFlow.AmountFlowAction.INITIALIZED -> onAmountAction(amountFlow.startAmountPrompt())
            AmountFlow.AmountFlowAction.ASK_FOR_AMOUNT -> say("Welcher Betrag?")
            AmountFlow.AmountFlowAction.WAIT_FOR_AMOUNT_SPEECH_RECOGNITION -> listen("Betrag")
            AmountFlow.AmountFlowAction.CHECK_AMOUNT -> onAmountAction(amountFlow.checkAmountConfirmation(
                amountFlow.amount != 0 && Math.abs(amountFlow.amount) <= MAX_AMOUNT))
            AmountFlow.AmountFlowAction.REPEAT_AMOUNT_WITH_CONFIRMATION -> say(spokenAmount(amountFlow.amount) + ". Ist das richtig?")
            AmountFlow.AmountFlowAction.WAIT_FOR_CONFIRMATION_SPEECH_RECOGNITION -> {
                // unanswered, the confirmation times out after ten seconds (onTimerTick)
                amountFlow.restart()
                listen("Ja oder nein?")
            }
            // an amount whose confirmation timed out is taken as one confirmed
            AmountFlow.AmountFlowAction.TIMEOUT_OF_CONFIRATION,
            AmountFlow.AmountFlowAction.PROCEED_PAYMENT -> enterSpokenAmount(amountFlow.amount)
            AmountFlow.AmountFlowAction.ASK_TO_REPEAT -> say("Nicht verstanden, bitte wiederholen.")
            AmountFlow.AmountFlowAction.SAY_AMOUNT_NOT_VALID -> say("Der Betrag ist ungültig.")
            AmountFlow.AmountFlowAction.SAY_SORRY -> say("Bitte geben Sie den Betrag von Hand ein.")
            // "navigiere zu ..." said instead of an amount
            AmountFlow.AmountFlowAction.DESTINATION_MENTIONED -> navigationDestination.value = amountFlow.recognizedText
            else -> {}
        }
    }

    private fun onAmountInputAction(action: AmountInput.AmountInputAction) {
        when (action) {
            AmountInput.AmountInputAction.INITIALIZED -> onAmountInputAction(amountInput.startAmountPrompt())
            AmountInput.AmountInputAction.ASK_FOR_AMOUNT -> say("Betrag ohne Trinkgeld?")
            AmountInput.AmountInputAction.WAIT_FOR_AMOUNT_SPEECH_RECOGNITION -> listen("Betrag ohne Trinkgeld")
            AmountInput.AmountInputAction.CHECK_AMOUNT -> onAmountInputAction(amountInput.checkAmountConfirmation(amountInput.amount > 0))
            AmountInput.AmountInputAction.REPEAT_AMOUNT_WITH_CONFIRMATION -> say(spokenAmount(amountInput.amount) + ". Ist das richtig?")
            AmountInput.AmountInputAction.WAIT_FOR_CONFIRMATION_SPEECH_RECOGNITION -> listen("Ja oder nein?")
            AmountInput.AmountInputAction.PROCEED_PAYMENT -> enterSpokenAmount(amountInput.amount)
            AmountInput.AmountInputAction.ASK_TO_REPEAT -> say("Nicht verstanden, bitte wiederholen.")
            AmountInput.AmountInputAction.SAY_AMOUNT_TOO_LARGE -> say("Der Betrag ist größer als der Fahrpreis.")
            AmountInput.AmountInputAction.SAY_AMOUNT_NOT_VALID -> say("Der Betrag ist ungültig.")
            AmountInput.AmountInputAction.SAY_SORRY -> say("Bitte geben Sie den Betrag von Hand ein.")
            AmountInput.AmountInputAction.DESTINATION_MENTIONED -> navigationDestination.value = amountInput.text
            else -> {}
        }
    }

    private fun onVatAction(action: VatFlow.VatAction) {
        when (action) {
            VatFlow.VatAction.INITIALIZED -> onVatAction(vatFlow.startVatPrompt())
            // a VAT rate of the settings is taken
            VatFlow.VatAction.CHECK_PROPOSED_VAT -> onVatAction(vatFlow.confirmVat(vatFlow.vat == settings?.vat1 || vatFlow.vat == settings?.vat2))
            VatFlow.VatAction.SAY_VAT_WITH_CONFIRMATION -> say("Mehrwertsteuer ${TransactionData.formatPercentage(vatFlow.vat).removeSuffix("%")} Prozent. Ist das richtig?")
            VatFlow.VatAction.ASK_WHAT_VAT -> say("Welche Mehrwertsteuer?")
            VatFlow.VatAction.WAIT_FOR_VAT_SPEECH_RECOGNITION -> listen("Mehrwertsteuer")
            VatFlow.VatAction.WAIT_FOR_CONFIRMATION_SPEECH_RECOGNITION -> listen("Ja oder nein?")
            VatFlow.VatAction.SAY_VAT_NOT_RECOGNIZED_PLEASE_REPEAT -> say("Nicht verstanden, bitte wiederholen.")
            VatFlow.VatAction.SAY_VAT_NOT_VALID_PLEASE_REPEAT -> say("Diese Mehrwertsteuer gibt es nicht, bitte wiederholen.")
            VatFlow.VatAction.SAY_SORRY_TOO_STUPID -> say("Bitte wählen Sie die Mehrwertsteuer von Hand.")
            VatFlow.VatAction.PROCEED_PAYMENT -> chooseVat(vatFlow.vat)
            else -> {}
        }
    }

    private fun onTourTypeAction(action: TourTypeFlow.TourTypeAction) {
        when (action) {
            TourTypeFlow.TourTypeAction.SAY_ASK_FOR_TOUR_TYPE -> say("Welche Fahrtart?")
            TourTypeFlow.TourTypeAction.WAIT_FOR_SPEECH_RECOGNITION -> listen("Fahrtart")
            // the text stands in line 3 for ten seconds, to be corrected or confirmed with OK (onTimerTick)
            TourTypeFlow.TourTypeAction.STORE_TEXT -> {
                transaction.setEditedText(tourTypeFlow.text)
                showInput()
                onTourTypeAction(tourTypeFlow.startTourTypePrompt())
            }
            TourTypeFlow.TourTypeAction.PROCEED_PAYMENT -> onTourTypeChosen()
            else -> {}
        }
    }

    private fun onAddressResult(result: AddressPaymentDialog.Result) {
        when (result) {
            AddressPaymentDialog.Result.INITIALIZED -> onAddressResult(addressDialog.askAddressOrPaymentType())
            AddressPaymentDialog.Result.ASK_FOR_ADDRESS_OR_PAYMENT_TYPE -> say("Fahrziel oder Zahlungsart?")
            AddressPaymentDialog.Result.WAIT_FOR_SPEECH_RECOGNITION -> listen("Fahrziel oder Zahlungsart")
            AddressPaymentDialog.Result.PROCEED_NAVIGATION -> navigationDestination.value = addressDialog.lastSpokenText
            AddressPaymentDialog.Result.PROCEED_SHIFT_END -> connectShift(BreakAction.END)
            AddressPaymentDialog.Result.SAY_PAYMENT_CASH -> say("Barzahlung")
            AddressPaymentDialog.Result.SAY_PAYMENT_CARD -> say("Kartenzahlung")
            AddressPaymentDialog.Result.SAY_PAYMENT_FOREIGN_DEVICE -> say("Zahlung mit Fremdgerät")
            AddressPaymentDialog.Result.PROCEED_PAYMENT_CASH -> {
                spokenPayment = addressDialog.lastSpokenText
                onCashPressed()
            }
            AddressPaymentDialog.Result.PROCEED_PAYMENT_CARD -> {
                spokenPayment = addressDialog.lastSpokenText
                resetOnState()
            }
            AddressPaymentDialog.Result.PROCEED_PAYMENT_FOREIGN_DEVICE -> {
                spokenPayment = addressDialog.lastSpokenText
                onPayWithForeignDevicePressed()
            }
            AddressPaymentDialog.Result.SAY_WAS_IT_AN_ADDRESS -> say("Fahrziel ${addressDialog.lastSpokenText}. Ist das richtig?")
            AddressPaymentDialog.Result.WAIT_FOR_ADDRESS_RECOGNITION_CONFIRMATION -> listen("Ja oder nein?")
            AddressPaymentDialog.Result.ASK_TO_REPEAT -> say("Nicht verstanden, bitte wiederholen.")
            AddressPaymentDialog.Result.SAY_SORRY -> say("Bitte wählen Sie von Hand.")
            else -> {}
        }
    }

    /** The terminal that pays by card as the settings choose it (its states' prefix): the Bluetooth terminal, else the smart terminal this app prints on; null: the payment server. */
    private fun cardTerminal() = when {
        settings?.cardReaderName == "myPOS-mini" -> "PURCHASE_CARD_MYPOS_MINI_"
        settings?.printerName == "myPOS" -> "PURCHASE_CARD_MYPOS_A920_"
        else -> null
    }

    /** After the tour type, the card is paid on the terminal of the purchase, else read for the payment server. */
    private fun payByCard() {
        when (steps[State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION]) {
            State.PURCHASE_CARD_MYPOS_A920_COMMIT_TRANSACTION -> {
                // the payment app knows the payment by this reference, which the payment server gets with it
                meter.setHint(UUID.randomUUID().toString())
                enter(State.PURCHASE_CARD_MYPOS_A920_WAIT_FOR_MYPOS_A920)
                // the activity hands the amount to the smart terminal's payment app
                myposA920Start.value = true
            }
            State.PURCHASE_CARD_MYPOS_MINI_COMMIT_TRANSACTION -> {
                enter(State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_BT_CONNECTION)
                // MyPosMiniFragment answers that the terminal is connected, or opens the device dialog
                posStateRefresh.value = true
            }
            else -> chooseEntryMethod()
        }
    }

    /** The smart terminal's payment app has answered (a cancel comes as onCancelButton). */
    fun onMyposResult(approved: Boolean, cardBrand: String?) {
        if (state != State.PURCHASE_CARD_MYPOS_A920_WAIT_FOR_MYPOS_A920) return
        if (!approved) return notPaidOnTerminal("Die Zahlung wurde abgelehnt.")
        meter.setRemark(cardBrand)
        enter(State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION)
    }

    fun onMyPosMiniConnected(connected: Boolean, busy: Boolean) {
        if (!connected || (state != State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_BT_CONNECTION &&
                state != State.PURCHASE_CARD_MYPOS_MINI_RETRY_CONNECTION_TO_DEVICE)) return
        // MyPosMiniFragment reports the terminal ready right after this; busy, its activation is refused (onMyposBusy)
        enter(State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_READY)
    }

    /** MyPosMiniFragment answers with onMyposMiniReady once the terminal is connected and not busy. */
    private fun askTerminalReady() {
        enter(State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_READY)
        paymentStartAttempt.value = true
    }

    /** The terminal, once ready, is activated (one that is needs none), then pays once it is ready again. */
    fun onMyposMiniReady() {
        if (state == State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_READY) {
            enter(State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_ACTIVATION)
            // MyPosMiniFragment hides its label and starts the terminal's activation
            posConnectionRefresh.value = true
            return
        }
        if (state != State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_ACTIVATION) return
        enter(State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_MYPOS_ACTIVITY)
        // MyPosMiniFragment starts the payment of the amount and tip on the terminal, and shows its label again
        transactionStart.value = true
        posStateRefresh.value = true
    }

    /** The terminal has paid: the payment is recorded with the terminal's id of it. */
    fun onMyposMiniComplete(currency: String?, merchantId: String?) {
        if (state != State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_MYPOS_ACTIVITY) return
        meter.setReason(merchantId)
        enter(State.PURCHASE_CASH_ONLINE_COMMIT_TRANSACTION)
    }

    fun onMyposUserCancel() {
        if (state == State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_MYPOS_ACTIVITY) notPaidOnTerminal("Die Zahlung wurde am Terminal abgebrochen.")
    }

    fun onMyposMiniFailed(text: String) {
        if (state == State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_MYPOS_ACTIVITY) notPaidOnTerminal(text)
    }

    fun onMyposBusy() {
        if (state == State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_MYPOS_ACTIVITY || state == State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_ACTIVATION)
            enter(State.PURCHASE_CARD_MYPOS_MINI_WAITING_FOR_READY)
    }

    private fun notPaidOnTerminal(text: String) {
        errorAlert.value = DisplayAlert("Fehler", text)
        startFlow()
    }
    /** TourFinishCheckCallback's answer: nothing sends a request through secondaryCall yet. */
    fun onHttpResult(result: Result) {}

    /**
     * Every field starts empty or false, so observers never see null initially.
     */
    class UiState internal constructor() {
        private val message = MutableLiveData("")
        val messageData: MutableLiveData<String>
            get() = message
        private val lastResult = MutableLiveData("")
        val lastResultData: MutableLiveData<String>
            get() = lastResult
        private val errorText = MutableLiveData("")
        val errorTextData: MutableLiveData<String>
            get() = errorText
        private val busy = MutableLiveData(false)
        val busyData: MutableLiveData<Boolean>
            get() = busy
        private val statusText = MutableLiveData("")
        val statusTextData: MutableLiveData<String>
            get() = statusText
    }

    // Results are delivered on the main thread, and only while the request is still the current one.
    inner class HttpPostXmlCallback internal constructor(private val request: Request) :
        Callback {
        override fun onResponse(call: Call, response: Response) {
            // use closes the response on every path; the body is read here on the callback thread
            // before the hop to Main, because it cannot be read once closed.
            response.use { response ->
                val result: Result = Result()
                if (response.isSuccessful) {
                    result.statusCode = Integer.toString(response.code)
                    // A missing body is stored as an empty string, not null.
                    result.body = if (response.body != null) response.body!!.string() else ""
                    result.completed = true
                    result.reachable = true
                } else {
                    result.statusCode = Integer.toString(response.code)
                    result.errorMessage = response.message
                }
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        // The check runs on Main at delivery time, so a response for a request
                        // that httpClient no longer holds is dropped.
                        if (request == httpClient) {
                            onTransactionResponse(result)
                        }
                    }
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            val result: Result = Result()
            result.completed = false
            result.errorMessage = e.toString()
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    if (request == httpClient) {
                        onTransactionResponse(result)
                    }
                }
            }
        }
    }

    /**
     * Same result mapping as HttpPostXmlCallback, but it is gated on secondaryCall and delivered
     * to onHttpResult.
     */
    inner class TourFinishCheckCallback internal constructor(private val request: Request) :
        Callback {
        override fun onResponse(call: Call, response: Response) {
            response.use { response ->
                val result: Result = Result()
                if (response.isSuccessful) {
                    result.statusCode = Integer.toString(response.code)
                    result.body = if (response.body != null) response.body!!.string() else ""
                    result.completed = true
                    result.reachable = true
                } else {
                    result.statusCode = Integer.toString(response.code)
                    result.errorMessage = response.message
                }
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        if (request == secondaryCall) {
                            onHttpResult(result)
                        }
                    }
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            val result: Result = Result()
            result.completed = false
            // An unresolved host gets a fixed user-facing message; other failures carry the
            // exception text.
            result.errorMessage = if ((e is UnknownHostException)) "Keine Internetverbindung." else e.toString()
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    if (request == secondaryCall) {
                        onHttpResult(result)
                    }
                }
            }
        }
    }

    /** Delivers to handleSettingsResponse on Main, and only if request is still primaryCall. */
    inner class ResponseCallback internal constructor(private val request: Request) : Callback {

        override fun onResponse(call: Call, response: Response) {
            // use closes the response, so the body is read into a string here, before the coroutine
            // runs.
            response.use {
                val result = Result()
                if (response.isSuccessful) {
                    result.statusCode = response.code.toString()
                    // A missing body becomes an empty string but still counts as received.
                    result.body = response.body?.string() ?: ""
                    result.completed = true
                    result.reachable = true
                } else {
                    result.statusCode = response.code.toString()
                    // A non-2xx status keeps the code and status message; the body is never read.
                    result.errorMessage = response.message
                }
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        // Only the response to the current request is handled
                        if (request == primaryCall) {
                            handleSettingsResponse(result)
                        }
                    }
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            // Transport failure: no status code is set, only the exception text.
            val result = Result()
            result.completed = false
            result.errorMessage = e.toString()
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    if (request == primaryCall) {
                        handleSettingsResponse(result)
                    }
                }
            }
        }
    }

    /**
     * Delivers on Main, and only if request is still primaryCall.
     */
    private fun handleVatUpdateFailure(request: Request, result: Result) {
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                if (request == primaryCall) {
                    handleSettingsResponse(result)
                }
            }
        }
    }

    companion object {
        // the keys' bits, as the activity enables its buttons by them
        const val DIGITS = 1023
        const val KEY_CASH = 2048
        const val KEY_CARD = 4096
        const val KEY_OK = 8192
        const val KEY_F1 = 16384
        const val KEY_CORRECT = 32768
        const val KEY_PLUS_MINUS = 131072
        const val MAX_AMOUNT = 700000
        const val TOUR_TYPE_LENGTH = 40
        const val TELEPHONE_NUMBER_LENGTH = 20
        const val DRIVER_ID_LENGTH = 8
        const val MAX_ODOMETER_READING = 9999999
        private val SHIFT_CONNECTS = listOf(State.SHIFT_CONNECT, State.SHIFT_BREAK_CONNECT, State.SHIFT_BREAK_CANCEL_CONNECT)
        private val SHIFT_LOCATIONS = listOf(State.SHIFT_BREAK_DETERMINING_LOCATION, State.SHIFT_BREAK_CANCEL_DETERMINING_LOCATION)
        const val ENTRY_READER = 1
        const val ENTRY_BARCODE = 2
        const val ENTRY_MANUAL = 4
        const val ENTRY_NFC = 8
        private const val CASH_ONLINE = "PURCHASE_CASH_ONLINE_"
        private const val CARD = "PURCHASE_CARD_"
        private const val REVERSAL = "REVERSAL_"
        private const val RECEIPT_IDLE_TIME = 180000L
        private val XML = "text/xml; charset=utf-8".toMediaType()

        /** The F1 menu in the order F1 steps through it; a function's number chooses it. */
        val FUNCTIONS = listOf(State.FUNCTION_REVERSAL, State.FUNCTION_CLOSE_BATCH, State.FUNCTION_PURCHASE_AT_OWN_RISK,
            State.FUNCTION_RESERVATION, State.FUNCTION_SETTLEMENT, State.FUNCTION_LAST_ONLINE_RECEIPT, State.FUNCTION_TEST_PRINTER)
        /** The cash online purchase's steps that the automatic flows share, and their counterparts there. */
        private val CASH_STEPS = listOf(State.PURCHASE_CASH_ONLINE_DETERMINING_LOCATION, State.PURCHASE_CASH_ONLINE_CONNECT,
            State.PURCHASE_CASH_ONLINE_DATA_TRANSMISSION, State.PURCHASE_CASH_ONLINE_WAITING_FOR_TRANSACTION_COMPLETION,
            State.PURCHASE_CASH_ONLINE_SHOW_RESULT, State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT,
            State.PURCHASE_CASH_ONLINE_RECEIPT_PRINTING, State.PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT,
            State.PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING)
        private val AUTO_CASH_STEPS = CASH_STEPS.zip(listOf(State.AUTO_PURCHASE_CASH_ONLINE_DETERMINING_LOCATION,
            State.AUTO_PURCHASE_CASH_ONLINE_CONNECT, State.AUTO_PURCHASE_CASH_ONLINE_DATA_TRANSMISSION,
            State.AUTO_PURCHASE_CASH_ONLINE_WAITING_FOR_TRANSACTION_COMPLETION, State.AUTO_PURCHASE_CASH_ONLINE_SHOW_RESULT,
            State.AUTO_PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT, State.AUTO_PURCHASE_CASH_ONLINE_RECEIPT_PRINTING,
            State.AUTO_PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT, State.AUTO_PURCHASE_CASH_ONLINE_COPY_RECEIPT_PRINTING)).toMap()
        private val SYNCHRONIZATION_STEPS = CASH_STEPS.zip(listOf(State.AUTO_TAXIMETER_SYNCHRONIZATION_DETERMINING_LOCATION,
            State.AUTO_TAXIMETER_SYNCHRONIZATION_CONNECT, State.AUTO_TAXIMETER_SYNCHRONIZATION_DATA_TRANSMISSION,
            State.AUTO_TAXIMETER_SYNCHRONIZATION_WAITING_FOR_TRANSACTION_COMPLETION, State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_RESULT,
            State.AUTO_TAXIMETER_SYNCHRONIZATION_COMMIT_PRINT_RECEIPT, State.AUTO_TAXIMETER_SYNCHRONIZATION_RECEIPT_PRINTING)).toMap()
        private val SYNCHRONIZATION_FLOW = State.values().filter { it.name.startsWith("AUTO_TAXIMETER_SYNCHRONIZATION_") }
        /** The automatic flows' steps that OK confirms. */
        private val AUTO_OK_STEPS = listOf(State.AUTO_TAXIMETER_SYNCHRONIZATION_CORRECTION_REQUEST_COUNT_DOWN,
            State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_RESULT, State.AUTO_TAXIMETER_SYNCHRONIZATION_SHOW_REPEAT_MESSAGE,
            State.AUTO_TAXIMETER_SYNCHRONIZATION_COMMIT_PRINT_RECEIPT, State.AUTO_PURCHASE_CASH_ONLINE_SHOW_RESULT,
            State.AUTO_PURCHASE_CASH_ONLINE_COMMIT_PRINT_RECEIPT, State.AUTO_PURCHASE_CASH_ONLINE_COMMIT_PRINT_COPY_RECEIPT)
        /** A step's name without the prefix of the flow that it is shared from. */
        private fun stepName(step: State) = step.name.removePrefix(CASH_ONLINE).removePrefix(CARD).removePrefix(REVERSAL)
        /**
         * The steps that flows share, under the state of the first flow that has each: the cash online
         * purchase's, then the card payment's own (reading the card) and the reversal's (STAN, telephone number).
         */
        private val SHARED_STEPS = listOf(CASH_ONLINE, CARD, REVERSAL)
            .flatMap { prefix -> State.values().filter { it.name.startsWith(prefix) } }.distinctBy { stepName(it) }
        /** The steps that voice control asks for: idle, and the amount, VAT and tour type of the cash, card and foreign device payments. */
        private val VOICE_STEPS = listOf(State.PURCHASE_START) + listOf(CASH_ONLINE, CARD, "PURCHASE_WITH_FOREIGN_DEVICE_").flatMap { prefix ->
            listOf("ENTER_AMOUNT", "ENTER_AMOUNT_WITHOUT_TIP", "CHOOSE_VAT", "ENTER_TOUR_TYPE").map { State.valueOf(prefix + it) } }
        private val FUNCTION_NAMES = listOf("Storno", "Kassenschnitt", "Zahlung auf eigenes Risiko", "Reservierung",
            "Buchung einer Reservierung", "Letzter Online-Beleg", "Druckertest")
    }
}
