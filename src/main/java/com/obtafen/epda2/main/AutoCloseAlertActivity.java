/*
 * Shows a caption and message with a ten-second countdown and closes itself when the countdown
 * runs out. A caller starts it with the intent from createIntent. It gets RESULT_OK if the close
 * button is pressed, or RESULT_CANCELED with the AutomaticallyClosed extra set to true if the
 * timer expires. onCreate starts the AutoCloseTimer and posts autoCloseTicker on the main-thread
 * handler. Each tick either closes the activity, or refreshes the countdown text, reposts itself
 * one second later and plays a beep. Touching the message or calling onUserMoved restarts the
 * countdown, and onDestroy removes pending ticks and frees the tone generator.
 */
package com.obtafen.epda2.main;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtafen.epda2.R;

public class AutoCloseAlertActivity extends AppCompatActivity {

    /**
     * The extra keys "Caption" and "Text" must match the ones read in applyIntentExtras.
     */
    public static Intent createIntent(Context ctx, String caption, String message) {
        Intent intent = new Intent(ctx, AutoCloseAlertActivity.class);
        intent.putExtra("Caption", caption);
        intent.putExtra("Text", message);
        return intent;
    }
    
    /**
     * Counts a fixed 10000 ms window from the last restart; with startTime still 0 it reads as
     * long expired, so restart must run before the first check.
     */
    static class AutoCloseTimer {
        private long startTime = 0;

        boolean isExpired() { return getRemainingMillis() <= 0; }

        void restart() {
            startTime = System.currentTimeMillis();
        }

        long getRemainingMillis() {
            // Goes negative once the window has passed, e.g. 12000 ms after restart it returns
            // -2000.
            long remaining = 10000 - (System.currentTimeMillis()-startTime);
            return remaining;
        }
    }

    AutoCloseTimer closeTimer = new AutoCloseTimer();

    private String messageText = null;
    private String caption = null;
    private Handler handler = new Handler();
    private int beepsLeft = 3;
    private ToneGenerator toneGenerator = null;

    /**
     * Reposts itself only while the timer is not expired, so the chain of ticks ends on the close
     * path.
     */
    Runnable autoCloseTicker = new Runnable() {
        @Override
        public void run() {
            if (closeTimer.isExpired())
                CloseAutomatically();
            else {
                UpdateAutoCloseNotification();
                StartCheckingAutoCloseTimer();
                playBeep();
            }
        }
    };

    void CloseAutomatically() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("AutomaticallyClosed", true);
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    void StartCheckingAutoCloseTimer() {
        handler.postDelayed(autoCloseTicker, 1000);
    }

    void StopCheckingAutoCloseTimer() {
        handler.removeCallbacks(autoCloseTicker);
    }

    void UpdateAutoCloseNotification() {
        TextView tv = (TextView)findViewById(R.id.textViewAutoCloseNotification);
        // Integer division truncates, so 9400 ms left shows as 9 seconds.
        tv.setText(getString(R.string.gui_closing_automatically_in_format,
                closeTimer.getRemainingMillis()/1000));
    }

    void playBeep() {
        // beepsLeft is never reset when the timer restarts, so at most three beeps play over the
        // activity's life.
        if (beepsLeft > 0) {
            try {
                AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Scales the system stream volume to 0 to 100, e.g. level 5 of 7 gives 71; a zero
                // maximum would throw, land in the catch and skip the tone while still using up a
                // beep.
                int loudness = manager.getStreamVolume(AudioManager.STREAM_SYSTEM) * 100
                        / manager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                // Releases the previous generator before making a new one, so only one is held at
                // a time.
                if (toneGenerator != null)
                    toneGenerator.release();
                toneGenerator = new ToneGenerator(
                        -1, loudness);
                toneGenerator.startTone(97, 200);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            beepsLeft--;
        }
    }

    void applyIntentExtras() {
        caption = getIntent().getStringExtra("Caption");
        messageText = getIntent().getStringExtra("Text");

        TextView textView = (TextView)findViewById(R.id.textViewMessageText);
        if (messageText != null)
            textView.setText(messageText);

        // The activity's title: the action bar set on the toolbar shows it, also after creation.
        if (caption != null)
            setTitle(caption);
    }

    public void onButtonCloseClicked(View view) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_close_warning_layout);

        Toolbar toolbar = (Toolbar)
                findViewById(R.id.toolbarAutoCloseAlert);
        setSupportActionBar(toolbar);

        applyIntentExtras();
        closeTimer.restart();

        // The first tick runs one second from now; the text is set right away so the countdown
        // shows before that tick.
        StartCheckingAutoCloseTimer();
        UpdateAutoCloseNotification();

        // Receive touch events so that we can restart auto-close timers.
        View messageTextView = findViewById(R.id.textViewMessageText);
        messageTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeTimer.restart();
                // Returning false leaves the touch to the view's own handling; the listener only
                // records activity.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the ticker keeps a pending tick from running after the activity is destroyed.
        StopCheckingAutoCloseTimer();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }

    public void onUserMoved(View view) {
        closeTimer.restart();
        Log.d("AutoCloseAlertActivity", "Clicked");
        UpdateAutoCloseNotification();
    }
}
