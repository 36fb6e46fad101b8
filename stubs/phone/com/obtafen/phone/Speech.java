/*
 * Stand-in for the phone's speech services (test scope). The speech recogniser: it is registered
 * for RecognizerIntent.ACTION_RECOGNIZE_SPEECH and answers each recognition request, started for a
 * result, with the text of the start command `say "TEXT"` (given before or after the request);
 * `say` alone: nothing was recognised. The text-to-speech engine is Robolectric's
 * ShadowTextToSpeech: each new engine is initialised (SUCCESS) and what it speaks is printed.
 */
package com.obtafen.phone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Speech {

    static final LinkedList<String> answers = new LinkedList<>();
    static Activity asking;
    static Intent request;
    static TextToSpeech engine;
    static int spoken;

    public static void attach(Application app) {
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new android.content.pm.ActivityInfo();
        recogniser.activityInfo.packageName = "com.phone.speech";
        recogniser.activityInfo.name = "com.phone.speech.Recogniser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
    }

    /** Takes a recognition request that an activity started; false for any other intent. */
    static boolean take(Intent started, Activity caller) {
        if (!RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(started.getAction())) return false;
        asking = caller;
        request = started;
        System.out.println("(phone) listening: " + started.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        answer();
        return true;
    }

    static boolean command(List<String> words) {
        if (!words.get(0).equals("say")) return false;
        answers.add(words.size() > 1 ? words.get(1) : null);
        answer();
        return true;
    }

    static void answer() {
        if (asking == null || answers.isEmpty()) return;
        String text = answers.removeFirst();
        Activity activity = asking;
        asking = null;
        ArrayList<String> results = new ArrayList<>();
        if (text != null) results.add(text);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
    }

    /** Initialises a new text-to-speech engine and prints what it spoke since the last call. */
    static void poll() {
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (last == null) return;
        ShadowTextToSpeech shadow = shadowOf(last);
        if (last != engine) {
            engine = last;
            spoken = 0;
            shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        List<String> texts = shadow.getSpokenTextList();
        for (; spoken < texts.size(); spoken++) System.out.println("(phone) speaks: " + texts.get(spoken).replace('\n', ' '));
    }
}
