/*
 * Fills the about screen with the app's version name and the active SIM serial, split into groups
 * of four digits. It chooses a different text format on devices before Android 10.
 */
package com.obtafen.epda2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtafen.epda2.settings.Settings;
import com.obtafen.epda2.settings.SettingsStore;

public class ProgramInfoActivity extends AppCompatActivity {

    /**
     * Any failure while looking up package info yields an empty version string instead of an
     * exception.
     */
    String getAppVersion(){
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.versionName;
        } catch( Exception e ){
        }
        return "";
    }

    String groupDigits(final String digits){
        if( digits==null )
            return null;

        if( digits.length()==0 )
            return digits;

        int len = digits.length();
        StringBuilder sb = new StringBuilder();

        // A space follows each group, so the last character is always a space and is removed
        // below; for example "12345678901" becomes "1234 5678 901".
        for( int pos=0; pos<len; pos+=4 ){
            sb.append( digits.substring(pos, Math.min(pos+4, len)) );
            sb.append(" ");
        }

        if( sb.charAt(sb.length()-1)==' ')
            sb.delete(sb.length()-1, sb.length());

        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_info_layout);

        Toolbar toolbar = findViewById(R.id.toolbarProgramInfo);
        setSupportActionBar(toolbar);

        Settings.Data settings = new SettingsStore(this).loadSettings();

        TextView textViewP1 = findViewById(R.id.TextViewProgramInfoP1);
        String appVersion = getAppVersion();
        textViewP1.setText(getString(R.string.gui_format_about_p1, appVersion));

        TextView textViewP2 = findViewById(R.id.TextViewProgramInfoP2);
        // Both format strings receive the same grouped serial; only the surrounding text differs
        // by Android version.
        boolean simSerialReadable = Settings.isBeforeAndroid10();
        textViewP2.setText(simSerialReadable ? getString(R.string.gui_format_about_p2, groupDigits(settings.getActiveSimSerial())) : getString(R.string.gui_format_about_p2_manual_sim, groupDigits(settings.getActiveSimSerial())));
    }
}
