package com.obtafen.epda2.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.obtafen.epda2.R;

/**
 * Takes the SIM serial by hand, since from Android 10 on it can't be read from the device. The
 * extra "Sim" is the current serial. With "AllowToChangeSettings" the screen stores the serial
 * itself (start-up wizard); without it only the caller gets it (settings screen). OK returns
 * RESULT_OK with the serial in "Sim"; back returns RESULT_CANCELED.
 */
public class SetupSimActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_sim_layout);
        EditText editText = findViewById(R.id.editTextSim);
        editText.setText(getIntent().getStringExtra("Sim"));
    }

    public void onSaveSimClicked(View view) {
        EditText editText = findViewById(R.id.editTextSim);
        String sim = editText.getText().toString().replace(" ", "");
        if (sim.length() == 0) {
            editText.setError(getString(R.string.gui_setup_sim_hint));
            return;
        }
        if (getIntent().getBooleanExtra("AllowToChangeSettings", false))
            new SettingsStore(this).updateManualSimSerialNumber(sim);
        setResult(RESULT_OK, new Intent().putExtra("Sim", sim));
        finish();
    }
}
