/*
 * Acts as a gate in front of the permissions screen. If the stored settings say the privacy
 * statement still needs agreement, the user must tick a checkbox and press proceed. Otherwise, or
 * once they agree, it starts PermissionsActivity and finishes itself. Proceeding without the tick
 * opens a dialog that either closes the screen or lets the user try again.
 */
package com.obtafen.epda2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtafen.epda2.settings.PermissionsActivity;
import com.obtafen.epda2.settings.SettingsStore;

public final class ConfirmPrivacyAgreementActivity extends AppCompatActivity {

  private final void launchPermissionsActivity() {
    Intent permissionsIntent = new Intent(this, PermissionsActivity.class);
    Intent intent = getIntent();
    // The launched-from-history flag is read from this activity's intent and forwarded as an
    // extra, since the new intent does not carry it.
    permissionsIntent.putExtra("ParentLaunchedFromHistory", (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
    startActivity(permissionsIntent);
    // Finishing removes this screen from the back stack, so back from the permissions screen does
    // not return here.
    finish();
  }

  private final boolean needToAgree() {
    SettingsStore settingsStore = new SettingsStore(this);
    return settingsStore.loadSettings().needsPrivacyStatementAgreement();
  }

  private final void onAgreeClicked() {
    CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxIAgreeDataUsage);
    if (checkBox.isChecked()) {
      // Records version 1 as agreed before moving on; needToAgree reads the same store on later
      // launches.
      new SettingsStore(this).updatePrivacyStatementAgreedVersion(1);
      launchPermissionsActivity();
    } else { // did not agree
      // Without the tick, reject closes the screen and records nothing. Try again only dismisses
      // the dialog, leaving the checkbox for another attempt.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(true)
          .setMessage(R.string.gui_no_privacy_agreement)
          .setNegativeButton(getString(R.string.gui_no_privacy_agreement_reject),
              new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int n) {
                  finish();
                }
              })
          .setPositiveButton(getString(R.string.gui_no_privacy_agreement_try_again), DialogDismisser.instance);
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_confirm_privacy_agreement);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (!needToAgree()) { // already agreed
      launchPermissionsActivity();
    } else { // need to agree
      // The proceed listener is installed only while agreement is pending; otherwise the activity
      // has already finished above.
      Button okButton = (Button) findViewById(R.id.buttonProceed);
      okButton.setOnClickListener(new View.OnClickListener() {
        public final void onClick(View view) {
          onAgreeClicked();
        }
      });
    }
  }
}
