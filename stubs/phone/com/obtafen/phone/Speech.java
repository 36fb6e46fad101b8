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
    static final java.util.Map<TextToSpeech, Integer> spoken = new java.util.IdentityHashMap<>();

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

    /**
     * Initialises each new text-to-speech engine (the last one made, and those the running activities hold) and
     * prints what each spoke since the last call.
     */
    static void poll(List<? extends Activity> activities) {
        List<TextToSpeech> engines = new ArrayList<>();
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (last != null) engines.add(last);
        for (Activity activity : activities) {
            for (java.lang.reflect.Field field : activity.getClass().getDeclaredFields()) {
                if (!TextToSpeech.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    TextToSpeech held = (TextToSpeech) field.get(activity);
                    if (held != null && !engines.contains(held)) engines.add(held);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (TextToSpeech engine : engines) {
            ShadowTextToSpeech shadow = shadowOf(engine);
            Integer done = spoken.get(engine);
            if (done == null) {
                done = 0;
                shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            List<String> texts = shadow.getSpokenTextList();
            for (; done < texts.size(); done++) System.out.println("(phone) speaks: " + texts.get(done).replace('\n', ' '));
            spoken.put(engine, done);
        }
    }
}
