/*
 * Shows the question layout. On the save click it loads the whole stored settings, changes only
 * the taximeter flag and writes everything back before closing.
 */
package com.obtafen.epda2.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.obtafen.epda2.R;

/**
 * Asks whether the taxi runs without a taximeter, stores the answer (DoNotUseTaximeter) and
 * returns RESULT_OK.
 */
public class SetupTaximeter extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_taximeter_layout);
    }

    public void onSaveTaximeterClicked(View view) {
        CheckBox checkBox = findViewById(R.id.checkBoxDoNotUseTaximeter);
        SettingsStore store = new SettingsStore(this);
        // Loading first keeps every other stored setting as it was when the full data is saved.
        Settings.Data data = store.loadSettings();
        data.doNotUseTaximter = checkBox.isChecked();
        store.saveSettings(data);
        setResult(RESULT_OK);
        finish();
    }
}
