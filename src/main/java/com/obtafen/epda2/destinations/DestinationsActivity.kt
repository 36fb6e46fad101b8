/*
 * Shows the destination picker and hands the chosen destination back to the caller. When the view
 * model reports a selection, the selected id and name are put into a result Intent under
 * DESTINATION_ID and DESTINATION_TEXT, and the activity closes with RESULT_OK.
 */
package com.obtafen.epda2.destinations

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obtafen.epda2.EpdaApplication
import com.obtafen.epda2.R
import com.obtafen.epda2.ScreenVisitor

class DestinationsActivity : AppCompatActivity() {
    lateinit var destinationsViewModel: DestinationsViewModel
    lateinit var appComponent: ScreenVisitor
    companion object {
        /**
         * These are the extra keys under which the caller finds the selection in the result
         * Intent.
         */
        const val DESTINATION_ID = "DestinationID"
        const val DESTINATION_TEXT = "DestinationText"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val app = applicationContext as EpdaApplication
        appComponent = app.appComponent
        // destinationsViewModel is lateinit and is read right after this call, so it must be
        // assigned by then or observe throws UninitializedPropertyAccessException.
        appComponent.visitDestinationsActivity(this)

        // searchVisible turning true means a selection was made (send, skip, voice or the
        // countdown), so the selected id and name are returned and the activity finishes.
        destinationsViewModel.searchVisible.observe(this, { searchVisible ->

            if (searchVisible == true) {
                val data = Intent()
                data.putExtra(DESTINATION_ID, destinationsViewModel.selectedId.value)
                data.putExtra(DESTINATION_TEXT, destinationsViewModel.selectedName.value)
                destinationsViewModel.hideSearch()
                setResult(RESULT_OK, data)
                finish()
            }
        })
        super.onCreate(savedInstanceState)
        setContentView(R.layout.destinations_activity)
    }
}
