/*
 * Shows buttons to start and cancel a tour, plus a text view with the latest tour record. Start
 * reads the last known GPS fix, copies it into a GpsData and passes it to the view model. Cancel
 * asks the view model to close the open tour. The view model's LiveData then delivers the stored
 * entry, which is shown as text while the view exists.
 */
package com.obtafen.epda2.tour

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.obtafen.epda2.R
import com.obtafen.ip30.core.GpsData

class TourFragment : Fragment() {

    private lateinit var viewModel: TourViewModel

    private var locationManager : LocationManager? = null

    /**
     * When there is no permission or no fix, this returns a GpsData with no fields set. Speed and
     * bearing are copied only when the fix carries them; otherwise UnsetSpeed or UnsetCourse is
     * called. The bearing is truncated to whole degrees, so 123.9 becomes 123.
     */
    private fun currentGpsData() : GpsData {
        val gpsData = GpsData()
        val location = lastLocation()
        if (location != null) {
            gpsData.lat = location.getLatitude()
            gpsData.lon = location.getLongitude()
            gpsData.timeUtc = location.getTime()
            if (location.hasSpeed()) {
                gpsData.speed = location.getSpeed().toDouble()
            } else {
                gpsData.UnsetSpeed()
            }
            if (location.hasBearing()) {
                gpsData.course = location.getBearing().toInt()
            } else {
                gpsData.UnsetCourse()
            }
        }
        return gpsData
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Looked up once when the fragment is created, and lastLocation reads it later.
        locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.tour_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the view model and its tour LiveData outlive view recreation
        // and configuration changes, but not removal of the fragment.
        viewModel = ViewModelProvider(this)[TourViewModel::class.java]
        view.findViewById<View>(R.id.ButtonStartTour).setOnClickListener(::onStartClick)
        view.findViewById<View>(R.id.ButtonCancelTour).setOnClickListener(::onCancelClick)
        // the tour just begun or ended, as recorded
        viewModel.getTour().observe(viewLifecycleOwner) {
            // Observing with viewLifecycleOwner stops updates once the view is destroyed, so this
            // lookup only runs against a live view.
            view.findViewById<TextView>(R.id.TextViewTourInfo).text = it.toString()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun onCancelClick(v: View) {
        viewModel.cancelTour();
    }

    fun onStartClick(v: View) {
        viewModel.startNewTour(currentGpsData())
    }

    /**
     * Returns null unless fine or coarse location is granted. Only the GPS provider's cached fix
     * is read and no new fix is requested, so the result can be null or old.
     */
    @SuppressLint("MissingPermission")
    fun lastLocation() : Location? {
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    }

}
