/*
 * Holds a tour's start time and last GPS fix, and persists them as JSON in a private app file so
 * they can be restored later. BackupTourFile serialises a deep copy whose position becomes null
 * when it is invalid. LoadBackup reads the file back and restores a non-null position, and
 * DeleteBackup removes the file. Any read, parse or write failure yields null or false instead of
 * an exception.
 */
package com.obtafen.epda2.tour;

import android.content.Context;

import com.google.gson.Gson;
import com.obtafen.ip30.core.GpsData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TourStart implements Cloneable
{
    static final String BACKUP_FILENAME = "tour-backup.json";

    /**
     * -1 marks "no start time"; Unset restores it.
     */
    public long timeUtc = -1;
    public GpsData lastLocation = new GpsData();

    public static TourStart LoadBackup (Context context) {
        StringBuilder bkpJson = new StringBuilder();
        try (FileInputStream bkpFile = context.openFileInput(BACKUP_FILENAME)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(bkpFile));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with newlines; JSON parsing does not depend on the line
                // breaks.
                bkpJson.append(line).append("\n");
            }
            bkpFile.close();
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            // A missing file means no backup exists and is reported as null, like any other read
            // error.
            return null;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        try {
            Gson json = new Gson();
            TourStart bkp = json.fromJson(bkpJson.toString(), TourStart.class);
            // A backup written with an invalid position stores null there, so an empty GpsData is
            // put back so callers can always use lastLocation.
            if (bkp.lastLocation == null)
                bkp.lastLocation = new GpsData();
            return bkp;
        }
        catch (Exception ignored) {
            return null;
        }
    }

    public static void DeleteBackup (Context context) {
        context.deleteFile(BACKUP_FILENAME);
    }

    public boolean BackupTourFile (Context context) {
        try {
            String jsonData = StringGetJsonString();
            // Mode 0 replaces any earlier backup rather than appending to it.
            try (FileOutputStream bkpFile = context.openFileOutput(BACKUP_FILENAME, 0 /* MODE_PRIVATE */)) {
                bkpFile.write(jsonData.getBytes());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public TourStart clone () {
        try {
            TourStart dupe = (TourStart)super.clone();
            // Deep-copies the position so that nulling it during serialisation leaves this object
            // untouched.
            dupe.lastLocation = lastLocation.clone();
            return dupe;
        }
        catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    String StringGetJsonString() {
        TourStart dupe = clone();
        // An invalid fix, for example one with NaN latitude, is written as null; Gson omits null
        // fields by default.
        if (!dupe.lastLocation.Valid())
            dupe.lastLocation = null;
        Gson json = new Gson();
        return json.toJson(dupe);
    }

    public void Unset () {
        timeUtc = -1;
        lastLocation.Unset();
    }
}
