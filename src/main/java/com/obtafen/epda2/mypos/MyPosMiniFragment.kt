/*
 * Bridges the myPOS PaymentSdk and the app's state machine in both directions. SDK callbacks are
 * turned into messages on PosMessageHandler, which runs on the main looper and updates the
 * activity-scoped PosViewModel. Observers in observeViewModels then pass those flags to
 * EPdaFsmViewModel. Requests from EPdaFsmViewModel flow back through its own flags into SDK calls
 * such as startTransaction or tryStartPayment. Every flag observer acts only on true and then
 * clears the flag. onActivityCreated must load settings and give the handler its view model before
 * callbacks are registered, and onDestroyView undoes both registrations.
 */
package com.obtafen.epda2.mypos

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Intent
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.fenlalio.slavesdk.PaymentSdk
import com.fenlalio.slavesdk.TransactionData
import com.fenlalio.slavesdk.TransactionCallback
import com.fenlalio.slavesdk.SimpleCallback
import com.fenlalio.slavesdk.DeviceSelectedListener
import com.fenlalio.slavesdk.CurrencyCode
import com.obtafen.epda2.R
import com.obtafen.epda2.ViewIds
import com.obtafen.epda2.main.EPdaFsmViewModel
import com.obtafen.epda2.main.InputField
import com.obtafen.epda2.main.MainActivity
import com.obtafen.epda2.settings.Settings
import com.obtafen.epda2.settings.SettingsContract
import com.obtafen.epda2.settings.SettingsStore

class MyPosMiniFragment : Fragment() {

    private lateinit var myposViewModel: PosViewModel
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var mainFsm: EPdaFsmViewModel
    private val debug = com.obtafen.epda2.Debug.getInstance()
    /**
     * Created with the fragment, but its viewModel stays null until onActivityCreated, so any
     * message handled before then is dropped by the safe calls.
     */
    private val messageHandler = PosMessageHandler()
    /**
     * Read by the posIdle observer; refreshed whenever the settings content observer fires.
     */
    private lateinit var settingsData: Settings.Data
    /**
     * Kept so unregisterSettingsObserver can remove exactly this observer; null while none is
     * registered.
     */
    private var contentObserver: ContentObserver? = null

    /**
     * Posts the connected and idle messages once a myPOS device has been connected.
     */
    private val bluetoothConnectListener = DeviceSelectedListener { device ->
        messageHandler.sendEmptyMessage(MainActivity.MESSAGE_MYPOS_IS_BT_CONNECTED)
        // Both messages go to the same main-looper handler in this order, so showPosConnected runs
        // before markPosReady.
        messageHandler.sendEmptyMessage(MainActivity.MESSAGE_MYPOS_IS_READY)
    }

    private val completionListener: SimpleCallback = NoOpPosListener

    /**
     * Only forwards through messageHandler, so the view model is updated on the main looper
     * whatever thread the SDK calls from.
     */
    private val posCallback = object : TransactionCallback {
        override fun onResult(tdata: TransactionData) {
            val message: Message = messageHandler.obtainMessage(MainActivity.MESSAGE_MYPOS_TRANSACTION_COMPLETE, tdata)
            messageHandler.sendMessage(message)
        }

        override fun onError(status: Int, code: Int, description: String?, extras: Bundle?) {
            // status and code travel in arg1 and arg2, and the possibly null description in obj;
            // the handler turns a null description into "".
            val message: Message = messageHandler.obtainMessage(
                MainActivity.MESSAGE_MYPOS_STATUS_REICVED,
                status,
                code,
                description
            )
            messageHandler.sendMessage(message)
        }
    }

    /**
     * Mirrors unregisterPosCallbacks, which passes null to the same three setters.
     */
    private fun registerPosCallbacks() {
        PaymentSdk.getInstance().sendCommand(bluetoothConnectListener)
        PaymentSdk.getInstance().setCompletionListener(completionListener)
        PaymentSdk.getInstance().setTransactionListener(posCallback)
    }

    private fun refreshPosConnection() {
        // The posDone observer below reacts to this by calling startActivation and clearing the
        // flag.
        myposViewModel.markPosDone()
    }

    private fun startTransaction() {
        // Without an amount nothing reaches PaymentSdk. The caller still disables card input
        // afterwards.
        if (!mainFsm.meter.hasValidDiscount()) {
            debug.logInfo("ePOS", "MyPos amount is not set.")
            return
        }

        // the amount and the tip, with a decimal point: the SDK adds them up
        val sellerUuid = InputField.formatSigned(mainFsm.meter.discount, '.')
        // Null when no valid max amount is set, so only the first value is sent.
        val sellerKey = if (mainFsm.meter.hasValidMaxAmount()) InputField.formatSigned(mainFsm.meter.maxAmount, '.') else null
        // Any code other than exactly "CHF" selects EUR, for example "USD" or "chf" both give EUR.
        val currency = if (mainFsm.meter.currencyCode == "CHF") CurrencyCode.CHF else CurrencyCode.EUR
        PaymentSdk.setCurrency(currency)
        PaymentSdk.setLogLevel(3)
        PaymentSdk.getInstance().sendPaymentAmount(
            sellerUuid,
            sellerKey,
            3
        )
    }

