package com.obtafen.epda2.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.obtafen.epda2.R;

/**
 * Takes the password that the servers ask for along with the SIM serial, stores it in the settings
 * and returns RESULT_OK; back returns RESULT_CANCELED.
 */
public class SetupPasswordActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_password_layout);
    }

    public void onSavePasswordClicked(View view) {
        EditText editText = findViewById(R.id.editTextPassword);
        String password = editText.getText().toString();
        if (password.length() == 0) {
            editText.setError(getString(R.string.gui_setup_password_hint));
            return;
        }
        new SettingsStore(this).updatePassword(password);
        setResult(RESULT_OK);
        finish();
    }
}
