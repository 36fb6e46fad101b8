/*
 * Holds a dialog click listener that closes whichever dialog delivers the click, whatever button
 * was pressed.
 */
package com.obtafen.epda2.main

import android.content.DialogInterface

private val DismissClickListener = DialogInterface.OnClickListener { dialog, which ->
    dialog.dismiss()
}