    private fun unregisterPosCallbacks() {
        // Passing null replaces the listeners set in registerPosCallbacks.
        PaymentSdk.getInstance().sendCommand(null)
        PaymentSdk.getInstance().setCompletionListener(null)
        PaymentSdk.getInstance().setTransactionListener(null)
    }

    private fun showErrorDialog(title: String, message: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setMessage(message)
            .setCancelable(true)
            .setIcon(R.drawable.ic_dialog_alert)
            .setTitle(title)
            .setPositiveButton(getString(R.string.gui_close), DismissDialogListener)
        // The single button closes the dialog, and because it is cancelable, back or an outside
        // tap closes it too.
        builder.create().show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.my_pos_connection_fragment, container, false)

    @Suppress("deprecation")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must come before observeViewModels, because the posIdle observer reads the lateinit
        // settingsData and would throw if it were still unset.
        loadSettings()
        val owner = requireActivity()
        // Scoped to the activity, so other fragments of the same activity share this state machine
        // instance.
        mainFsm = ViewModelProvider(
            owner,
            ViewModelProvider.AndroidViewModelFactory(requireActivity().application)
        )[EPdaFsmViewModel::class.java]

        myposViewModel = ViewModelProvider(requireActivity())[PosViewModel::class.java]
        // Set before registerPosCallbacks so messages from the first SDK callbacks reach the view
        // model instead of being ignored.
        messageHandler.viewModel = myposViewModel
        registerSettingsObserver()
        registerPosCallbacks()
        observeViewModels()
        myposViewModel.showPosOnce()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Observers tied to viewLifecycleOwner are removed automatically; only the content
        // observer and SDK listeners need manual cleanup here.
        unregisterSettingsObserver()
        unregisterPosCallbacks()
    }

    fun loadSettings() {
        val storage = SettingsStore(context)
        settingsData = storage.loadSettings()
    }

    private fun registerSettingsObserver() {
        // Bound to mainHandler, so onChange and the settings reload run on the main thread.
        val observer = object : ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean) {
                loadSettings()
            }
        }
        val resolver: ContentResolver = requireContext().contentResolver
        // true also reports changes to URIs below CONTENT_URI.
        resolver.registerContentObserver(
            SettingsContract.CONTENT_URI,
            true,
            observer
        )
        contentObserver = observer
    }

    private fun unregisterSettingsObserver() {
        val resolver: ContentResolver = requireContext().contentResolver
        // Does nothing when no observer is registered; nulling the field makes a second call
        // harmless.
        contentObserver?.let {
            resolver.unregisterContentObserver(it)
            contentObserver = null
        }
    }

    @Suppress("deprecation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 10 is handled. RESULT_CANCELED cancels in the state machine, and every
        // other result code is treated as a completed transaction.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_CANCELED) {
                mainFsm.onCancelButton()
            } else {
                if (data != null) {
                    // A missing extra is ignored without any dialog, whereas a missing intent
                    // shows an error.
                    val result = data.getParcelableExtra<TransactionData>("transaction_data")
                    if (result != null) {
                        val orderId = result.getMerchantId()
                        val orderCurrency = result.getCurrency()
                        // Same argument order as the transaction observer: getCurrency() first, then getMerchantId().
                        mainFsm.onMyposMiniComplete(orderCurrency, orderId)
                    }
                } else {
                    showErrorDialog("Error", "Could not retrieve myPOS result.")
                }
            }
        }
    }

    private fun observeViewModels() {
        // LiveData hands its current value to each new observer, so clearing the flag after acting
        // keeps a recreated view from repeating the action.
        myposViewModel.posIdle.observe(viewLifecycleOwner) { should ->
            if (should == true) {
                // Connects only when the configured card reader name is exactly "myPOS-mini"; the
                // flag is cleared either way.
                if ("myPOS-mini" == settingsData.cardReaderName) {
                    PaymentSdk.getInstance()?.connect(context)
                }
                myposViewModel.clearPosIdle()
            }
        }

        myposViewModel.visibility.observe(viewLifecycleOwner) { value ->
            val view = requireView().findViewById<TextView>(ViewIds.TextMyPosConnected)
            // A null value hides the label; otherwise value is used as a View visibility constant.
            view?.visibility = value ?: View.GONE
        }

        myposViewModel.posDone.observe(viewLifecycleOwner) { done ->
            if (done == true) {
                PaymentSdk.getInstance().startActivation()
                myposViewModel.clearPosDone()
            }
        }

        myposViewModel.posConnected.observe(viewLifecycleOwner) { done ->
            if (done == true) {
                debug.logDebug(
                    "ePOS",
                    "Received MESSAGE_MYPOS_IS_BT_CONNECTED."
                )
                mainFsm.onMyPosMiniConnected(true, false)
                myposViewModel.hidePosConnected()
            }
        }

        myposViewModel.posReady.observe(viewLifecycleOwner) { done ->
            if (done == true) {
                mainFsm.onMyposMiniReady()
                myposViewModel.resetPosReady()
            }
        }

        myposViewModel.transaction.observe(viewLifecycleOwner) { data ->
            debug.logDebug(
                "ePOS", String.format(
                    "Received getTransactionCompleteEvent %s",
                    data
                )
            )
            // A null value, such as after clearTransaction, is only logged.
            data?.let {
                mainFsm.onMyposMiniComplete(it.getCurrency(), it.getMerchantId())
                myposViewModel.clearTransaction()
            }
        }

        myposViewModel.posBusy.observe(viewLifecycleOwner) { data ->
            debug.logDebug(
                "ePOS", String.format(
                    "Received getCancelTransactionEvent %s",
                    data
                )
            )
            if (data == true) {
                mainFsm.onMyposUserCancel()
                myposViewModel.clearPosBusy()
            }
        }

        myposViewModel.statusText.observe(viewLifecycleOwner) { text ->
            if (!text.isNullOrEmpty()) {
                mainFsm.onMyposMiniFailed(text)
                myposViewModel.clearStatusText()
            }
        }

        myposViewModel.posFinalized.observe(viewLifecycleOwner) { data ->
            if (data == true) {
                mainFsm.onMyposBusy()
                myposViewModel.clearPosFinalized()
            }
        }

        // From here on the observers carry requests from the state machine to the POS side, each
        // cleared on mainFsm after handling.
        mainFsm.posStateRefresh.observe(viewLifecycleOwner) { requested ->
            if (requested == true) {
                resetPosState()
                mainFsm.clearPosStateRefresh()
            }
        }

        mainFsm.posStateRefreshOnRetry.observe(viewLifecycleOwner) { requested ->
            if (requested == true) {
                resetPosState()
                mainFsm.clearPosStateRefreshOnRetry()
            }
        }

        mainFsm.posConnectionRefresh.observe(viewLifecycleOwner) { requested ->
            if (requested == true) {
                refreshPosConnection()
                mainFsm.clearPosConnectionRefresh()
            }
        }

        mainFsm.paymentStartAttempt.observe(viewLifecycleOwner) { requested ->
            if (requested == true) {
                tryStartPayment()
                mainFsm.clearPaymentStartAttempt()
            }
        }

        // Unlike the other state machine flags, this LiveData is obtained through a method call.
        mainFsm.observeTransactionStart().observe(viewLifecycleOwner) { requested ->
            if (requested == true) {
                startTransaction()
                mainFsm.clearTransactionStart()
            }
        }

        mainFsm.posDisconnect.observe(viewLifecycleOwner) { requested ->
            if (requested == true) {
                myposViewModel.disconnectPos()
                mainFsm.clearPosDisconnect()
            }
        }

    }

    /**
     * The state machine hears back only when the device is both connected and idle; in the other
     * two cases the result is only logged.
     */
    private fun tryStartPayment() {
        if (PaymentSdk.getInstance().isConnected()) {
            debug.logDebug("ePOS", "myPOS connected")
            if (!PaymentSdk.getInstance().isBusy()) {
                debug.logDebug("ePOS", "myPOS not busy")
                mainFsm.onMyposMiniReady()
            } else {
                debug.logDebug("ePOS", "myPOS is busy")
            }
        } else {
            debug.logDebug("ePOS", "myPOS not connected")
        }
    }

    private fun resetPosState() {
        myposViewModel.refreshPosState()
    }

    @SuppressLint("HandlerLeak")
    class PosMessageHandler : Handler(Looper.getMainLooper()) {
        var viewModel: PosViewModel? = null

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MainActivity.MESSAGE_MYPOS_IS_BT_CONNECTED -> {
                    viewModel?.showPosConnected()
                }

                MainActivity.MESSAGE_MYPOS_IS_READY -> {
                    viewModel?.markPosReady()
                }

                MainActivity.MESSAGE_MYPOS_STATUS_REICVED -> {
                    val status = msg.arg1
                    val code = msg.arg2
                    // Turns a null description from onError into "" before passing it on.
                    val description = (msg.obj as String?) ?: ""
                    viewModel?.onPosStatus(status, code, description)
                }

                MainActivity.MESSAGE_MYPOS_TRANSACTION_COMPLETE -> {
                    // Relies on posCallback.onResult having put a TransactionData in obj.
                    val tdata = msg.obj as TransactionData
                    viewModel?.setTransaction(tdata)
                }

                MainActivity.MESSAGE_MYPOS_NEED_TO_ACTIVATE -> {
                    // Leads to startActivation through the posDone observer, the same route
                    // refreshPosConnection takes.
                    viewModel?.markPosDone()
                }
            }
        }
    }
}
