/*
 * A shared, stateless button listener that dismisses whichever dialog it is attached to, so the
 * one instance can serve any number of dialogs.
 */
package com.obtafen.epda2;

import android.content.DialogInterface;

final class DialogDismisser implements DialogInterface.OnClickListener {
   static final public DialogDismisser instance = new DialogDismisser();

   @Override
   final public void onClick(DialogInterface dialogInterface, int i) {
      dialogInterface.dismiss();
   }
}
