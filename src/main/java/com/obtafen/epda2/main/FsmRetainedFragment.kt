/*
 * Bridges the main flow view model to Android services: it starts and stops the printing and
 * card-reader services, turns their broadcasts into view-model callbacks, forwards shift commands
 * to ShiftViewModel, keeps a GPS fix in gpsData and drives a one-second tick. Most control runs
 * one way: the view model raises a LiveData flag, an observer here does the platform work, then
 * calls the matching clear method. Service results come back through receivers registered in
 * onResume and dropped in onPause. onActivityCreated must run first, because every observer,
 * receiver and tick uses mainFsm.
 */
package com.obtafen.epda2.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.obtafen.epda2.Debug
import com.obtafen.epda2.EpdaApplication
import com.obtafen.epda2.PrintingService2
import com.obtafen.epda2.R
import com.obtafen.epda2.ReaderService
import com.obtafen.epda2.StorageDataSource
import com.obtafen.epda2.ip30.SimpleIp30Service
import com.obtafen.epda2.main.EPdaFsmViewModel.BreakAction
import com.obtafen.epda2.settings.Settings
import com.obtafen.epda2.shift.ShiftViewModel
import com.obtafen.epda2.tour.TourStart
import com.obtafen.ip30.core.GpsData
import com.obtafen.printing.BasePrinter
import com.obtafen.util.NetworkUtil
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject

/**
 * Retained fragment binding the main flow to platform services.
 */
class FsmRetainedFragment : Fragment() {

    /**
     * Filled by appComponent.inject in onActivityCreated, so it is unusable before that call.
     */
    @Inject
    lateinit var shiftViewModel: ShiftViewModel

    /**
     * Taken from the activity's ViewModelStore, so it is the same instance the activity sees; set
     * in onActivityCreated and read by the tick, both receivers and every observer.
     */
    private lateinit var mainFsm: EPdaFsmViewModel

    private val log: Debug = Debug.getInstance()

    /**
     * Set only in onAttach, which throws if the host activity does not implement
     * FragmentInteractionListener.
     */
    private var listener: FragmentInteractionListener? = null

    private var printingIntent: Intent? = null
    private var printerFilter: IntentFilter? = null
    private var printerReceiver: BroadcastReceiver? = null

    /**
     * Kept so stopReaderService stops the service started by the latest session; when no session
     * ran, a fresh intent is built there instead.
     */
    private var readerIntent: Intent? = null
    private var readerFilter: IntentFilter? = null
    private var readerReceiver: BroadcastReceiver? = null
    /**
     * Key and IV read from the current read intent in startReaderService; the reader receiver
     * needs them to decode the track data in the finish broadcast.
     */
    var secretKey: SecretKeySpec? = null
        private set
    var keyBytes: ByteArray? = null
        private set

    /**
     * -1 means no printer process id is known yet; the printer receiver sets it from the "Pid"
     * extra.
     */
    private var servicePid = -1
    /**
     * Bound to the main looper, so ticks and their view-model calls run on the UI thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 1000 ms until stopTicker removes it; the next tick is queued before
     * onTimerTick runs, so the chain continues even if onTimerTick throws.
     */
    private val tickRunnable = object : java.lang.Runnable {
        override fun run() {
            mainFsm.onShiftBreakTick()
            handler.postDelayed(this, 1000L)
            mainFsm.onTimerTick()
        }
    }

    /**
     * Both set by startLocationUpdates; a null listener means no update subscription is active.
     */
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null
    /**
     * Mutable fix updated in place by updateLocation and passed to the view model in
     * updateLastLocation.
     */
    val gpsData = GpsData()

    init {
        log.logDebug("ePOS-retained-fragment", "Constructor")
    }

