/*
 * Closes the clicked dialog, whichever button was pressed.
 */
package com.obtafen.epda2.mypos

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
