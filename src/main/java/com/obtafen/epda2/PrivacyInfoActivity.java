/*
 * Shows the privacy information screen from its layout and does nothing else.
 */
package com.obtafen.epda2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class PrivacyInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_info);
    }
}