    /**
     * Observers use viewLifecycleOwner, which exists because onCreateView always returns a view;
     * the order matters because observers and loadTourBackup need mainFsm and the injected
     * shiftViewModel.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        log.logDebug("ePOS-retained-fragment", "onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        mainFsm = ViewModelProvider(requireActivity(), ViewModelProvider.AndroidViewModelFactory(requireActivity().application)).get(EPdaFsmViewModel::class.java)
        (requireActivity().applicationContext as EpdaApplication).appComponent.inject(this)
        observeMainFsm()
        observeShiftViewModel()
        loadTourBackup(context)
    }

    /**
     * listener is stored before super.onAttach, and a host without FragmentInteractionListener
     * fails at attach time rather than later.
     */
    override fun onAttach(context: Context) {
        log.logDebug("ePOS-retained-fragment", "onAttach")
        if (context is FragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        super.onAttach(context)
    }

    /**
     * Retaining the instance keeps fields such as servicePid, readerIntent and the reader key
     * across configuration changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        log.logDebug("ePOS-retained-fragment", "onCreate")
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    /**
     * Placeholder view; it exists so a view lifecycle, and with it viewLifecycleOwner, is
     * available to the observers.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return TextView(activity).apply {
            setText(R.string.hello_blank_fragment)
        }
    }

    /**
     * Kills the printer process by pid first, then asks both services to stop.
     */
    override fun onDestroy() {
        log.logDebug("ePOS-retained-fragment", "onDestroy")
        killPrinterProcess()
        stopPrintingService()
        stopReaderService()
        super.onDestroy()
    }

    override fun onDetach() {
        log.logDebug("ePOS-retained-fragment", "onDetach")
        super.onDetach()
    }

    fun isNetworkAvailable(): Boolean {
        return NetworkUtil.isNetworkAvailable(context)
    }

    interface FragmentInteractionListener {
        fun onGetSettings(): Settings.Data
    }

    /**
     * Undoes the registrations made in onResume so no tick, broadcast or location update reaches a
     * paused fragment.
     */
    override fun onPause() {
        log.logDebug("ePOS-retained-fragment", "onPause")
        stopTicker()
        unregisterReaderReceiver()
        unregisterPrinterReceiver()
        removeLocationUpdates()
        super.onPause()
    }

    /**
     * Guards against an unknown pid (-1 or 0) and against killing the app's own process when the
     * service runs in it.
     */
    fun killPrinterProcess() {
        if (servicePid > 0 && servicePid != Process.myPid()) {
            Process.killProcess(servicePid)
        }
    }

    /**
     * Stops the service, then tells the flow to retry the card read.
     */
    fun stopReaderSession() {
        stopReaderService()
        mainFsm.retryCardRead()
    }

    fun stopPrinterSession() {
        stopPrintingService()
        mainFsm.proceedPrintReceipt()
    }

    /**
     * Long toast placed at the top edge of the screen.
     */
    fun showToast(message: String?) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).apply {
            setGravity(Gravity.TOP, 0, 0)
            show()
        }
    }

    /**
     * startService returns null when no service matches the intent, so ok is false and the flow
     * learns at once that printing did not start.
     */
    fun startPrinting(xmlReceipt: String?, isCopy: Boolean) {
        printingIntent = PrintingService2.createPrintIntent(context, xmlReceipt, isCopy)
        val ok = requireContext().startService(printingIntent) != null
        mainFsm.setReceiptPrintingState(ok, isCopy)
    }

    /**
     * Receivers and location updates are set up before the flow is reset or refreshed; resetFlow
     * runs only when the view model holds no state, so a retained state survives resume.
     */
    override fun onResume() {
        log.logDebug("ePOS-retained-fragment", "onResume")
        super.onResume()
        registerPrinterReceiver()
        registerReaderReceiver()
        log.logDebug("ePOS-retained-fragment", "Registerer Shift Observer")
        startLocationUpdates()
        if (!mainFsm.hasState()) {
            mainFsm.resetFlow()
        }
        scheduleTick()
        mainFsm.refreshForState()
    }

    /** Starts the background reader service. */
    fun startReaderSession() {
        // A failed start is reported as a failed read with null tracks, because no finish
        // broadcast will arrive.
        if (!startReaderService()) {
            mainFsm.onCardRead(null, null)
        }
    }

    /**
     * Asks the GPS provider for updates with minTimeMillis and minDistanceMeters, then seeds
     * gpsData with the last known fix; a null last fix is ignored by updateLocation. A new
     * listener replaces the old field on every call.
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Define a listener that responds to location updates
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                updateLocation(location)
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        // Either fine or coarse permission is enough to subscribe; without both, no subscription
        // is made.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Request location updates
            locationListener?.let {
                locationManager!!.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    minTimeMillis,
                    minDistanceMeters,
                    it
                )

                val lastKnownLocation = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                updateLocation(lastKnownLocation)
            }
        }
   }

    /**
     * Unsubscribes and clears the listener, so a second call does nothing; without permission the
     * listener stays set.
     */
    fun removeLocationUpdates() {
        if (locationListener != null &&
            (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Remove location updates
            locationListener?.let {
                locationManager!!.removeUpdates(it)
                locationListener = null
            }
        }
    }

    /**
     * The key and IV come from the same intent that is started, so the receiver can decode this
     * session's tracks; both are cleared first so values from an earlier session are not left if
     * reading them fails.
     */
    fun startReaderService(): Boolean {
        secretKey = null
        keyBytes = null
        readerIntent = ReaderService.createReadIntent(context)
        secretKey = ReaderService.getKey(readerIntent)
        keyBytes = ReaderService.getIv(readerIntent)
        return requireContext().startService(readerIntent) != null
    }

    /**
     * Handles three extras on the printer action: "Pid" stores the process id,
     * "EventName"/"EventArgument" build a status event, and "ServiceFinished" hands the "Success"
     * flag (default false) to commitAndPrint. RECEIVER_NOT_EXPORTED keeps broadcasts from other
     * apps out.
     */
    fun registerPrinterReceiver() {
        printerFilter = IntentFilter("com.obtafen.epda2.printer2")
        printerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.hasExtra("Pid")) {
                    setServicePid(intent.getIntExtra("Pid", -1))
                }
                if (intent.hasExtra("EventName")) {
                    val printerCode = intent.getIntExtra("EventName", 0)
                    val printerArg = intent.getIntExtra("EventArgument", 0)
                    val event = BasePrinter.StatusEvent()
                    event.code = printerCode
                    event.arg = printerArg
                }
                if (intent.hasExtra("ServiceFinished")) {
                    val success = intent.getBooleanExtra("Success", false)
                    mainFsm.commitAndPrint(success)
                }
            }
        }
        requireContext().registerReceiver(
            printerReceiver,
            printerFilter,
            Context.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Same extra layout as the printer receiver; event codes drive retries, and the finish
     * broadcast delivers decoded tracks 1 and 2 to onCardRead.
     */
    fun registerReaderReceiver() {
        readerFilter = IntentFilter("com.obtafen.epda2.readerService")
        readerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.hasExtra("Pid")) {
                    setReaderPid(intent.getIntExtra("Pid", -1))
                }
                if (intent.hasExtra("EventName")) {
                    val printerCode = intent.getIntExtra("EventName", 0)
                    val printerArg = intent.getIntExtra("EventArgument", 0)
                    val event = BasePrinter.StatusEvent()
                    event.code = printerCode
                    event.arg = printerArg
                    // Code 2 restarts the read silently with false; code 3 shows a try-again toast
                    // and restarts with true; any other code is ignored.
                    when (event.code) {
                        2 -> mainFsm.restartCardRead(false)
                        3 -> {
                            showToast(getString(R.string.gui_try_once_more_ex))
                            mainFsm.restartCardRead(true)
                        }
                    }
                }
                if (intent.hasExtra("ServiceFinished")) {
                    val success = intent.getBooleanExtra("Success", false)
                    // Tracks are decoded before Success is checked; on failure onCardRead gets
                    // nulls whatever they hold.
                    val tracks = ReaderService.getTracks(intent, secretKey, keyBytes)
                    if (success) {
                        mainFsm.onCardRead(tracks[1], tracks[2])
                    } else {
                        mainFsm.onCardRead(null, null)
                    }
                }
            }
        }
        requireContext().registerReceiver(
            readerReceiver,
            readerFilter,
            Context.RECEIVER_NOT_EXPORTED
        )
    }

    fun setServicePid(pid: Int) {
        servicePid = pid
    }

    fun setReaderPid(pid: Int) {
    }

    /**
     * Non-null shifts go to the flow; a non-empty message is reported as a shift error and
     * triggers a reload, while an empty one is ignored.
     */
    private fun observeShiftViewModel() {
        shiftViewModel.shift.observe(
            viewLifecycleOwner,
            Observer { shift ->
                shift?.let { mainFsm.onShiftUpdated(it) }
            }
        )
        shiftViewModel.message.observe(
            viewLifecycleOwner,
            Observer { message ->
                if (message.isNotEmpty()) {
                    mainFsm.onShiftError(message)
                    shiftViewModel.reload()
                }
            }
        )
    }

    /**
     * LiveData hands its latest value to each new observer, so every command flag here is cleared
     * right after handling; otherwise re-observing after a view recreation would run the command
     * again.
     */
    fun observeMainFsm() {
        mainFsm.statusMessage.observe(
            viewLifecycleOwner,
            Observer { message ->
                if (message.isNotEmpty()) {
                    showToast(message)
                    mainFsm.clearStatusMessage()
                }
            }
        )
        mainFsm.locationUpdate.observe(
            viewLifecycleOwner,
            Observer { enabled ->
                if (enabled) {
                    updateLastLocation()
                    mainFsm.clearLocationUpdate()
                }
            }
        )

        mainFsm.transactionCommit.observe(
            viewLifecycleOwner,
            Observer { shouldCommit ->
                if (shouldCommit) {
                    mainFsm.commitTransaction(isNetworkAvailable())
                    mainFsm.clearTransactionCommit()
                }
            }
        )
        // On finished or canceled, the status service is restarted with zero and empty values, the
        // stored tour backup is deleted and the reason is reset; other reasons do nothing.
        mainFsm.observeFinishReason().observe(
            viewLifecycleOwner,
            Observer { reason ->
                when (reason) {
                    EPdaFsmViewModel.FinishReason.REASON_FINISHED,
                    EPdaFsmViewModel.FinishReason.REASON_CANCELED -> {
                        SimpleIp30Service.startStatusService(context, 0, "", "")
                        TourStart.DeleteBackup(context)
                        mainFsm.resetFinishReason()
                    }

                    else -> {}
                }
            }
        )
        // Any non-empty status text triggers a shift sync with the SIM serial and password from
        // settings, when settings exist.
        mainFsm.observeOnlineStatusText().observe(
            viewLifecycleOwner,
            Observer { text ->
                if (text.isNotEmpty()) {
                    mainFsm.getSettings()?.let { settings ->
                        shiftViewModel.sync(
                            settings.activeSimSerial,
                            settings.password
                        )
                    }
                    mainFsm.clearOnlineStatusText()
                }
            }
        )
        mainFsm.shiftRequest.observe(
            viewLifecycleOwner,
            Observer { shiftEvent ->
                when (shiftEvent.command) {
                    // In every branch clearShiftRequest runs even when missing settings skip the request.
                    BreakAction.BEGIN -> {
                        log.logDebug("ePOS-retained-fragment", "Asking  shift view model to begin a shift")
                        mainFsm.getSettings()?.let { settings ->
                            shiftViewModel.submitShift(shiftEvent.shift, settings.activeSimSerial, settings.password)
                        }
                        mainFsm.clearShiftRequest()
                    }
                    BreakAction.BREAK -> {
                        log.logDebug("ePOS-retained-fragment", "Asking  shift view model to break the shift")
                        mainFsm.getSettings()?.let { settings ->
                            shiftViewModel.startShift(shiftEvent.shift, settings.activeSimSerial, settings.password)
                        }
                        mainFsm.clearShiftRequest()
                    }
                    BreakAction.CANCEL_BREAK -> {
                        log.logDebug("ePOS-retained-fragment", "Asking  shift view model to cancel the break")
                        mainFsm.getSettings()?.let { settings ->
                            shiftViewModel.endShift(shiftEvent.shift, settings.activeSimSerial, settings.password)
                        }
                        mainFsm.clearShiftRequest()
                    }
                    BreakAction.END -> {
                        log.logDebug("ePOS-retained-fragment", "Asking  shift view model to clear the shift")
                        mainFsm.getSettings()?.let { settings ->
                            shiftViewModel.login(settings.activeSimSerial, settings.password)
                        }
                        // Runs for END even when settings are missing, as does resetting the
                        // stored shift revenue to 0.
                        shiftViewModel.initialize(requireContext())
                        StorageDataSource(context).writeShiftRevenue(0)
                        mainFsm.clearShiftRequest()
                    }

                    else -> {}
                }

            }
        )
        // A null print request is ignored; otherwise printing starts and the request is cleared.
        mainFsm.printRequest.observe(
            viewLifecycleOwner,
            Observer { printEvent ->
                printEvent?.let {
                    startPrinting(it.xmlReceipt, it.isCopy)
                    mainFsm.clearPrintRequest()
                }
            }
        )
        // Stops the printer service and lets the flow proceed to the receipt step.
        mainFsm.printerSessionStop.observe(
            viewLifecycleOwner,
            Observer { started ->
                if (started) {
                    stopPrinterSession()
                    mainFsm.clearSessionStops()
                }
            }
        )
        // Arms the card reader once per raised flag.
        mainFsm.readerSessionStart.observe(
            viewLifecycleOwner,
            Observer { shouldArm ->
                if (shouldArm) {
                    startReaderSession()
                    mainFsm.clearReaderSessionStart()
                }
            }
        )
        // Stops the reader service and asks the flow to retry reading.
        mainFsm.readerSessionStop.observe(
            viewLifecycleOwner,
            Observer { shouldStop ->
                if (shouldStop) {
                    stopReaderSession()
                    mainFsm.clearSessionStops()
                }
            }
        )
    }

    fun stopTicker() {
        handler.removeCallbacks(tickRunnable)
    }

    fun stopPrintingService() {
        // A fresh intent is used rather than printingIntent, so the stop works even when no print
        // ran in this instance.
        val intent = PrintingService2.createIntent(context)
        requireContext().stopService(intent)
    }

    fun stopReaderService() {
        if (readerIntent == null) {
            readerIntent = ReaderService.createPrintServiceIntent(context)
        }
        requireContext().stopService(readerIntent)
    }

    fun unregisterReaderReceiver() {
        requireContext().unregisterReceiver(readerReceiver)
    }

    fun unregisterPrinterReceiver() {
        requireContext().unregisterReceiver(printerReceiver)
    }

    /**
     * Loads the persisted tour backup and hands it to the main flow when needed.
     *
     * @param context context used to access storage.
     */
    private fun loadTourBackup(context: Context?) {
        // The backup is applied only when the flow has no UTC time yet, so it never overwrites a
        // running tour; a null context or missing backup skips it.
        context?.let {
            val backup = TourStart.LoadBackup(it)
            if (!mainFsm.hasUtcTime() && backup != null) {
                mainFsm.restoreTour(backup)
            }
        }
    }

    /**
     * A null location leaves the previous fix untouched. Missing speed or bearing clears those
     * fields instead of keeping stale values; a bearing of 359.7 degrees is stored as 359 because
     * toInt truncates.
     */
    fun updateLocation(loc: Location?) {
        if (loc != null) {
            gpsData.lat = loc.latitude
            gpsData.lon = loc.longitude
            gpsData.timeUtc = loc.time
            if (loc.hasSpeed()) {
                gpsData.speed = loc.speed.toDouble()
            } else {
                gpsData.UnsetSpeed()
            }
            if (loc.hasBearing()) {
                gpsData.course = loc.bearing.toInt()
            } else {
                gpsData.UnsetCourse()
            }
        }
    }

    /**
     * Does nothing until startLocationUpdates has set locationManager; without permission the
     * existing gpsData is still sent to onGpsFix.
     */
    @SuppressLint("MissingPermission")
    fun updateLastLocation() {
        if (locationManager != null) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val lastKnownLocation = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                updateLocation(lastKnownLocation)
            }
            mainFsm.onGpsFix(gpsData)
        }
    }

    /**
     * Removing first keeps repeated resumes from starting a second tick chain; the first tick
     * fires one second later.
     */
    fun scheduleTick() {
        handler.removeCallbacks(tickRunnable)
        handler.postDelayed(tickRunnable, 1000L)
    }

    /**
     * Zero time and distance ask the platform to deliver updates as often as it produces them.
     */
    companion object {
        private var minTimeMillis = 0L  // Minimum time between updates in milliseconds
        private var minDistanceMeters = 0f  // Minimum distance between updates in meters
    }
}
