/*
 * Runs the main screen of a taxi payment terminal and connects the keypad, drawer, options menu
 * and dialogs to the EPdaFsmViewModel state machine. The FSM posts its requests as LiveData
 * events. setMainFsmEventObservers carries out each request on the activity, such as showing a
 * dialog, starting a child activity, speaking, or writing storage, and then clears the event.
 * onActivityResult passes child-activity results back into the FSM. Taximeter records and state
 * arrive through two ContentObservers, and two self-reposting Runnables run on mContentHandler;
 * all four are started in onResume and removed in onPause. m_settings_data holds the activity's
 * copy of the stored settings and is pushed to the FSM after every reload.
 */
package com.obtafen.epda2.main

import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.google.android.material.navigation.NavigationView
import com.fenlalio.smartsdk.Currency
import com.fenlalio.smartsdk.MyPOSPayment
import com.fenlalio.smartsdk.ReceiptPrintMode
import com.obtafen.epda2.BackgroundService
import com.obtafen.epda2.BatterySettingsActivity
import com.obtafen.epda2.ConfirmIdentityActivity
import com.obtafen.epda2.Debug
import com.obtafen.epda2.DebugTaximeterAdapter
import com.obtafen.epda2.DynamicalStorage
import com.obtafen.epda2.EntryMethodActivity
import com.obtafen.epda2.PrivacyInfoActivity
import com.obtafen.epda2.ProgramInfoActivity
import com.obtafen.epda2.R
import com.obtafen.epda2.SendMessageToTowerActivity
import com.obtafen.epda2.StorageDataSource
import com.obtafen.epda2.TellThePriceRules
import com.obtafen.epda2.TransactionData
import com.obtafen.epda2.destinations.DestinationsActivity
import com.obtafen.epda2.ip30.Ip30MessagesActivity
import com.obtafen.epda2.ip30.Ip30MessengerService
import com.obtafen.epda2.ip30.SimpleIp30Service
import com.obtafen.epda2.receipt.ReceiptActivity2
import com.obtafen.epda2.settings.Settings
import com.obtafen.epda2.settings.SettingsActivity
import com.obtafen.epda2.settings.SettingsStore
import com.obtafen.epda2.shift.ShiftActivity
import com.obtafen.epda2.taximeter.TaximeterLoader
import com.obtafen.epda2.taximeter.TaximeterStateFragment
import com.obtafen.epda2.tour.TourStart
import com.obtafen.ip30.core.VoiceActivity
import com.obtafen.taximeter.MessageClassifier
import com.obtafen.taximeter.RecordComparator
import com.obtafen.taximeter.SyncRecord
import com.obtafen.taximeter.TaximeterCp
import com.obtafen.taximeter.TaximeterCpAdapter
import com.obtafen.taximeter.TaximeterService
import com.obtafen.taximeter.TaximeterState
import com.obtafen.taximeter.TripRecord
import com.obtafen.util.DataUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements three listener roles. The retained FSM fragment reads settings through onGetSettings,
 * the taximeter state fragment calls onFragmentInteraction, and the navigation drawer calls
 * onNavigationItemSelected.
 */
