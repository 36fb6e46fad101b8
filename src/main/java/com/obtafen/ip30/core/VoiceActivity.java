/*
 * A caller starts this activity with a prompt. onCreate launches the recogniser only on a fresh
 * start, and onActivityResult turns the recogniser's answer into this activity's result and then
 * finishes. RESULT_FIRST_USER is the value 1.
 */
package com.obtafen.ip30.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

/**
 * Speech to text: hands the prompt (RecognizerIntent.EXTRA_PROMPT) to the phone's speech
 * recogniser and returns RESULT_OK with the first recognised text in "RecognizedText" ("" when
 * nothing was recognised), or the result 1 when the recognition was aborted or no recogniser is
 * there.
 */
public class VoiceActivity extends Activity {

    /**
     * Request code for the recogniser; onActivityResult ignores results that carry any other code.
     */
    static final int RECOGNIZE = 1;

    public static boolean isVoiceInputAvailable(Context context) {
        // True when at least one installed activity handles the speech recognition intent.
        return !context.getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation, for example on rotation, the recogniser is already running and its
        // result still reaches onActivityResult, so it is not started a second time.
        if (savedInstanceState != null)
            return;
        if (!isVoiceInputAvailable(this)) {
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speech.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // The language is fixed to German, whatever the device's own language is.
        speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE");
        speech.putExtra(RecognizerIntent.EXTRA_PROMPT, getIntent().getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        startActivityForResult(speech, RECOGNIZE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RECOGNIZE)
            return;
        if (resultCode == RESULT_OK) {
            ArrayList<String> matches = data != null ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
            // A missing intent, a missing list or an empty list all give "".
            String text = matches != null && matches.size() > 0 ? matches.get(0) : "";
            setResult(RESULT_OK, new Intent().putExtra("RecognizedText", text));
        } else {
            // This covers RESULT_CANCELED, when the user aborts, as well as any other code that is
            // not RESULT_OK.
            setResult(RESULT_FIRST_USER);
        }
        finish();
    }
}
