/*
 * Shows a short driver line from the shared ShiftViewModel: after injection in onActivityCreated,
 * each non-null shift it emits is passed to bindShift. The driver ID is shown only for ids other
 * than "0". The name line shows the employer label for id "0" and a formatted driver name
 * otherwise.
 */
package com.obtafen.epda2.shift

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.obtafen.epda2.EpdaApplication
import com.obtafen.epda2.R
import com.obtafen.epda2.ViewIds
import com.obtafen.ip30.core.ShiftManagement

class ShiftShortInfoFragment : Fragment() {

    /**
     * Set by appComponent.inject in onActivityCreated, before the observer is added.
     */
    lateinit var shiftViewModel: ShiftViewModel

    private fun bindShift(shift: ShiftManagement.Shift) {
        val shiftLoader = ShiftLoader(requireContext())
        val personId = shift.personId
        val isZeroId = personId == "0"
        requireView().findViewById<TextView>(ViewIds.textViewDriverId)!!.text = String.format(getString(R.string.gui_driver_id_format), personId)
        requireView().findViewById<TextView>(ViewIds.textViewDriverId)!!.visibility = if (isZeroId) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.textViewDriverName)!!.text = if (isZeroId) {
            getString(R.string.gui_employer)
        }
        else {
            // The name comes from a fresh ShiftLoader read, not from the shift passed in; a null
            // or empty name leaves the line blank.
            val driverName = shiftLoader.loadShift().personName ?: ""
            if (driverName.isNotEmpty()) String.format(getString(R.string.gui_driver_format), driverName) else ""
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = requireActivity()
        val application = activity.applicationContext as EpdaApplication

        application.appComponent.inject(this)

        // Bound to the view lifecycle, so bindShift runs only while requireView() has a view.
        shiftViewModel.shift.observe(viewLifecycleOwner, Observer {
            it?.let {
                bindShift(it)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shift_short_info, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
