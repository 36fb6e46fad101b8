/*
 * Keeps certificate and fingerprint data in app-private files named by kind and index, such as
 * primary_fingerprint_0.dat and primary_certificate_0.crt. saveFingerprints writes numbered
 * fingerprint lists, and saveCertificate writes certificates one at a time. findCertificate maps a
 * fingerprint to the certificate with the same kind and index, and verifyFingerprints compares
 * given lists with the stored ones. All reads go through readFile, which returns null when a file
 * cannot be read; that null is what ends the index scans.
 */
package com.fenlalio.slavesdk;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

class CertificateStore
{
    // Checks that the stored primary and secondary fingerprints match the given ones
    public static boolean verifyFingerprints(ArrayList<byte[]> primary, ArrayList<byte[]> secondary)
    {
        // Indexes restart at 0 for each kind, so the i-th given fingerprint is compared with the
        // i-th stored file of that kind.
        int index = 0;
        byte[] fingerprint;

        for (byte[] p : primary) {
            fingerprint = loadFingerprint(true, index++);
            // A missing, empty or different file fails the check; stored files past the end of the
            // list are not read, and two empty lists return true.
            if (fingerprint == null || fingerprint.length == 0 || !Arrays.equals(fingerprint, p))
                return false;
        }

        index = 0;
        for (byte[] p : secondary) {
            fingerprint = loadFingerprint(false, index++);
            if (fingerprint == null || fingerprint.length == 0 || !Arrays.equals(fingerprint, p))
                return false;
        }

        return true;

    }

    public static byte[] findCertificate(byte[] fingerprint) {
        try {
            // Scans from index 0 upward until a fingerprint file is missing; an empty file is
            // passed over without ending the loop. Primary files are searched first, so a
            // fingerprint stored under both kinds returns the primary certificate.
            for (int i = 0; ; i++) {
                byte[] f = loadFingerprint(true, i);
                if (f != null && f.length != 0 && Arrays.equals(fingerprint, f))
                    return loadCertificate(true, i);
                if (f == null)
                    break;
            }
            for (int i = 0; ; i++) {
                byte[] f = loadFingerprint(false, i);
                if (f != null && f.length != 0 && Arrays.equals(fingerprint, f))
                    return loadCertificate(false, i);
                if (f == null)
                    break;
            }
        } catch (Exception e)
        {
            Logger.log("Error:", " Error reading certificate.");
        }
        return null; //Return null if no stored fingerprint matches
    }

    public static byte[] loadCertificate(boolean primary, int index)
    {
        // Uses the same index scheme as the fingerprints, so certificate i pairs with fingerprint
        // i of the same kind.
        String certificateFileName = primary ? "primary_certificate_" + index + ".crt" : "secondary_certificate_" + index + ".crt";
        byte[] response = null;
        try
        {
            response = readFile(certificateFileName);
        }

        catch (Exception e)
        {
            Logger.log("Error:", " Error reading certificate.");
        }
        return response;
    }

    public static byte[] readFile(String certificateFileName)
    {
        byte[] certificate = null;
        try
        {
            // Any failure, including a file that does not exist, is logged and leaves the result
            // null.
            FileInputStream is = PaymentSdk.getContext().openFileInput(certificateFileName);
            certificate = new byte[is.available()];
            is.read(certificate);
            is.close();
        }
        catch (Exception e)
        {
            Logger.log("Error", " Error reading file");
        }
        return certificate;
    }

    public static byte[] loadFingerprint(boolean primary, int index)
    {
        String fingerprintFileName = primary ? ("primary_fingerprint_" + index + ".dat") : ("secondary_fingerprint_" + index + ".dat");
        byte[] res = null;
        try
        {
            res = readFile(fingerprintFileName);
        }
        catch (Exception ex)
        {
            Logger.log("Error:", " Error reading fingerprints.");
        }
        return res;
    }

    public static void saveCertificate(boolean primary, byte[] response, int seqNum)
    {
        //Drop the first two bytes of the response before saving
        byte[] certificate = new byte[response.length - 2];
        // For example, a 10-byte response saves bytes 2 through 9; a response shorter than two
        // bytes throws here, before the try.
        System.arraycopy(response, 2, certificate, 0, response.length - 2);

        try
        {
            writeFile(certificate, primary ? "primary_certificate_" + seqNum + ".crt" : "secondary_certificate_" + seqNum + ".crt");
        }
        catch (Exception ex)
        {
            Logger.log("Error:", "Error saving certificates.");
        }

    }

    //Stores each fingerprint in its own private file
    public static void saveFingerprints(boolean primary, ArrayList<byte[]> fingerprints) {
        if (primary) {
            // Writes files for indexes 0 through size-1; an empty list writes nothing.
            for (int i = 0; i < fingerprints.size(); i++)
                writeFile(fingerprints.get(i), "primary_fingerprint_" + i + ".dat");
        }

        else
        {
            for (int i = 0; i < fingerprints.size(); i++)
                writeFile(fingerprints.get(i), "secondary_fingerprint_" + i + ".dat");
        }
    }

    // Writes the data to a private app file
    public static void writeFile(byte[] response, String fileName)
    {
        try
        {
            // MODE_PRIVATE replaces any existing file with the same name.
            FileOutputStream os = PaymentSdk.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            try
            {
                os.write(response);
            }
            finally
            {
                // Closing in finally shuts the stream even when write fails; an IOException from
                // either call is logged and not thrown.
                os.close();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            Logger.log("Error", " Error writing file");
        }
    }
}
