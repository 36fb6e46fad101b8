package com.obtafen.epda2;

import android.util.Base64;

import java.io.IOException;

/**
 * Decodes the card holder's photo that the payment server sends as Base64 text.
 */
public class PhotoDecoder {

    static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
