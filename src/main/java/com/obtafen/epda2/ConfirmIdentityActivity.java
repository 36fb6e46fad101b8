/*
 * Shows a photo taken from the caller's "RESPONSE" extra and returns the user's decision as the
 * activity result: 1 for confirm, 0 for reject. onCreate presets result 0, so leaving by back also
 * counts as a reject. It then wires the buttons and tries to show the photo. A failure anywhere in
 * parsing or decoding only leaves the image empty; the buttons still work.
 */
package com.obtafen.epda2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;

public class ConfirmIdentityActivity extends Activity {
    /**
     * Returns null at the first step that fails: the extra is missing, PhotoParser rejects the
     * response, the parser yields no photo, or PhotoDecoder throws IOException.
     */
    byte[] loadPhotoBytes() {
        Intent intent = getIntent();
        String response = intent.getStringExtra("RESPONSE");
        if (response == null) return null;
        PhotoParser parser = new PhotoParser();
        if (!parser.parsePhoto(response)) return null;
        String encodedPhoto = parser.photo;
        if (encodedPhoto == null) return null;
        try {
            return PhotoDecoder.decode(encodedPhoto);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    void showPhoto() {
        byte[] photoBytes = loadPhotoBytes();
        if (photoBytes == null) return;
        ImageView imageView = findViewById(R.id.imageViewPhoto);
        // decodeByteArray returns null for bytes it cannot decode, and setting a null bitmap
        // leaves the view empty.
        Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        imageView.setImageBitmap(bitmap);
    }

    void setupButtons() {
        Button rejectButton = findViewById(R.id.buttonReject);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(0);
                finish();
            }
        });

        Button confirmButton = findViewById(R.id.buttonConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(1);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_identity_layout);
        // Set before anything else, so every exit that is not a confirm click reports 0.
        setResult(0);
        setupButtons();
        showPhoto();
    }
}
