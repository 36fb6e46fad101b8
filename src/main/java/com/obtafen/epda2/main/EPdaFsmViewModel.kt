package com.obtafen.epda2.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obtafen.epda2.DynamicalStorage
import com.obtafen.epda2.TransactionData
import com.obtafen.epda2.settings.Settings
import com.obtafen.epda2.tour.TourStart
import com.obtafen.ip30.core.GpsData
import com.obtafen.ip30.core.ShiftManagement
import com.obtafen.taximeter.TaximeterState
import com.obtafen.util.HttpsAsyncClient.Result
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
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
    val captionLiveData = MutableLiveData("")
    val fourthLineText = MutableLiveData("")
    val buttonVisibility = MutableLiveData(false)
    val lastRecognizedTextVisibility = MutableLiveData(false)
    val statusText = MutableLiveData("")

    // events for MainActivity
    val cancelable = MutableLiveData(false)
    val progressVisible2 = MutableLiveData(false)
    val alertLive = MutableLiveData<DisplayAlert?>(null)
    val receiptEvent = MutableLiveData<DisplayReceiptEvent?>(null)
    val displayAlert = MutableLiveData<DisplayAlert?>(null)
    val progress = MutableLiveData(0)
    val vatPairs = MutableLiveData<VatPair?>(null)
    val nextEnabled = MutableLiveData(false)
    val receiptReady = MutableLiveData(false)
    val receiptLiveData = MutableLiveData(false)
    val commitLive = MutableLiveData(false)
    val shiftRevenueLive = MutableLiveData("")
    val message = MutableLiveData("")
    val refreshLive = MutableLiveData(false)
    private val amountVisible = MutableLiveData(false)
    val titleData = MutableLiveData("")
    val subtitleData = MutableLiveData("")
    val voiceText = MutableLiveData<String?>(null)
    val title = MutableLiveData("")
    private val commitRequested = MutableLiveData(false)
    val printCancelEvent = MutableLiveData(false)
    val progressVisible = MutableLiveData(false)
    val printEnabled = MutableLiveData(false)
    val confirmData = MutableLiveData(false)

    // events for FsmRetainedFragment
    val statusMessage = MutableLiveData("")
    val backEnabled = MutableLiveData(false)
    val reversalConnectedLive = MutableLiveData(false)
    private val finishReason = MutableLiveData<FinishReason?>(null)
    private val onlineStatusText = MutableLiveData("")
    val receiptData = MutableLiveData<ShiftEvent>()
    val tourLiveData = MutableLiveData<PrintEvent?>(null)
    val tourStartedLive = MutableLiveData(false)
    val printingLiveData = MutableLiveData(false)
    val transactionDone = MutableLiveData(false)

    // events for MyPosMiniFragment
    val printReceiptLive = MutableLiveData(false)
    val loadingData = MutableLiveData(false)
    val resetLive = MutableLiveData(false)
    val overlayVisible = MutableLiveData(false)
    private val cancelEnabled = MutableLiveData(false)
    val loadingState = MutableLiveData(false)

    // the requests in flight: a response is handled only while its request is still held here
    var httpClient: Request? = null
    var primaryCall: Request? = null
    var secondaryCall: Request? = null

    fun observeAmountVisible(): LiveData<Boolean> = amountVisible
    fun observeCommitRequested(): LiveData<Boolean> = commitRequested
    fun observeFinishReason(): LiveData<FinishReason?> = finishReason
    fun observeOnlineStatusText(): LiveData<String> = onlineStatusText
    fun observeCancelEnabled(): LiveData<Boolean> = cancelEnabled

    fun hideOverlay() { cancelable.value = false }
    fun hideProgress3() { progressVisible2.value = false }
    fun clearDialog2() { alertLive.value = null }
    fun clearPendingDialog() { receiptEvent.value = null }
    fun clearDialog() { displayAlert.value = null }
    fun resetCounter() { progress.value = 0 }
    fun clearErrorDialog() { vatPairs.value = null }
    fun hideBusy() { nextEnabled.value = false }
    fun hideSpinner2() { receiptReady.value = false }
    fun resetFlagY() { receiptLiveData.value = false }
    fun hideBusyFlag() { commitLive.value = false }
    fun clearShiftRevenueRequest() { shiftRevenueLive.value = "" }
    fun clearStatusText() { message.value = "" }
    fun hideProgress() { refreshLive.value = false }
    fun clearReceiptPending() { amountVisible.value = false }
    fun clearResult() { titleData.value = "" }
    fun clearInfo() { subtitleData.value = "" }
    fun clearMessage2() { voiceText.value = null }
    fun clearSecondaryText() { title.value = "" }
    fun hideConfirm() { commitRequested.value = false }
    fun disableKeypad() { printCancelEvent.value = false }
    fun clearResetFlag() { progressVisible.value = false }
    fun hidePrintProgress() { printEnabled.value = false }
    fun hideProgress2() { confirmData.value = false }
    fun clearMessage() { statusMessage.value = "" }
    fun hideCancelBusy() { backEnabled.value = false }
    fun clearShiftFlag() { reversalConnectedLive.value = false }
    fun resetFinishReason() { finishReason.value = null }
    fun clearInfoText() { onlineStatusText.value = "" }
    fun resetShift() { receiptData.value = ShiftEvent(null, null) }
    fun clearPrintRequest() { tourLiveData.value = null }
    fun resetDialogVisible() { printingLiveData.value = false }

    // tourStartedLive and transactionDone share one reset: both are set only one at a time
    fun resetSuccessFlag() {
        tourStartedLive.value = false
        transactionDone.value = false
    }

    fun clearLoadingFlag() { printReceiptLive.value = false }
    fun hideError() { loadingData.value = false }
    fun clearResetLive() { resetLive.value = false }
    fun hideCancelPending() { overlayVisible.value = false }
    fun disableCardInput() { cancelEnabled.value = false }
    fun hideSpinner() { loadingState.value = false }

    fun getSettings(): Settings.Data? = settings

    /** Keypad layout: 0 digits, 1 positive tour types, 2 negative tour types, 3 VAT buttons. */
    var paymentMode = 0
        private set
    var tourStartLabel = ""
        private set
    val vat1Label: String
        get() = InputField.formatDecimal(false, settings?.vat1 ?: 0, ',') + " %"
    val vat2Label: String
        get() = InputField.formatDecimal(false, settings?.vat2 ?: 0, ',') + " %"
    val isPurchaseStartOrCountDown: Boolean
        get() = state == State.PURCHASE_START || state == State.AUTO_TAXIMETER_SYNCHRONIZATION_CORRECTION_REQUEST_COUNT_DOWN
    val isKeypadStep: Boolean
        get() = false
    val hasActiveTour: Boolean
        get() = tourStart != null
    val isChangeSettingsAllowed: Boolean
        get() = state == null || state == State.PURCHASE_START || state == State.TAXIMETER_START

    private var tourStart: TourStart? = null

    fun hasState() = state != null
    fun hasUtcTime() = tourStart != null
    fun isStateReady() = settings?.voiceControl == true

    fun startFlow() {}
    fun resetFlow() {}
    fun refreshForState() {}

    fun onKey0Pressed() {}
    fun onKey1Pressed() {}
    fun onKey2Pressed() {}
    fun onKey3Pressed() {}
    fun onKey4Pressed() {}
    fun onKey5Pressed() {}
    fun onKey6Pressed() {}
    fun onKey7Pressed() {}
    fun onKey8Pressed() {}
    fun onKey9Pressed() {}
    fun onPlusMinusPressed() {}
    fun onF1Pressed() {}
    fun onCashPressed() {}
    fun onPayWithForeignDevicePressed() {}
    fun onTourTypeChosen() {}
    fun onCancelButton() {}
    fun dispatchByState() {}
    fun startFunction() {}
    fun resetOnState() {}
    fun dispatchStateAction() {}
    fun dispatchPendingState() {}
    fun loadPrimarySettings() {}
    fun loadSecondarySettings() {}
    fun resetOdometerReading() {}
    fun showStartButton() {}
    fun handleBack() {}

    fun onGpsFix(gpsData: GpsData) {}
    fun commitTransaction(networkAvailable: Boolean) {}
    fun setReceiptPrintingState(started: Boolean, isCopy: Boolean) {}
    fun commitAndPrint(success: Boolean) {}
    fun proceedPrintReceipt() {}
    fun onSettingsChanged(settings: Settings.Data) {}
    fun onTimerTick() {}

    fun startShiftBreak() {}
    fun onShiftBreakTick() {}
    fun onShiftUpdated(shift: ShiftManagement.Shift) {}
    fun onShiftError(message: String) {}
    fun beginTour(tour: TourStart) {}
    fun restoreTour(tour: TourStart) {}
    fun onOwnRiskAmountEntered() {}
    fun onTaximeterEntriesChanged(pending: ByteArray?, backup: ByteArray?) {}
    fun tryAutoTransaction(timestamp: Long, record: ByteArray?, previousRecord: ByteArray?) {}
    fun onTaximeterStateChanged(taximeterState: TaximeterState) {}
    fun onSyncCorrectionCountDown() {}
    fun stopAutoTaximeterSync() {}
    fun onTaximeterDataRead(hex: String) {}
    fun onCloseBatchInput(historyHex: String?) {}
    fun onCardChosen(pan: String?) {}
    fun onCardKey(entryMode: Int) {}
    fun onCardRead(track1: String?, track2: String?) {}
    fun restartCardRead(retry: Boolean) {}
    fun retryCardRead() {}
    fun onTextInput(text: String) {}
    fun onVoiceAborted() {}
    fun onMyposResult(approved: Boolean, cardBrand: String?) {}
    fun onMyPosMiniConnected(connected: Boolean, busy: Boolean) {}
    fun onMyposMiniReady() {}
    fun onMyposMiniComplete(currency: String?, merchantId: String?) {}
    fun onMyposUserCancel() {}
    fun onMyposMiniFailed(text: String) {}
    fun onMyposBusy() {}

    fun onTransactionResponse(result: Result) {}
    fun onHttpResult(result: Result) {}
    fun handleSettingsResponse(result: Result) {}

    /** The result of a response; only a 2xx response counts as completed and carries its body. */
    private fun resultOf(response: Response): Result {
        val result = Result()
        result.statusCode = response.code.toString()
        if (response.isSuccessful) {
            // A missing body is stored as an empty string, not null.
            result.body = response.body?.string() ?: ""
            result.completed = true
            result.reachable = true
        } else {
            result.errorMessage = response.message
        }
        return result
    }

    /** A transport failure: a host that is not found or refuses the connection was not reached. */
    private fun resultOf(e: IOException): Result {
        val result = Result()
        result.completed = false
        result.reachable = e !is UnknownHostException && e !is ConnectException
        result.errorMessage = e.toString()
        return result
    }

    // Results are delivered on the main thread, and only while the request is still the current one.
    inner class HttpPostXmlCallback internal constructor(private val request: Request) : Callback {
        override fun onResponse(call: Call, response: Response) {
            // use closes the response on every path; the body is read here on the callback thread
            // before the hop to Main, because it cannot be read once closed.
            val result = response.use { resultOf(it) }
            deliver { if (request == httpClient) onTransactionResponse(result) }
        }

        override fun onFailure(call: Call, e: IOException) {
            val result = resultOf(e)
            deliver { if (request == httpClient) onTransactionResponse(result) }
        }
    }

    /**
     * Same result mapping as HttpPostXmlCallback, but it is gated on secondaryCall and delivered
     * to onHttpResult.
     */
    inner class TourFinishCheckCallback internal constructor(private val request: Request) : Callback {
        override fun onResponse(call: Call, response: Response) {
            val result = response.use { resultOf(it) }
            deliver { if (request == secondaryCall) onHttpResult(result) }
        }

        override fun onFailure(call: Call, e: IOException) {
            val result = resultOf(e)
            // An unresolved host gets a fixed user-facing message; other failures carry the
            // exception text.
            if (e is UnknownHostException) result.errorMessage = "Keine Internetverbindung."
            deliver { if (request == secondaryCall) onHttpResult(result) }
        }
    }

    /** Delivers to handleSettingsResponse on Main, and only if request is still primaryCall. */
    inner class ResponseCallback internal constructor(private val request: Request) : Callback {
        override fun onResponse(call: Call, response: Response) {
            val result = response.use { resultOf(it) }
            deliver { if (request == primaryCall) handleSettingsResponse(result) }
        }

        override fun onFailure(call: Call, e: IOException) {
            handleVatUpdateFailure(request, resultOf(e))
        }
    }

    private fun handleVatUpdateFailure(request: Request, result: Result) {
        deliver { if (request == primaryCall) handleSettingsResponse(result) }
    }

    // The check in each block runs on Main at delivery time, so a response for a request that is
    // no longer held is dropped.
    private fun deliver(block: () -> Unit) {
        GlobalScope.launch {
            withContext(Dispatchers.Main) { block() }
        }
    }
}
