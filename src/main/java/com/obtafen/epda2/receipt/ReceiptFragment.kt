/*
 * Shows a receipt held by the host activity's ReceiptViewModel. LiveData observers copy the
 * receipt text, QR content, auto-close countdown and print state into the inflated layout, and
 * taps on the buttons and the text are sent back to the view model. While the fragment is resumed,
 * a background Timer ticks once a second and posts each tick to the main thread, where
 * viewModel.updateTimer runs. onResume resets the view model's timer before the first tick, and
 * onPause cancels both timers. onActivityCreated must run before onResume, because it assigns the
 * lateinit viewModel that both lifecycle methods use.
 */
package com.obtafen.epda2.receipt

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.obtafen.epda2.R
import com.obtafen.epda2.ViewIds
import i.a.a.a.c
import java.util.Timer
import java.util.TimerTask

class ReceiptFragment : Fragment() {

    private lateinit var viewModel: ReceiptViewModel
    /**
     * Non-null only between onResume and onPause, and kept so that onPause can cancel the ticking
     * thread.
     */
    private var refreshTimer: Timer? = null
    /**
     * Bound to the main looper, so ticks that fire on the Timer's own thread run the view model
     * update on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is shared through the host activity, so this cast fails if the fragment
        // is attached to any other activity.
        viewModel = (requireActivity() as ReceiptActivity2).receiptViewModel

        requireView().findViewById<Button>(ViewIds.buttonClose)!!.setOnClickListener {
            viewModel.onUserClose()
        }

        // A tap on the receipt text itself goes to startTimer, separately from the close and print
        // buttons.
        requireView().findViewById<TextView>(ViewIds.textViewReceiptText)!!.setOnClickListener {
            viewModel.startTimer()
        }

        requireView().findViewById<Button>(ViewIds.buttonPrint)!!.setOnClickListener {
            viewModel.startPrinting()
        }

        // Each observer uses viewLifecycleOwner, so it stops with the view and requireView() finds
        // a view whenever it runs.
        viewModel.receiptText.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(ViewIds.textViewReceiptText)!!.text = it
        })

        viewModel.almostExpired.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(ViewIds.textViewAutoCloseNotification)!!.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.secondsLeft.observe(viewLifecycleOwner, Observer { seconds ->
            showAutoCloseCountdown(seconds)
        })

        viewModel.hasQrCode.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ImageView>(ViewIds.imageViewQr)!!.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.qrCode.observe(viewLifecycleOwner, Observer {
            showQrCode(it)
        })

        viewModel.printable.observe(viewLifecycleOwner, Observer {
            // INVISIBLE rather than GONE keeps the print button's space in the layout when
            // printing is not offered.
            requireView().findViewById<Button>(ViewIds.buttonPrint)!!.visibility = if (it) View.VISIBLE else View.INVISIBLE
        })

        viewModel.printing.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ProgressBar>(ViewIds.progressBarPrinting)!!.visibility = if (it) View.VISIBLE else View.GONE
        })

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.receipt_fragment, container, false)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling and clearing the field stops ticks from posting updates while paused.
        // onResume builds a new Timer because a cancelled Timer cannot be scheduled again.
        refreshTimer?.cancel()
        refreshTimer = null
        viewModel.stopTimer()
    }

    fun showQrCode(text: String) {
        // Empty text leaves the image view as it was. An IllegalArgumentException thrown while
        // getting the bitmap is swallowed, with the same result.
        if (text.isNotEmpty()) {
            try {
                val encoder = c.c(text)
                val bitmap = encoder.b()
                requireView().findViewById<ImageView>(ViewIds.imageViewQr)!!.setImageBitmap(bitmap)
            }
            catch (e: IllegalArgumentException) {}
        }
    }

    fun showAutoCloseCountdown(seconds: Int) {
        requireView().findViewById<TextView>(ViewIds.textViewAutoCloseNotification)!!.text = getString(R.string.gui_closing_automatically_in_format, seconds)
    }

    override fun onResume() {
        super.onResume()

        viewModel.resetTimer()

        // Runs on a daemon thread, so it does not keep the process alive. A delay of 0 gives one
        // tick at once and then one every 1000 ms.
        val timer = Timer("CheckAutoCloseReceipt", true)
        timer.scheduleAtFixedRate(object: TimerTask() {
            override fun run() {
                handler.post {
                    viewModel.updateTimer()
                }
            }
        }, 0, 1000)
        refreshTimer = timer
    }

    companion object {
        fun newInstance(): ReceiptFragment {
            return ReceiptFragment()
        }
    }

}