@Suppress("PrivatePropertyName")
class MainActivity : AppCompatActivity(), FsmRetainedFragment.FragmentInteractionListener, TaximeterStateFragment.OnFragmentInteractionListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * The ACTIVITY_ values are request codes for startActivityForResult. onActivityResult chooses
     * its branch by comparing against them, so they must stay distinct from each other.
     */
    companion object {
        /**
         * InitFsm looks up the FsmRetainedFragment under this tag before adding one. A recreated
         * activity therefore reuses the existing fragment instead of adding a second one.
         */
        private const val FSM_RETAINED_FRAGMENT = "FsmFragment"
        const val LOG_TAG = "ePOS"
        /**
         * The messages screen is also started with this request code, so an OK result from it goes
         * through the settings-reload branch of onActivityResult.
         */
        const val ACTIVITY_SETTINGS = 1
        /**
         * Of the MESSAGE_ codes, mMessageHandler only acts on MESSAGE_SPEAKING_DONE; it ignores
         * any other code sent to it.
         */
        const val MESSAGE_SPEAKING_DONE = 100001
        const val MESSAGE_MYPOS_IS_BT_CONNECTED = 100002
        const val MESSAGE_MYPOS_IS_READY = 100003
        const val MESSAGE_MYPOS_STATUS_REICVED = 100004
        const val MESSAGE_MYPOS_TRANSACTION_COMPLETE = 100005
        const val MESSAGE_MYPOS_TRANSACTION_CLEARED = 100006
        const val MESSAGE_MYPOS_NEED_TO_ACTIVATE = 100007

        const val ACTIVITY_ENTRY_MODE_CHOICE = 2
        const val ACTIVITY_CONFIRM_IDENTITY = 3
        const val ACTIVITY_VOICE_TO_TEXT = 4
        const val ACTIVITY_SCAN = 5
        const val ACTIVITY_SHOW_RECEIPT = 6
        const val ACTIVITY_VOICE_TO_TEXT_FOR_FSM = 7
        const val ACTIVITY_CUSTOMIZED_VOICE_TO_TEXT_FOR_FSM = 8
        const val ACTIVITY_MYPOS_A920_PAYMENT_REQUEST = 9
        const val ACTIVITY_SHOW_AUTOCLOSE_ALERT = 11
        /**
         * Period of the auto-synchronization countdown tick: mUpdateAutoSynchronizationCountdown
         * calls onSyncCorrectionCountDown once every 1000 ms.
         */
        const val UPDATE_AUTO_SYNCHRONIZATION_COUNT_DOWN_TIME_INTERVAL = 1000L // ms
        /**
         * 5 × 1000 ms = 5000 ms between two runs of mCheckForAutoTransaction, which looks for a
         * pending taximeter record.
         */
        const val CHECK_OLD_TAXIMETER_DATA_TIME_INTERVAL = UPDATE_AUTO_SYNCHRONIZATION_COUNT_DOWN_TIME_INTERVAL * 5 // 5 sec
        const val ACTIVITY_SELECT_TOUR_DESTINATION = 12
    }

    private val mDebug = Debug.getInstance()
    /**
     * Assigned in onCreate before InitFsm reads it. Every reload (settings result, VAT update,
     * stan update, settings reload event) reassigns it from SettingsStore and hands the same
     * object to mainFsm, keeping the two equal.
     */
    private lateinit var m_settings_data: Settings.Data
    /**
     * Bound to the main looper. The TTS progress listener posts MESSAGE_SPEAKING_DONE here, so
     * dispatchPendingState runs on the main thread once an FSM utterance has finished.
     */
    private val mMessageHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            //Handle the message
            when (msg.what) {
                MESSAGE_SPEAKING_DONE -> {
                    mainFsm.dispatchPendingState()
                }
            }
        }
    }

    /**
     * The FSM engine gets mFsmSpeakerListener attached, so finishing an FSM prompt advances the
     * flow. The normal engine only speaks prices and never triggers dispatchPendingState.
     */
    var mTextToSpeeachFsm: TextToSpeech? = null
    var mTextToSpeeachNormal: TextToSpeech? = null
    var mFsmSpeakerListener: UtteranceProgressListener? = null

    var mVersionCode: Int = 0
    /**
     * Created without an explicit locale. DebugPopulateTaximeterStatus resets its time zone to the
     * current default before each use.
     */
    var mLocalTimeFormat : SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")

    /**
     * Set by InitFsm, either to the fragment found by tag or to a newly added one. StartTour
     * dereferences it with !!, so InitFsm must have run first.
     */
    private var mFsmRatainedFragment: FsmRetainedFragment? = null
    /**
     * Shared main-looper handler for both ContentObservers and both periodic Runnables. The Stop
     * methods remove callbacks from this same handler, so posting and removal must go through it.
     */
    private val mContentHandler = Handler(Looper.getMainLooper())
    /**
     * Obtained in onCreate from ViewModelProvider. It outlives activity recreation, which is why
     * onCreate calls startFlow only when hasState() is false.
     */
    private lateinit var mainFsm: EPdaFsmViewModel
    var mTaximeterCpAdapter: TaximeterCpAdapter? = null
    var mContentObserverTaximeterEntires: ContentObserver? = null
    var mContentObserverTaximeterState: ContentObserver? = null
    var mMainModel: MainModel? = null
    var mErrorDialog: Dialog? = null
    /**
     * Stays false in the shown code. The debug list adapter is installed in onCreate only when
     * this is true, and the state observer casts that adapter only under the same condition, so
     * both checks must change together.
     */
    private var mShowDebugInfo = false

    /**
     * onCreate starts this loader under R.integer.taximeter_service_loader. The finished and reset
     * callbacks ignore the data; taximeter state reaches the activity through
     * mContentObserverTaximeterState instead.
     */
    var mTaximeterLoaderCallbacks: LoaderManager.LoaderCallbacks<TaximeterState> = object : LoaderManager.LoaderCallbacks<TaximeterState> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<TaximeterState> {
            return TaximeterLoader(this@MainActivity)
        }

        override fun onLoadFinished(loader: Loader<TaximeterState>, data: TaximeterState) {}
        override fun onLoaderReset(loader: Loader<TaximeterState>) {}
    }

    /**
     * Routes each keypad and tour-type button to the matching FSM handler. Whether the keys are
     * enabled or visible is decided separately in OnDeviceChanged.
     */
    private fun SetButtonListeners() {
        findViewById<View>(R.id.button0).setOnClickListener { mainFsm.onKey0Pressed() }
        findViewById<View>(R.id.button1).setOnClickListener { mainFsm.onKey1Pressed() }
        findViewById<View>(R.id.button2).setOnClickListener { mainFsm.onKey2Pressed() }
        findViewById<View>(R.id.button3).setOnClickListener { mainFsm.onKey3Pressed() }
        findViewById<View>(R.id.button4).setOnClickListener { mainFsm.onKey4Pressed() }
        findViewById<View>(R.id.button5).setOnClickListener { mainFsm.onKey5Pressed() }
        findViewById<View>(R.id.button6).setOnClickListener { mainFsm.onKey6Pressed() }
        findViewById<View>(R.id.button7).setOnClickListener { mainFsm.onKey7Pressed() }
        findViewById<View>(R.id.button8).setOnClickListener { mainFsm.onKey8Pressed() }
        findViewById<View>(R.id.button9).setOnClickListener { mainFsm.onKey9Pressed() }
        findViewById<View>(R.id.buttonPlusMinus).setOnClickListener { mainFsm.onPlusMinusPressed() }
        findViewById<View>(R.id.buttonF1).setOnClickListener { mainFsm.onF1Pressed() }
        findViewById<View>(R.id.buttonF2)
        findViewById<View>(R.id.buttonCash).setOnClickListener { mainFsm.onCashPressed() }
        val pay_with_foreign_device = findViewById<View>(R.id.buttonPayWithForeginDevice)
        pay_with_foreign_device.setOnClickListener { mainFsm.onPayWithForeignDevicePressed() }
        val pay_button = pay_with_foreign_device as Button
        // each tour type button writes its label into the third screen line
        findViewById<View>(R.id.buttonTourType1).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_1))
            // The label is written into the screen line before onTourTypeChosen is called, so the
            // line already shows the chosen type when the FSM reacts.
            mainFsm.onTourTypeChosen()
        }
        findViewById<View>(R.id.buttonTourType2).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_2))
            mainFsm.onTourTypeChosen()
        }
        findViewById<View>(R.id.buttonTourType3).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_3))
            mainFsm.onTourTypeChosen()
        }
        findViewById<View>(R.id.buttonTourType4).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_4))
            mainFsm.onTourTypeChosen()
        }
        findViewById<View>(R.id.buttonTourType5).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_5))
            mainFsm.onTourTypeChosen()
        }
        findViewById<View>(R.id.buttonTourType6).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_6))
            mainFsm.onTourTypeChosen()
        }
        // The negative tour types follow the same pattern, using the gui_tour_type_neg_ strings.
        findViewById<View>(R.id.buttonTourTypeNeg1).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_neg_1))
            mainFsm.onTourTypeChosen()
        }
        findViewById<View>(R.id.buttonTourTypeNeg2).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_neg_2))
            mainFsm.onTourTypeChosen()
        }
        findViewById<View>(R.id.buttonTourTypeNeg3).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_neg_3))
            mainFsm.onTourTypeChosen()
        }
        findViewById<View>(R.id.buttonTourTypeNeg4).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_neg_4))
            mainFsm.onTourTypeChosen()
        }
        findViewById<View>(R.id.buttonTourTypeNeg5).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_neg_5))
            mainFsm.onTourTypeChosen()
        }
        findViewById<View>(R.id.buttonTourTypeNeg6).setOnClickListener {
            (findViewById<View>(R.id.editTextSchreenLine3) as EditText).setText(getString(R.string.gui_tour_type_neg_6))
            mainFsm.onTourTypeChosen()
        }
    }

    /**
     * When MainModel.visible turns true, this opens the destination picker if queryTourDestination
     * is set. Otherwise it hides the model and starts a tour with empty id and text. A false value
     * does nothing. Because LiveData delivers its latest value to a new observer, a recreated
     * activity whose model is still visible opens the picker again.
     */
    fun SetMainModelCallbacks() {
        mMainModel!!.visible.observe(this, Observer<Boolean> { visible: Boolean ->
            if (visible) {
                if (m_settings_data.queryTourDestination) {
                    selectDestination()
                } else {
                    mMainModel!!.hide()
                    StartTour("", "")
                }
            }
        })
    }

    /**
     * Each observer handles one FSM event and then calls the matching clear method. Without that
     * reset, LiveData would deliver the last value again to the observers registered after
     * recreation, repeating the dialog, speech or child activity. Boolean and String events are
     * dereferenced with !!, so they must never be null. An empty string or false means no request
     * is pending.
     */
    fun setMainFsmEventObservers() {
        mainFsm.keypadUpdate.observe(this, object : Observer<Boolean?> {
            override fun onChanged(canceled: Boolean?) {
                if (canceled!!) {
                    OnDeviceChanged()
                    mainFsm.clearKeypadUpdate()
                }
            }
        })
        mainFsm.barcodeReaderStart.observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    OnDeviceStartBarCodeReader()
                    mainFsm.clearBarcodeReaderStart()
                }
            }
        })
        mainFsm.errorAlert.observe(this, object : Observer<EPdaFsmViewModel.DisplayAlert?> {
            override fun onChanged(data: EPdaFsmViewModel.DisplayAlert?) {
                if (data != null) {
                    OnDeviceDisplayErrorAlert(data.caption, data.text)
                    mainFsm.clearErrorAlert()
                }
            }
        })
        mainFsm.receiptEvent.observe(this, object : Observer<EPdaFsmViewModel.DisplayReceiptEvent?> {
            override fun onChanged(data: EPdaFsmViewModel.DisplayReceiptEvent?) {
                if (data != null) {
                    OnDisplayReceipt(data.xmlReceipt, data.maxIdleTime)
                    mainFsm.clearReceiptEvent()
                }
            }
        })
        mainFsm.autoCloseAlert.observe(this, object : Observer<EPdaFsmViewModel.DisplayAlert?> {
            override fun onChanged(data: EPdaFsmViewModel.DisplayAlert?) {
                if (data != null) {
                    OnDeviceDisplayAutocloseAlert(data.caption, data.text)
                    mainFsm.clearAutoCloseAlert()
                }
            }
        })
        // An entry-mode mask of 0 is treated like null and opens nothing.
        mainFsm.entryModeChoice.observe(this, object : Observer<Int?> {
            override fun onChanged(data: Int?) {
                if (data != null && data != 0) {
                    OnChoseEntryMode(data)
                    mainFsm.clearEntryModeChoice()
                }
            }
        })
        // The identity response is passed to ConfirmIdentityActivity as the RESPONSE extra. Its
        // result code comes back under ACTIVITY_CONFIRM_IDENTITY.
        mainFsm.identityResponse.observe(this) { response ->
            if (response != null) {
                startActivityForResult(Intent(this, ConfirmIdentityActivity::class.java).putExtra("RESPONSE", response), ACTIVITY_CONFIRM_IDENTITY)
                mainFsm.clearIdentityResponse()
            }
        }
        mainFsm.ownRiskAmount.observe(this) { data ->
            if (data != null) {
                ConfirmAmount(data.caption, data.text)
                mainFsm.clearOwnRiskAmount()
            }
        }
        mainFsm.vatPairs.observe(this, object : Observer<EPdaFsmViewModel.VatPair?> {
            override fun onChanged(data: EPdaFsmViewModel.VatPair?) {
                if (data != null) {
                    updateVats(data.vat1, data.vat2)
                    mainFsm.clearVatPairs()
                }
            }
        })
        mainFsm.deviceIdUpdate.observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    UpdateDeviceId()
                    mainFsm.clearDeviceIdUpdate()
                }
            }
        })
        // The FSM's in-memory lastVat is written to storage before loadSettings replaces the whole
        // settings object. Without this step, the reload would bring back the older stored VAT.
        mainFsm.settingsReload.observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    // get the new VAT from storage after writing
                    val settingsStore = SettingsStore(this@MainActivity)
                    val settings = mainFsm.settings
                    if (settings != null) {
                        settingsStore.updateLastVat(settings.lastVat)
                    }
                    m_settings_data = settingsStore.loadSettings()
                    mainFsm.settings = m_settings_data
                    mainFsm.clearSettingsReload()
                }
            }
        })
        mainFsm.nfcRead.observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    ReadNfc()
                    mainFsm.clearNfcRead()
                }
            }
        })
        mainFsm.applicationClose.observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    CloseApplication()
                    mainFsm.clearApplicationClose()
                }
            }
        })
        // The value is a hex-encoded taximeter record. AddPriceToShiftRevenue decides by its class
        // whether and how much to add.
        mainFsm.shiftRevenueLive.observe(this, object : Observer<String?> {
            override fun onChanged(data: String?) {
                if (data!!.length > 0) {
                    AddPriceToShiftRevenue(data)
                    mainFsm.clearShiftRevenueRequest()
                }
            }
        })
        mainFsm.syncedTaximeterData.observe(this, object : Observer<String?> {
            override fun onChanged(data: String?) {
                if (data!!.length > 0) {
                    MarkTaximeterDataAsSynced(data)
                    mainFsm.clearSyncedTaximeterData()
                }
            }
        })
        // show() is only called when visible is exactly false. A true value is left alone, so the
        // MainModel observer does not fire again. A null value, meaning the model was never shown
        // or hidden, is also skipped.
        mainFsm.tourBegin.observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    val visible = mMainModel?.visible?.value
                    if (visible == false) {
                        mMainModel?.show()
                    }
                    mainFsm.clearTourBegin()
                }
            }
        })
        // Copies the FSM's dynamical data to persistent storage each time the FSM asks, keeping
        // storage in step with memory.
        mainFsm.observeStorageSave().observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    storeDynamicalStorage(mainFsm.dynamicalData)
                    mainFsm.clearStorageSave()
                }
            }
        })
        // Speaks through the FSM engine with use_queue true. That flushes any pending FSM speech,
        // and the call honours voiceControl.
        mainFsm.speech.observe(this, object : Observer<String?> {
            override fun onChanged(data: String?) {
                if (data!!.length > 0) {
                    SayTextForFsm(data, true)
                    mainFsm.clearSpeech()
                }
            }
        })
        // Same as the speech event, but the utterance is spoken even when voiceControl is off.
        mainFsm.speechAlways.observe(this, object : Observer<String?> {
            override fun onChanged(data: String?) {
                if (data!!.length > 0) {
                    SayTextIgnoreSettings(data, true)
                    mainFsm.clearSpeechAlways()
                }
            }
        })
        // The prompt text is shown by VoiceActivity. The recognized text returns under
        // ACTIVITY_CUSTOMIZED_VOICE_TO_TEXT_FOR_FSM.
        mainFsm.listenPrompt.observe(this, object : Observer<String?> {
            override fun onChanged(text: String?) {
                if (text != null) {
                    VoiceToTextForFsm(text)
                    mainFsm.clearListenPrompt()
                }
            }
        })
        mainFsm.navigationDestination.observe(this, object : Observer<String?> {
            override fun onChanged(destination: String?) {
                if (destination!!.length > 0) {
                    NavigateTo(destination)
                    mainFsm.clearNavigationDestination()
                }
            }
        })
        // Stops the FSM engine only; a price being spoken on the normal engine continues.
        mainFsm.observeSpeechStop().observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    StopSpeakingFsm()
                    mainFsm.clearSpeechStop()
                }
            }
        })
        // Hands the current meter amount to the card payment SDK. The outcome returns under
        // ACTIVITY_MYPOS_A920_PAYMENT_REQUEST.
        mainFsm.myposA920Start.observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    StartMyposA920()
                    mainFsm.clearMyposA920Start()
                }
            }
        })
        mainFsm.mtaxHistoryUpdate.observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    UpdateMtaxHistory()
                    mainFsm.clearMtaxHistoryUpdate()
                }
            }
        })
        mainFsm.lastMtaxEntryUpdate.observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    UpdateLastMTaxEntry()
                    mainFsm.clearLastMtaxEntryUpdate()
                }
            }
        })
        mainFsm.screenDoubleTap.observe(this, object : Observer<Boolean?> {
            override fun onChanged(data: Boolean?) {
                if (data!!) {
                    onScreenDoubleTap()
                    mainFsm.clearScreenDoubleTap()
                }
            }
        })
    }

    /**
     * classifyHex returns 1 for a Hala-compatible record and 2 for a Digitax record. Any other
     * value leaves the shift revenue unchanged. text must not be null.
     */
    fun AddPriceToShiftRevenue(text: String?) {
        // 1: Hala compatible record, 2: Digitax record
        when (MessageClassifier.classifyHex(text!!)) {
            1 -> AddPriceToShiftRevenueHala(text)
            2 -> AddPriceToShiftRevenueDigitax(text)
        }
    }

    /**
     * Read-modify-write on the stored total. For example, a stored revenue of 5000 plus a record
     * counter of 1250 writes 6250.
     */
    fun AddPriceToShiftRevenueDigitax(text: String?) {
        val syncData = SyncRecord(null)
        syncData.setHex(text)
        val storageDataSource = StorageDataSource(this@MainActivity)
        val shiftRevenue = storageDataSource.read().taximeterShiftRevenue + syncData.counter
        storageDataSource.writeShiftRevenue(shiftRevenue)
    }

    /**
     * Adds fareTotal only when the record is found in the adapter, its offset is 0, and
     * RecordComparator reports ready against the similar record. When no similar record exists,
     * nextData is null and a TripRecord is built from null.
     */
    fun AddPriceToShiftRevenueHala(text: String?) {
        val tripData = TripRecord(null)
        tripData.setHex(text)
        // look up the stored record and its counterpart in the taximeter adapter
        val hashKey = mTaximeterCpAdapter!!.findRecord(tripData.copyData())
        val nextKey = mTaximeterCpAdapter!!.findSimilarRecord(hashKey)
        if (hashKey == null) return
        if (hashKey.offset != 0) return
        val nextData = nextKey?.payload
        val comparator = RecordComparator(tripData, TripRecord(nextData))
        if (comparator.isReady) {
            val storageDataSource = StorageDataSource(this@MainActivity)
            val shiftRevenue = storageDataSource.read().taximeterShiftRevenue + tripData.fareTotal
            storageDataSource.writeShiftRevenue(shiftRevenue)
        }
    }

    /**
     * Runs every 5000 ms from mCheckForAutoTransaction. It passes the first record, its timestamp
     * and its similar record to the FSM, which decides whether a transaction starts. With no
     * record present, nothing is called.
     */
    fun AutoTransactionIfNecessary() {
        val firstKey = mTaximeterCpAdapter!!.findFirstRecord()
        if (firstKey != null) {
            val nextKey = mTaximeterCpAdapter!!.findSimilarRecord(firstKey)
            val firstData = firstKey.payload
            val nextData = nextKey?.payload
            mainFsm.tryAutoTransaction(firstKey.timestamp, firstData, nextData)
        }
    }

    // request of duty rest
    fun BreakShift() {
        // Only forwards the request; the FSM decides how a break starts.
        mainFsm.startShiftBreak()
    }

    /**
     * The FSM is reset first. Then a newly built TourStart, with its fields at their defaults, is
     * written as the tour backup.
     */
    fun CancelTour() {
        val tourData = TourStart()
        mainFsm.resetFlow()
        tourData.BackupTourFile(this@MainActivity)
    }

    /**
     * Background services are suspended and the taximeter service is sent its stop intent before
     * finish(), so both requests go out while the activity is still alive.
     */
    fun CloseApplication() {
        mDebug.logDebug(LOG_TAG, "CloseApplication")
        BackgroundService.suspendAllServices(this)
        TaximeterService.sendStopIntent(this)
        finish()
    }

    /**
     * Used by the options menu. The drawer's close item calls CloseApplication directly, without
     * this question.
     */
    fun CloseApplicationDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
            .setMessage(R.string.gui_exit_application_q)
            .setNegativeButton(getString(R.string.gui_no)) { _, _ -> }
            .setPositiveButton(getString(R.string.gui_exit)) { dialog, id -> CloseApplication() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Only the Yes button reports the amount through onOwnRiskAmountEntered. No or cancel leaves
     * the FSM uninformed.
     */
    fun ConfirmAmount(caption: String?, text: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
            .setTitle(caption)
            .setMessage(text)
            .setNegativeButton(getString(R.string.gui_no)) { _, _ -> }
            .setPositiveButton(getString(R.string.gui_yes)) { dialog, id -> mainFsm.onOwnRiskAmountEntered() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Fills the debug status line only when lastMessageTime is positive; the time is read as epoch
     * milliseconds. Otherwise the previous text stays.
     */
    fun DebugPopulateTaximeterStatus(state: TaximeterState) {
        val debug_status = findViewById<View>(R.id.textViewDebugStatus) as TextView
        if (state.lastMessageTime > 0) {
            mLocalTimeFormat.setTimeZone(Calendar.getInstance().getTimeZone())
            val text = String.format("(b1: Sitzkontakt, b2: Frei/Besetzt, b3: Alarm, b4= Zündung, b5=Anzahl der Datänsetze)\nTx.Status: %s, Zeit: %s", state.message, mLocalTimeFormat.format(Date(state.lastMessageTime)))
            debug_status.text = text
        }
    }

    override fun startActivityForResult(intent: Intent, request_code: Int) {
        super.startActivityForResult(intent, request_code)
    }

    /**
     * The view must be a Button. It is enabled when the FSM transaction reports the given mask as
     * enabled.
     */
    fun EnableKeypadButton(id: Int, mask: Int) {
        val imageButton = findViewById<View>(id) as Button
        imageButton.isEnabled = mainFsm.transaction.isButtonEnabled(mask)
    }

    /**
     * Advances nextStan with nextTraceNumber, reloads the settings, and hands them over through
     * the settings setter, so the next call continues from the stored value.
     */
    fun IncrementNextStan() {
        val settingsStore = SettingsStore(this)
        settingsStore.updateNextStan(TransactionData.nextTraceNumber(m_settings_data.nextStan))
        m_settings_data = settingsStore.loadSettings()
        mainFsm.settings = m_settings_data
    }

    fun InitBluetooth() {
        BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Finds or adds the retained fragment, then gives the FSM the current settings and stored
     * data. Only after that does the first OnDeviceChanged run, so the keypad reflects both.
     * commit() schedules the add, but mFsmRatainedFragment is set immediately.
     */
    fun InitFsm() {
        val fragmentManager = getSupportFragmentManager()
        mFsmRatainedFragment = fragmentManager.findFragmentByTag(FSM_RETAINED_FRAGMENT) as FsmRetainedFragment?
        if (mFsmRatainedFragment == null) {
            mFsmRatainedFragment = FsmRetainedFragment()
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(mFsmRatainedFragment!!, FSM_RETAINED_FRAGMENT)
            fragmentTransaction.commit()
        }

        // pass current settings to the FSM.
        mainFsm.settings = m_settings_data
        val storageDataSource = StorageDataSource(this)
        mainFsm.storageData = storageDataSource.read()
        OnDeviceChanged()
    }

    /**
     * Hides the battery settings item in the drawer below Marshmallow. onCreateOptionsMenu applies
     * the same rule to the options menu.
     */
    fun InitNavigationView(navigation_view: NavigationView) {
        val nav_menu = navigation_view.getMenu()
        if (!BatterySettingsActivity.isMarshmallowOrLater()) {
            val battery_settings = nav_menu.findItem(R.id.itemBatterySettings)
            battery_settings.setVisible(false)
        }
    }

    /**
     * Both engines initialize asynchronously. On success, each picks German when the default
     * locale's language is German and English otherwise.
     */
    fun InitTextToSpeech() {
        mTextToSpeeachFsm = TextToSpeech(getApplicationContext(), object : TextToSpeech.OnInitListener {
            override fun onInit(status: Int) {
                if (status == TextToSpeech.SUCCESS) {
                    if (Locale.getDefault().getLanguage() == Locale.GERMAN.getLanguage()) mTextToSpeeachFsm!!.setLanguage(Locale.GERMAN) else mTextToSpeeachFsm!!.setLanguage(Locale.ENGLISH)
                }
            }
        })
        mTextToSpeeachNormal = TextToSpeech(getApplicationContext(), object : TextToSpeech.OnInitListener {
            override fun onInit(status: Int) {
                if (status == TextToSpeech.SUCCESS) {
                    if (Locale.getDefault().getLanguage() == Locale.GERMAN.getLanguage()) mTextToSpeeachNormal!!.setLanguage(Locale.GERMAN) else mTextToSpeeachNormal!!.setLanguage(Locale.ENGLISH)
                }
            }
        })
        // The progress listener is only built on API 15 and above. On older devices it stays null,
        // and no MESSAGE_SPEAKING_DONE is ever posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mFsmSpeakerListener = object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {}
                // The callback is relayed through mMessageHandler so the FSM reacts on the main
                // looper rather than on the thread that reports completion.
                override fun onDone(utteranceId: String) {
                    mMessageHandler.sendEmptyMessage(MESSAGE_SPEAKING_DONE)
                }

                override fun onError(utteranceId: String) {}
            }
        }
    }

    /**
     * The hex text is decoded to bytes, and the adapter marks the matching record as synced.
     */
    fun MarkTaximeterDataAsSynced(text: String?) {
        val data = DataUtils.hexToBytes(text)
        mTaximeterCpAdapter!!.markSynced(data)
        mDebug.logDebug(LOG_TAG, String.format("SetEntriesWithMtaxAsSent %s", text))
    }

    //*****************************************************************
    //							Navigation
    //*****************************************************************
    fun NavigateTo(destination: String) {
        // Example: "Navigiere zu Hauptbahnhof" becomes "navigiere zu hauptbahnhof", then "
        // hauptbahnhof". "navigiere zu" must be removed before "navigiere", or "zu" would remain.
        // Leftover whitespace is not trimmed.
        var destination = destination
        destination = destination.lowercase(Locale.getDefault())
        destination = "navigiere zu".toRegex().replace(destination, "")
        destination = "navigiere".toRegex().replace(destination, "")
        destination = "fahrziel".toRegex().replace(destination, "")
        // The google.navigation:q= URI asks Google Maps to navigate. The example's remaining "
        // hauptbahnhof" is encoded as "%20hauptbahnhof".
        val command = String.format("google.navigation:q=%s", Uri.encode(destination))
        var intent: Intent
        intent = Intent(Intent.ACTION_VIEW, Uri.parse(command))
        startActivity(intent)
    }

    /**
     * The clicked view is ignored; only the FSM's cancel handler runs.
     */
    fun OnCancelButtonClicked(view: View?) {
        mainFsm.onCancelButton()
    }

    /**
     * The card button returns the FSM to its on-state rather than starting a card payment
     * directly.
     */
    fun OnCardButtonClicked(view: View?) {
        mainFsm.resetOnState()
    }

    /**
     * EntryMethodActivity receives the button mask and, as UseVoiceInput, whether the FSM state is
     * ready. Its raw result code is later passed to onCardKey.
     */
    fun OnChoseEntryMode(buttonMask: Int) {
        val intent: Intent
        intent = Intent(this, EntryMethodActivity::class.java)
        intent.putExtra("ButtonMask", buttonMask)
        intent.putExtra("UseVoiceInput", mainFsm.isStateReady())
        startActivityForResult(intent, ACTIVITY_ENTRY_MODE_CHOICE)
    }
    /**
     * Opens a market search for the ZXing barcode scanner app.
     */
    fun OnCommitInstallZXing() {
        val uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android")
        val zxing_intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(zxing_intent)
    }

    fun OnCorrectButtonClicked(view: View?) {
        mainFsm.startFunction()
    }

    /**
     * paymentMode selects one panel. Mode 0 shows the digit keypad, 1 the positive text, 2 the
     * negative text, and 3 the VAT buttons with the FSM's labels. Any other value leaves the
     * visibilities unchanged, but the enable states below are still recomputed.
     */
    fun OnDeviceChanged() {
        when (mainFsm.paymentMode) {
            0 -> {
                setNormalKeyPadVisibility(View.VISIBLE)
                showPositivText(View.INVISIBLE)
                showNegativText(View.INVISIBLE)
                vatButtonsSetVatVisibility(View.INVISIBLE)
            }
            1 -> {
                setNormalKeyPadVisibility(View.INVISIBLE)
                showPositivText(View.VISIBLE)
                showNegativText(View.INVISIBLE)
                vatButtonsSetVatVisibility(View.INVISIBLE)
            }
            2 -> {
                setNormalKeyPadVisibility(View.INVISIBLE)
                showPositivText(View.INVISIBLE)
                showNegativText(View.VISIBLE)
                vatButtonsSetVatVisibility(View.INVISIBLE)
            }
            3 -> {
                val vat_1_button = findViewById<View>(R.id.buttonVat1) as Button
                vat_1_button.text = mainFsm.vat1Label
                val vat_2_button = findViewById<View>(R.id.buttonVat2) as Button
                vat_2_button.text = mainFsm.vat2Label
                setNormalKeyPadVisibility(View.INVISIBLE)
                showPositivText(View.INVISIBLE)
                showNegativText(View.INVISIBLE)
                vatButtonsSetVatVisibility(View.VISIBLE)
            }
        }
        // Digit n uses mask 1 shl n, so button0 is 1, button5 is 32 and button9 is 512. The
        // function keys use the FSM's named KEY_ constants.
        EnableKeypadButton(R.id.ButtonGreen, EPdaFsmViewModel.KEY_OK)
        EnableKeypadButton(R.id.buttonOKCard, EPdaFsmViewModel.KEY_CARD)
        EnableKeypadButton(R.id.buttonYellow, EPdaFsmViewModel.KEY_CORRECT)
        EnableKeypadButton(R.id.buttonF1, EPdaFsmViewModel.KEY_F1)
        EnableKeypadButton(R.id.buttonCash, EPdaFsmViewModel.KEY_CASH)
        EnableKeypadButton(R.id.button0, 1)
        EnableKeypadButton(R.id.button1, 2)
        EnableKeypadButton(R.id.button2, 4)
        EnableKeypadButton(R.id.button3, 8)
        EnableKeypadButton(R.id.button4, 16)
        EnableKeypadButton(R.id.button5, 32)
        EnableKeypadButton(R.id.button6, 64)
        EnableKeypadButton(R.id.button7, 128)
        EnableKeypadButton(R.id.button8, 256)
        EnableKeypadButton(R.id.button9, 512)
        EnableKeypadButton(R.id.buttonPlusMinus, EPdaFsmViewModel.KEY_PLUS_MINUS)
        val textViewTourInfo = findViewById<View>(R.id.textViewTourInfo) as TextView
        textViewTourInfo.setText(mainFsm.tourStartLabel)
        val run_state = mainFsm.transaction
        // OK card and Green take turns: exactly one is visible, chosen by whether KEY_CARD is
        // active (not merely enabled).
        val confirm = run_state.isButtonActive(EPdaFsmViewModel.KEY_CARD)
        val imageButton = findViewById<View>(R.id.buttonOKCard)
        if (confirm) {
            imageButton.visibility = View.VISIBLE
            findViewById<View>(R.id.ButtonGreen).visibility = View.INVISIBLE
        } else {
            imageButton.visibility = View.INVISIBLE
            findViewById<View>(R.id.ButtonGreen).visibility = View.VISIBLE
        }
        // Shown only during purchase start or countdown, and only unless hideForeignDeviceButton
        // is true. With null settings the comparison with true fails, so the button is shown.
        val pay_with_forgein_device = findViewById<View>(R.id.buttonPayWithForeginDevice)
        val start_pay_or_count_down = mainFsm.isPurchaseStartOrCountDown
        if (start_pay_or_count_down && mainFsm.settings?.hideForeignDeviceButton != true) {
            pay_with_forgein_device.visibility = View.VISIBLE
        } else {
            pay_with_forgein_device.visibility = View.INVISIBLE
        }
        // The dictate button is visible only during a keypad step.
        val dictate_2 = findViewById<View>(R.id.buttonDictate2)
        if (mainFsm.isKeypadStep) {
            dictate_2.visibility = View.VISIBLE
        } else {
            dictate_2.visibility = View.INVISIBLE
        }
        // The cancel-tour button is visible only while the FSM has an active tour.
        val cancel_tour_button = findViewById<Button>(R.id.buttonCancelTour)
        if (mainFsm.hasActiveTour) {
            cancel_tour_button.visibility = View.VISIBLE
        } else {
            cancel_tour_button.visibility = View.INVISIBLE
        }
    }

    /**
     * Shown as a child activity. Whatever its result, its return stops the auto taximeter sync in
     * onActivityResult.
     */
    fun OnDeviceDisplayAutocloseAlert(caption: String?, text: String?) {
        val intent = AutoCloseAlertActivity.createIntent(this, caption, text)
        startActivityForResult(intent, ACTIVITY_SHOW_AUTOCLOSE_ALERT)
    }

    /**
     * Each call builds a new dialog and overwrites mErrorDialog, so the field refers only to the
     * latest one.
     */
    fun OnDeviceDisplayErrorAlert(caption: String?, text: String?) {
        val builder = AlertDialog.Builder(this)
        builder
            .setMessage(text)
            .setCancelable(true)
            .setIcon(R.drawable.ic_dialog_alert)
            .setTitle(caption)
            .setPositiveButton(getString(R.string.gui_close)) { dialog, _ -> dialog.dismiss() }
        mErrorDialog = builder.create()
        mErrorDialog?.show()
    }

    fun OnDeviceStartBarCodeReader() {
        StartScaner()
    }

    fun OnDictate2Clicked(view: View?) {
        mainFsm.dispatchStateAction()
    }

    /**
     * The receipt closes itself after max_idle_time. If it was closed automatically,
     * onActivityResult calls handleBack on the FSM.
     */
    fun OnDisplayReceipt(xml_receipt: String, max_idle_time: Long) {
        val intent = ReceiptActivity2
            .createIntent(this, xml_receipt, max_idle_time)
        startActivityForResult(intent, ACTIVITY_SHOW_RECEIPT)
    }

    /**
     * The OK key lets the FSM choose the action that fits its current state.
     */
    fun OnOkButtonClicked(view: View?) {
        mainFsm.dispatchByState()
    }

    // interface with the FSM activity.
    override fun onGetSettings(): Settings.Data {
        return m_settings_data
    }

    /**
     * Closes the drawer after any item and always returns true, even when settings may not be
     * changed. The close item quits without asking, unlike the options menu.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.itemSettings) {
            if (mainFsm.isChangeSettingsAllowed) {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivityForResult(intent, ACTIVITY_SETTINGS)
            }
        } else if (id == R.id.itemShiftManagement) {
            // setIntent replaces this activity's own intent. Later getIntent() calls, such as the
            // one in onActivityResult, read the ShiftActivity intent.
            setIntent(Intent(this, ShiftActivity::class.java))
            startActivity(getIntent())
        } else if (id == R.id.itemCloseProgram) {
            CloseApplication()
        } else if (id == R.id.itemInfo) {
            ShowProgramInfoActivity()
        } else if (id == R.id.itemPrivacy) {
            ShowPrivacyInfoActivity()
        } else if (id == R.id.itemBreak) {
            BreakShift()
        } else if (id == R.id.itemMessages) {
            // Started with ACTIVITY_SETTINGS, so an OK result reloads the settings and restarts
            // the IP30 service.
            val intent = Intent(this, Ip30MessagesActivity::class.java)
            startActivityForResult(intent, ACTIVITY_SETTINGS)
        } else if (id == R.id.itemBatterySettings) {
            StartBatterySettingsActivity()
        }
        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Loads the primary settings; the button's label comes from mainFsm.vat1Label in
     * OnDeviceChanged mode 3.
     */
    fun OnVat1ButtonClicked(view: View?) {
        mainFsm.loadPrimarySettings()
    }

    fun OnVat2ButtonClicked(view: View?) {
        mainFsm.loadSecondarySettings()
    }

    /**
     * The zero-VAT button resets the odometer reading in the FSM.
     */
    fun OnVatZeroButtonClicked(view: View?) {
        mainFsm.resetOdometerReading()
    }

    fun ReadNfc() {}

    /**
     * On each change of the records URI, reads the first record and its similar backup and passes
     * both payloads to the FSM. If a record exists, it announces the price and tries an auto
     * transaction. The observer watches descendant URIs too. It is called once right after
     * registration so the FSM gets the current records without waiting for a change.
     */
    fun RegisterTaximeterEntriesObserver() {
        val contentResolver = getContentResolver()
        mContentObserverTaximeterEntires = object : ContentObserver(mContentHandler) {
            override fun onChange(selfChange: Boolean) {
                mDebug.logDebug(LOG_TAG, "MainActivity mContentObserverTaximeterEntires onChange")
                super.onChange(selfChange)
                val pending_payload_key = mTaximeterCpAdapter!!.findFirstRecord()
                val pending_payload_backup = mTaximeterCpAdapter!!.findSimilarRecord(pending_payload_key)
                val pending_data = pending_payload_key?.payload
                val backup_data = pending_payload_backup?.payload
                mainFsm.onTaximeterEntriesChanged(pending_data, backup_data)
                if (null != pending_data) {
                    this@MainActivity.SayPrice()
                }
                if (pending_payload_key != null) {
                    mDebug.logDebug(LOG_TAG, "MainActivity mContentObserverTaximeterEntires try auto transaction")
                    mainFsm.tryAutoTransaction(
                        pending_payload_key.timestamp,
                        pending_data,
                        backup_data
                    )
                }
            }
        }
        contentResolver.registerContentObserver(
            TaximeterCp.recordsUri(),
            true,
            mContentObserverTaximeterEntires as ContentObserver
        )
        mContentObserverTaximeterEntires!!.onChange(false)
    }

    /**
     * Reads the taximeter state row on each change and, when debug output is on, refreshes the
     * debug list cursor. The direct onChange call after registration delivers the current state at
     * once.
     */
    fun RegisterTaximeterStatus() {
        mContentObserverTaximeterState = object : ContentObserver(mContentHandler) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                val taximeter_state = mTaximeterCpAdapter!!.readState()
                if (mShowDebugInfo) {
                    DebugPopulateTaximeterStatus(taximeter_state)
                    val cursor = mTaximeterCpAdapter!!.queryAllCursor()
                    val simple_list = findViewById<View>(R.id.listViewDebugTaxiEntries) as ListView
                    (simple_list.adapter as DebugTaximeterAdapter)
                        .changeCursor(cursor)
                }
                // No state row is there before the taximeter service has written one.
                taximeter_state?.let { mainFsm.onTaximeterStateChanged(it) }
            }
        }
        val contentResolver = getContentResolver()
        contentResolver.registerContentObserver(
            TaximeterCp.stateUri(),
            true,
            mContentObserverTaximeterState as ContentObserver
        )
        mContentObserverTaximeterState!!.onChange(false)
    }

    // speak the current price when the price rules report a change
    var mTellThePriceRules: TellThePriceRules = TellThePriceRules()
    /**
     * Example: priceCents 1234 gives eur 12 and centPart 34 for the format string. It speaks only
     * when the normal engine exists, the rules report a change, and a price is available.
     */
    fun SayPrice() {
        if (mTextToSpeeachNormal != null) {
            val cent = mainFsm.repository.current.priceCents
            mTellThePriceRules.setIndexAndText(cent, mainFsm.repository.current.priceText)
            if (mTellThePriceRules.hasChanged()) {
                val centPart = cent % 100
                val eur = cent / 100
                if (mainFsm.repository.current.isPriceAvailable()) {
                    SayTextNormal(getString(R.string.gui_tour_costs_format,eur,centPart), false)
                }
            }
        }
    }

    @TargetApi(21)
    fun SayTextForFsm(text: String?, use_queue: Boolean) {
        if (m_settings_data.voiceControl && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            mTextToSpeeachFsm!!.setOnUtteranceProgressListener(mFsmSpeakerListener)
            if (use_queue) {
                if (Build.VERSION.SDK_INT >= 21) {
                    mTextToSpeeachFsm!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "")
                } else {
                    mTextToSpeeachFsm!!.speak(text, TextToSpeech.QUEUE_FLUSH, null)
                }
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    mTextToSpeeachFsm!!.speak(text, TextToSpeech.QUEUE_ADD, null, "")
                } else {
                    mTextToSpeeachFsm!!.speak(text, TextToSpeech.QUEUE_ADD, null)
                }
            }
        }
    }

    // do output even if the settings are 'voiceControl=false'.
    fun SayTextIgnoreSettings(text: String?, use_queue: Boolean) {
        // Skips only the voiceControl check. It always uses the four-argument speak with an empty
        // utterance id.
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            mTextToSpeeachFsm!!.setOnUtteranceProgressListener(mFsmSpeakerListener)
            if (use_queue) {
                mTextToSpeeachFsm!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "")
            } else {
                mTextToSpeeachFsm!!.speak(text, TextToSpeech.QUEUE_ADD, null, "")
            }
        }
    }

    @TargetApi(21)
    fun SayTextNormal(text: String?, use_queue: Boolean) {
        if (m_settings_data.voiceControl && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            if (use_queue) {
                if (Build.VERSION.SDK_INT >= 21) {
                    mTextToSpeeachNormal!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "")
                } else {
                    mTextToSpeeachNormal!!.speak(text, TextToSpeech.QUEUE_FLUSH, null)
                }
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    mTextToSpeeachNormal!!.speak(text, TextToSpeech.QUEUE_ADD, null, "")
                } else {
                    mTextToSpeeachNormal!!.speak(text, TextToSpeech.QUEUE_ADD, null)
                }
            }
        }
    }

    fun ShowPrivacyInfoActivity() {
        val intent = Intent(this, PrivacyInfoActivity::class.java)
        startActivity(intent)
    }

    fun ShowProgramInfoActivity() {
        val intent = Intent(this, ProgramInfoActivity::class.java)
        startActivity(intent)
    }

    /**
     * Opens the battery optimization settings for this package. If no activity handles that
     * intent, it retries with the same action but no package data.
     */
    fun StartBatterySettingsActivity() {
        val intent = Intent()
        val packageName = getPackageName()
        intent.action = android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
        intent.data = Uri.parse("package:$packageName")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val fallback = Intent()
            fallback.action = android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            startActivity(fallback)
        }
    }

    fun StartMyposA920() {
        // Example: a discount of 2550 becomes 25.5. The currency is EUR unless the meter's code is
        // "CHF".
        val discount = mainFsm.meter.discount
        val amount = discount.toDouble() / 100
        var currency = Currency.EUR
        if (mainFsm.meter.currencyCode == "CHF") {
            currency = Currency.CHF
        }
        // The payment request is only sent when the meter has a hint, which becomes the foreign
        // transaction id.
        val suffixText = mainFsm.meter.hasHint()
        if (suffixText) {
            val hint = mainFsm.meter.hint
            com.fenlalio.smartsdk.a.a(this, MyPOSPayment.builder().productAmount(amount).currency(currency)
                .foreignTransactionId(hint).printCustomerReceipt(2).printMerchantReceipt(2).build(), ACTIVITY_MYPOS_A920_PAYMENT_REQUEST, false, ReceiptPrintMode.AUTOMATICALLY )
        }
    }

    // google bar_code scanner
    fun StartScaner() {
        // Asks the ZXing scanner app to scan. If it is not installed, ActivityNotFoundException
        // leads to the install suggestion instead.
        val intent = Intent("com.google.zxing.client.android.SCAN")
        try {
            startActivityForResult(intent, ACTIVITY_SCAN)
        } catch (e: ActivityNotFoundException) {
            SujestInstallZXing()
        }
    }

    /**
     * Posts the first check after 5000 ms; the Runnable then reposts itself. Each call starts its
     * own repost chain, so it must stay paired with StopTaximeterTimer, as onResume and onPause
     * do.
     */
    fun StartTaximeterTimer() {
        mContentHandler.postDelayed(mCheckForAutoTransaction, CHECK_OLD_TAXIMETER_DATA_TIME_INTERVAL)
    }

    fun StartTour(id: String?, text: String?) {
        // The start time is epoch milliseconds. The GPS location is refreshed, then cloned into
        // the tour. The backup is written after beginTour. The status service is started with 1
        // and the destination id and text, which are empty when no destination was chosen.
        val tourData = TourStart()
        tourData.timeUtc = System.currentTimeMillis()
        mFsmRatainedFragment!!.updateLastLocation()
        tourData.lastLocation = mFsmRatainedFragment!!.gpsData.clone()
        mainFsm.beginTour(tourData)
        tourData.BackupTourFile(this@MainActivity)
        SimpleIp30Service.startStatusService(this, 1, id, text)
    }

    /**
     * Like StartTaximeterTimer: one tick after 1000 ms, then self-reposting until
     * StopUpdateAutoSynchronizationCountdownTimer removes it.
     */
    fun StartUpdateAutoSynchronizationCountdownTimer() {
        mContentHandler.postDelayed(
            mUpdateAutoSynchronizationCountdown,
            UPDATE_AUTO_SYNCHRONIZATION_COUNT_DOWN_TIME_INTERVAL
        )
    }

    fun StopSpeakingFsm() {
        mTextToSpeeachFsm?.stop()
    }

    fun StopTaximeterTimer() {
        mContentHandler.removeCallbacks(mCheckForAutoTransaction)
    }

    fun StopUpdateAutoSynchronizationCountdownTimer() {
        mContentHandler.removeCallbacks(mUpdateAutoSynchronizationCountdown)
    }

    // ZXING qr scanner
    fun SujestInstallZXing() {
        val message = getString(R.string.gui_install_zxing_question_text)
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
            .setMessage(message)
            .setNegativeButton(getString(R.string.gui_no)) { _, _ -> }
            .setPositiveButton(getString(R.string.gui_yes)) { dialog, id -> OnCommitInstallZXing() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Advances the stored nextStan with nextTraceNumber and keeps the reloaded settings, which it
     * hands to the FSM, so that the next call advances from there.
     */
    fun UpdateDeviceId() {
        val settingsStore = SettingsStore(this)
        settingsStore.updateNextStan(TransactionData.nextTraceNumber(m_settings_data.nextStan))
        m_settings_data = settingsStore.loadSettings()
        mainFsm.onSettingsChanged(m_settings_data)
    }

    /**
     * Sends the newest stored taximeter blob to the FSM as a hex string.
     */
    fun UpdateLastMTaxEntry() {
        val last_mtax = mTaximeterCpAdapter!!.newestBlob
        mainFsm.onTaximeterDataRead(DataUtils.toHexString(last_mtax))
    }

    /**
     * A missing or zero-length first blob is passed to onCloseBatchInput as null rather than as an
     * empty hex string.
     */
    fun UpdateMtaxHistory() {
        val first_record = mTaximeterCpAdapter!!.readFirstBlob()
        var mta_data: String? = null
        if (null != first_record) {
            if (first_record.size > 0) {
                mta_data = DataUtils.toHexString(first_record)
            }
        }
        mainFsm.onCloseBatchInput(mta_data)
    }

    fun UpdatePowerParameters() {
        // Keeps the screen on while this window is shown. It is reapplied after settings change.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // VoiceRecognition
    fun VoiceToTextForFsm(message: String?) {
        // VoiceActivity shows the FSM's text as the recognizer prompt. Its result returns under
        // ACTIVITY_CUSTOMIZED_VOICE_TO_TEXT_FOR_FSM.
        val intent = Intent(this, VoiceActivity::class.java)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, message)
        startActivityForResult(intent, ACTIVITY_CUSTOMIZED_VOICE_TO_TEXT_FOR_FSM)
    }

    /**
     * Chooses the branch by request code; an unmatched code does nothing beyond the super call.
     * Several branches dereference intent with !!, so an OK result there must carry data.
     */
    public override fun onActivityResult(activity_request_code: Int, activity_result_code: Int, intent: Intent?) {
        super.onActivityResult(activity_request_code, activity_result_code, intent)
        if (activity_request_code == ACTIVITY_SCAN) {
            if (activity_result_code == RESULT_OK) {
                // SCAN_RESULT is the text decoded by the ZXing scanner, passed on to the FSM as
                // the chosen card.
                val contents = intent!!.getStringExtra("SCAN_RESULT")
                mainFsm.onCardChosen(contents)
            }
        } else if (activity_request_code == ACTIVITY_SETTINGS) {
            // On OK, the settings are reloaded and pushed to the FSM, the IP30 service is
            // restarted, and the screen-on flag is set again. Any other result keeps the old
            // settings.
            if (activity_result_code == RESULT_OK) {
                val storage = SettingsStore(this)
                m_settings_data = storage.loadSettings()
                mainFsm.settings = (m_settings_data)
                SimpleIp30Service.startRestartService(this)
                UpdatePowerParameters()
            }
        } else if (activity_request_code == ACTIVITY_ENTRY_MODE_CHOICE) {
            val our_intent = getIntent()
            val flags = our_intent.flags
            val start_activity_from_activity = flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
            // The entry method activity's result code is passed unchanged as the card key.
            mainFsm.onCardKey(activity_result_code)
        } else if (activity_request_code == ACTIVITY_CONFIRM_IDENTITY) {
            // Identity counts as confirmed only for result code 1; every other code reports false.
            mainFsm.onIdentityConfirmed(activity_result_code == 1)
        } else if (activity_request_code == ACTIVITY_VOICE_TO_TEXT) {
        } else if (activity_request_code == ACTIVITY_VOICE_TO_TEXT_FOR_FSM) {
            if (activity_result_code == RESULT_OK) {
                // Only the first recognizer match is used. A null or empty list sends nothing.
                val matches = intent!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (matches != null) {
                    if (matches.size > 0) {
                        mainFsm.onTextInput(matches[0])
                    }
                }
            }
        } else if (activity_request_code == ACTIVITY_SHOW_RECEIPT) {
            if (ReceiptActivity2.WasAutomaticallyClosed(intent)) {
                mainFsm.handleBack()
            }
        } else if (activity_request_code == ACTIVITY_CUSTOMIZED_VOICE_TO_TEXT_FOR_FSM) {
            // Result code 1 means the voice input was aborted. On OK, a missing RecognizedText
            // extra is replaced by "MISSING TEXT". Other codes, including RESULT_CANCELED, reach
            // the FSM not at all.
            if (activity_result_code == 1) {
                mainFsm.onVoiceAborted()
            } else if (activity_result_code == RESULT_OK) {
                val text = intent!!.getStringExtra("RecognizedText")
                if (text != null) {
                    mainFsm.onTextInput(text)
                } else {
                    mainFsm.onTextInput("MISSING TEXT")
                }
            }
        } else if (activity_request_code == ACTIVITY_MYPOS_A920_PAYMENT_REQUEST) {
            if (activity_result_code == RESULT_CANCELED) {
                mainFsm.onCancelButton()
            } else if (intent != null) {
                // A missing status extra defaults to 3. Only status 0 counts as success, and the
                // card brand is passed only then.
                val transaction_status = intent.getIntExtra("status", 3)
                val card_brand = intent.getStringExtra("card_brand")
                if (transaction_status == 0) {
                    mainFsm.onMyposResult(true, card_brand)
                } else {
                    mainFsm.onMyposResult(false, null)
                }
            } else {
                // Unable to retrieve response object.
                OnDeviceDisplayErrorAlert("Error", "Could not retrieve myPOS result.")
            }
        } else if (activity_request_code == ACTIVITY_SHOW_AUTOCLOSE_ALERT) {
            // Any return from the auto-close alert stops auto taximeter sync, whatever its result.
            mainFsm.stopAutoTaximeterSync()
        } else if (activity_request_code == ACTIVITY_SELECT_TOUR_DESTINATION) {
            // On cancel, hide() is not called, so MainModel stays visible and onNewIntent can open
            // the picker again.
            if (activity_result_code == RESULT_OK) {
                var destinationId: String? = intent!!.getStringExtra(DestinationsActivity.DESTINATION_ID)
                if (null == destinationId) destinationId = ""
                var destinationText: String? = intent.getStringExtra(DestinationsActivity.DESTINATION_TEXT)
                if (null == destinationText) destinationText = ""
                StartTour(destinationId, destinationText)
                mMainModel!!.hide()
            }
        }
    }

    /**
     * Asks for confirmation only when the tour has a UTC start time. Without one, the button does
     * nothing.
     */
    fun onCancelTourButtonClicked(v: View?) {
        if (mainFsm.hasUtcTime()) {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(true)
                .setTitle(R.string.gui_attention)
                .setIcon(R.drawable.ic_dialog_alert)
                .setMessage(R.string.gui_cancel_the_tour_q)
                .setNegativeButton(getString(R.string.gui_no)) { _, _ -> }
                .setPositiveButton(getString(R.string.gui_yes)) { dialog, id -> CancelTour() }
            val alert = builder.create()
            alert.show()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        mDebug.logDebug(LOG_TAG, "MainActivity onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_layout)
        // AndroidViewModelFactory is passed because EPdaFsmViewModel is created with the
        // application.
        mainFsm = ViewModelProvider(
            this, ViewModelProvider.AndroidViewModelFactory(application)
        )[EPdaFsmViewModel::class.java]
        mMainModel = ViewModelProvider(this)[MainModel::class.java]
        // Loaded before InitFsm and the listeners, which read m_settings_data.
        m_settings_data = SettingsStore(this).loadSettings()

        val toolbar = findViewById<Toolbar>(R.id.toolbarMain)
        setSupportActionBar(toolbar)
        // Sets the SAX driver class that XMLReaderFactory creates readers from.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver")
        InitBluetooth()
        mVersionCode = Settings.getVersionCode(this)
        SetButtonListeners()
        // The version code is stored only when isLastUsedAvcZero reports true.
        if (Settings.isLastUsedAvcZero(this)) {
            Settings.storeVersionCode(this)
        }
        // Created before InitFsm, and before onResume registers the observers that use it with !!.
        mTaximeterCpAdapter = TaximeterCpAdapter(this)
        InitFsm()

        BackgroundService.resumeAllServices(this)
        getSupportLoaderManager().initLoader(R.integer.taximeter_service_loader, null, mTaximeterLoaderCallbacks)
        BackgroundService.startBackgroundService(this)
        val debug_message = String.format(
            "ePOS created, version code %d, version name %s",
            237,
            "0.3.237"
        )
        mDebug.logDebug(LOG_TAG, debug_message)
        if (mShowDebugInfo) {
            val simple_list = findViewById<View>(R.id.listViewDebugTaxiEntries) as ListView
            val cursor = mTaximeterCpAdapter!!.queryAllCursor()
            val adapter = DebugTaximeterAdapter(this, cursor, 0)
            simple_list.setAdapter(adapter)
        }
        if (m_settings_data.useIp30Messenger) {
            Ip30MessengerService.tryStart(this)
        }
        InitTextToSpeech()
        val navigation_view = findViewById<View>(R.id.nav_view) as NavigationView
        navigation_view.setNavigationItemSelectedListener(this)
        InitNavigationView(navigation_view)
        UpdatePowerParameters()
        mDebug.logDebug(LOG_TAG, "onCreate finished")
        // Observers are registered after InitFsm, so events the FSM raised during InitFsm are
        // delivered as latest values once observation starts.
        SetMainModelCallbacks()
        setMainFsmEventObservers()
        // The ViewModel survives recreation, so the flow is started only the first time.
        if (!mainFsm.hasState()) mainFsm.startFlow()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = getMenuInflater()
        inflater.inflate(R.menu.main_menu, menu)
        // Hides the battery settings item below Marshmallow, matching InitNavigationView.
        if (!BatterySettingsActivity.isMarshmallowOrLater()) {
            val battery_settings = menu.findItem(R.id.itemBatterySettings)
            battery_settings.setVisible(false)
        }
        return true
    }

    /**
     * The background service raises this activity over the destination picker, which singleTask
     * clears: while MainModel still waits for a destination, the picker opens again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (mMainModel?.visible?.value == true && m_settings_data.queryTourDestination) selectDestination()
    }

    /**
     * Releases both TTS engines before the activity is destroyed.
     */
    override fun onDestroy() {
        mDebug.logDebug(LOG_TAG, "MainActivity onDestroy")
        if (null != mTextToSpeeachNormal) {
            mTextToSpeeachNormal!!.shutdown()
        }
        if (null != mTextToSpeeachFsm) {
            mTextToSpeeachFsm!!.shutdown()
        }
        super.onDestroy()
    }

    // These placeholder methods are implemented to satisfy the interface.
    override fun onFragmentInteraction(uri: Uri?) {
    }

    /**
     * Unlike the drawer, returns false when settings may not be changed and asks before closing
     * the program. Unknown items go to the superclass.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        val id = item.itemId
        var item_handled = true
        if (id == R.id.itemSettings) {
            if (mainFsm.isChangeSettingsAllowed) {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivityForResult(intent, ACTIVITY_SETTINGS)
            } else {
                item_handled = false
            }
        } else if (id == R.id.itemShiftManagement) {
            setIntent(Intent(this, ShiftActivity::class.java))
            startActivity(getIntent())
        } else if (id == R.id.itemCloseProgram) {
            CloseApplicationDialog()
        } else if (id == R.id.itemInfo) {
            ShowProgramInfoActivity()
        } else if (id == R.id.itemPrivacy) {
            ShowPrivacyInfoActivity()
        } else if (id == R.id.itemBreak) {
            BreakShift()
        } else if (id == R.id.itemMessages) {
            val intent = Intent(this, Ip30MessagesActivity::class.java)
            startActivityForResult(intent, ACTIVITY_SETTINGS)
        } else if (id == R.id.itemBatterySettings) {
            StartBatterySettingsActivity()
        } else {
            item_handled = super.onOptionsItemSelected(item)
        }
        return item_handled
    }

    /**
     * Unregisters both observers and nulls them, then removes both periodic Runnables. This
     * mirrors onResume, so no callback runs while the activity is paused.
     */
    public override fun onPause() {
        mDebug.logDebug(LOG_TAG, "MainActivity onPause")
        super.onPause()
        val resolver = getContentResolver()
        if (null != mContentObserverTaximeterEntires) {
            resolver.unregisterContentObserver(mContentObserverTaximeterEntires!!)
        }
        if (null != mContentObserverTaximeterState) {
            resolver.unregisterContentObserver(mContentObserverTaximeterState!!)
        }
        mContentObserverTaximeterEntires = null
        mContentObserverTaximeterState = null
        StopTaximeterTimer()
        StopUpdateAutoSynchronizationCountdownTimer()
    }

    /**
     * Registers the observers, which fire once immediately, and starts both timers. Every call
     * must be balanced by onPause.
     */
    public override fun onResume() {
        mDebug.logDebug(LOG_TAG, "MainActivity onResume")
        super.onResume()
        RegisterTaximeterEntriesObserver()
        RegisterTaximeterStatus()
        StartTaximeterTimer()
        StartUpdateAutoSynchronizationCountdownTimer()
    }

    fun onScreenDoubleTap() {
        // Opens direct voice messaging to the tower only when the IP30 messenger is enabled.
        if (m_settings_data.useIp30Messenger) {
            val intent = Intent(this, SendMessageToTowerActivity::class.java)
            intent.putExtra("DirectVoiceToTower", true)
            startActivity(intent)
        }
    }

    fun onStartTourButtonClicked(v: View?) {
        // With a UTC time already set, a restart must be confirmed. Otherwise the picker or
        // StartTour runs directly.
        if (mainFsm.hasUtcTime()) {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(true)
                .setTitle(R.string.gui_attention)
                .setIcon(R.drawable.ic_dialog_alert)
                .setMessage(R.string.gui_restart_the_tour_q)
                .setNegativeButton(getString(R.string.gui_no)) { _, _ -> }
                .setPositiveButton(getString(R.string.gui_yes)) { dialog, id ->
                    if (m_settings_data.queryTourDestination) {
                        selectDestination()
                    } else {
                        StartTour("", "")
                    }
                }
            val alert = builder.create()
            alert.show()
        } else {
            if (m_settings_data.queryTourDestination) {
                selectDestination()
            } else {
                StartTour("", "")
            }
        }
    }

    /**
     * The chosen destination returns under ACTIVITY_SELECT_TOUR_DESTINATION, where StartTour runs
     * and MainModel is hidden.
     */
    fun selectDestination() {
        val intent = Intent(this, DestinationsActivity::class.java)
        startActivityForResult(intent, ACTIVITY_SELECT_TOUR_DESTINATION)
    }

    /**
     * Sets one visibility for the ten digit buttons plus F1 and Cash together.
     */
    fun setNormalKeyPadVisibility(visi: Int) {
        findViewById<View>(R.id.button0).visibility = visi
        findViewById<View>(R.id.button1).visibility = visi
        findViewById<View>(R.id.button2).visibility = visi
        findViewById<View>(R.id.button3).visibility = visi
        findViewById<View>(R.id.button4).visibility = visi
        findViewById<View>(R.id.button5).visibility = visi
        findViewById<View>(R.id.button6).visibility = visi
        findViewById<View>(R.id.button7).visibility = visi
        findViewById<View>(R.id.button8).visibility = visi
        findViewById<View>(R.id.button9).visibility = visi
        findViewById<View>(R.id.buttonF1).visibility = visi
        findViewById<View>(R.id.buttonCash).visibility = visi
    }

    fun showNegativText(visi: Int) {
        val scroll_text = findViewById<View>(R.id.ScrollViewNegativText)
        scroll_text.visibility = visi
    }

    fun showPositivText(visi: Int) {
        val scroll_text = findViewById<View>(R.id.ScrollViewPositivText)
        scroll_text.visibility = visi
    }

    // keep storage in synch with in-memory FSM varibles
    fun storeDynamicalStorage(data: DynamicalStorage.Data) {
        val store = StorageDataSource(this)
        store.writePaymentTime(data.lastSuccessfulPaymentTime)
        store.writeDriverId(data.lastDriverId)
    }

    /**
     * vat1 is stored as the last VAT and the pair as the current VATs. Then the settings are
     * reloaded and pushed to the FSM.
     */
    fun updateVats(vat1: Int, vat2: Int) {
        val settingsStore = SettingsStore(this)
        settingsStore.updateLastVat(vat1)
        settingsStore.updateVat(vat1, vat2)
        m_settings_data = settingsStore.loadSettings()
        mainFsm.settings = (m_settings_data)
    }

    fun vatButtonsSetVatVisibility(visi: Int) {
        findViewById<View>(R.id.buttonVat1).visibility = visi
        findViewById<View>(R.id.buttonVat2).visibility = visi
        findViewById<View>(R.id.buttonVatZero).visibility = visi
    }

    /**
     * Runs AutoTransactionIfNecessary every 5000 ms by reposting itself on mContentHandler, until
     * StopTaximeterTimer removes it.
     */
    var mCheckForAutoTransaction: Runnable = object : Runnable {
        override fun run() {
            AutoTransactionIfNecessary()
            mContentHandler.postDelayed(this, CHECK_OLD_TAXIMETER_DATA_TIME_INTERVAL)
        }
    }
    /**
     * Ticks the FSM's sync correction countdown every 1000 ms, using the same self-reposting
     * scheme.
     */
    var mUpdateAutoSynchronizationCountdown: Runnable = object : Runnable {
        override fun run() {
            mainFsm.onSyncCorrectionCountDown()
            mContentHandler.postDelayed(
                this,
                UPDATE_AUTO_SYNCHRONIZATION_COUNT_DOWN_TIME_INTERVAL
            )
        }
    }
}
