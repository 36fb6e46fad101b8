/*
 * Defines a dialog click listener that leaves the dialog untouched and discards the button index.
 */
package com.obtafen.epda2.main

import android.content.DialogInterface

private val NoOpClickListenerThree = DialogInterface.OnClickListener { dialog, which ->
    // Do nothing
}
