/*
 * Shows the driver's current shift and the taximeter shift revenue. Shift data comes from an
 * injected ShiftViewModel: loadShift passes the active SIM serial and the password from stored
 * settings to its sync method. The view model's loading LiveData drives the swipe-refresh spinner,
 * and its shift LiveData is drawn by showShift. Revenue is read separately from StorageDataSource.
 * A ContentObserver on StorageContract.CONTENT_URI refreshes it, is registered only while the
 * activity is resumed, and is fired once by hand in onResume so the value is current on return.
 */
package com.obtafen.epda2.shift

import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obtafen.epda2.EpdaApplication
import com.obtafen.epda2.R
import com.obtafen.epda2.StorageContract
import com.obtafen.epda2.StorageDataSource
import com.obtafen.epda2.ViewIds
import com.obtafen.epda2.main.InputField
import com.obtafen.epda2.settings.Settings
import com.obtafen.epda2.settings.SettingsStore
import com.obtafen.ip30.core.ShiftManagement

class ShiftActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Null whenever no observer is registered; registerObserver and unregisterObserver keep it in
     * step with the content resolver.
     */
    private var contentObserver: ContentObserver? = null
    /**
     * Loaded in onCreate, before any path that reads it through loadShift.
     */
    lateinit var settings: Settings.Data
    /**
     * Assigned by appComponent.inject in onCreate; reading it before that throws.
     */
    lateinit var shiftViewModel: ShiftViewModel

    private fun loadShift() {
        val deviceId = settings.activeSimSerial
        val password = settings.password

        shiftViewModel.sync(deviceId, password)

    }

    private fun registerObserver() {
        // Both onCreate and onResume register, so removing any earlier observer first keeps at
        // most one registered.
        unregisterObserver()
        // Passing the main-thread handler makes onChange run on the UI thread, where updateRevenue
        // can touch views.
        contentObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                updateRevenue()
            }
        }
        // Passing true also reports changes to URIs below CONTENT_URI.
        contentResolver.registerContentObserver(StorageContract.CONTENT_URI, true, contentObserver!!)
    }

    private fun unregisterObserver() {
        contentObserver?.let {
            contentResolver.unregisterContentObserver(it)
            contentObserver = null
        }
    }

    fun updateRevenue() {
        // Reads the whole storage on every change, though only the revenue field is used.
        val dataSource = StorageDataSource(this)
        val revenue = dataSource.read().taximeterShiftRevenue
        // The decimal separator is a comma and the currency suffix is fixed.
        findViewById<TextView>(R.id.textViewShiftRevenue)!!.text = InputField.formatDecimal(false, revenue, ',') + " EUR"
    }

    fun showShift(shift: ShiftManagement.Shift) {
        // There are three cases. An empty personId shows the not-available note, and personId "0"
        // shows the driver-zero explanation; both fall through to hide the details layout. Any
        // other id shows and fills the details, then returns early.
        if (shift.personId.isEmpty()) {
            findViewById<TextView>(ViewIds.textViewShiftDataNotAvailable)!!.visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.textViewDriverZeroExplanation)!!.visibility = View.GONE
        } else if (shift.personId == "0") {
            findViewById<TextView>(ViewIds.textViewShiftDataNotAvailable)!!.visibility = View.GONE
            findViewById<TextView>(ViewIds.textViewDriverZeroExplanation)!!.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.textViewShiftDataNotAvailable)!!.visibility = View.GONE
            findViewById<TextView>(ViewIds.textViewDriverZeroExplanation)!!.visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.linearLayoutNonZeroDriverId)!!.visibility = View.VISIBLE
            // state 1: shift started, state 2: shift ended
            findViewById<TextView>(ViewIds.textViewPersonName)!!.text = if (shift.state == 1) {
                getString(R.string.gui_driver_format, shift.personName)
            }
            else {
                ""
            }
            findViewById<TextView>(ViewIds.textViewShiftPrint)!!.text = shift.printText
            // A non-empty errorText takes priority over the state label. A null or empty one falls
            // back to the text for state 1 or 2, or to blank for any other state.
            findViewById<TextView>(ViewIds.textViewInfo)!!.text = shift.errorText?.takeIf { it.isNotEmpty() } ?: when (shift.state) {
                1 -> "Schicht angefangen"
                2 -> "Schicht beendet"
                else -> ""
            }
            findViewById<TextView>(ViewIds.textViewDriverId2)!!.text = shift.personId ?: ""
            // Counts elapsed whole minutes, truncated, and splits them into hours and minutes. A
            // start 5,430,000 ms ago gives 90 minutes, shown as 1 and 30. A startingTime of 0 or
            // less, or any state other than 1, leaves the text empty.
            findViewById<TextView>(ViewIds.textViewTimeSinceBegin)!!.text = if (shift.state == 1 && shift.startingTime > 0) {
                val duration = System.currentTimeMillis() - shift.startingTime
                val total = (duration / 60_000).toInt()
                val hours = total / 60
                val minutes = total % 60
                getString(R.string.gui_time_since_shift_begin_format, hours, minutes)
            }
            else {
                ""
            }
            // Returning here skips the hide below, which only the empty and "0" ids reach.
            return
        }
        findViewById<LinearLayout>(ViewIds.linearLayoutNonZeroDriverId)!!.visibility = View.GONE
    }

    fun onClickClose(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shift_layout)

        setSupportActionBar(findViewById(R.id.toolbarShift))

        settings = SettingsStore(this).loadSettings()

        registerObserver()

        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                val shift = shiftViewModel.shift.value
                if (shift != null) {
                    // A "0" id is not synced. The spinner that the gesture started is turned off
                    // directly, since loadShift is not called and no loading update follows.
                    if (shift.personId != "0") {
                        loadShift()
                    }
                    else {
                        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.isRefreshing = false
                    }
                }
            }
        })

        val application = applicationContext as EpdaApplication
        // Injection must come before the observers below, because it supplies shiftViewModel.
        application.appComponent.inject(this)
        shiftViewModel.loading.observe(this, Observer {
            findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.isRefreshing = it
        })
        shiftViewModel.shift.observe(this, Observer {
            it?.let {
                showShift(it)
            }
        })

    }

    override fun onPause() {
        super.onPause()
        unregisterObserver()
    }

    override fun onResume() {
        super.onResume()
        registerObserver()
        // Fires the observer once so the revenue appears without waiting for a storage change.
        contentObserver!!.onChange(false)
    }

    fun onUpdateClicked(view: View) {
        loadShift()
    }

}
