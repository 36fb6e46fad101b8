/*
 * Lets the user pick how card data is entered and returns the choice as result code 1 (magnetic
 * stripe), 2 (barcode), 4 (manual) or 8 (NFC). The caller's "ButtonMask" extra selects which
 * buttons show, using the same bits; with no bits set the activity finishes at once with result 0.
 * With "UseVoiceInput" a dictate button appears, and a spoken dialogue runs through the
 * EntryModeDialog state machine. Each fsm call returns a Result that handleAction turns into
 * speech, a recognition request or a final result. Finished utterances and recognizer replies feed
 * back into fsm.
 */
package com.obtafen.epda2;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.obtafen.epda2.flow.EntryModeDialog;
import com.obtafen.epda2.settings.SettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EntryMethodActivity extends AppCompatActivity {
    /**
     * Created in onCreate and shut down in onDestroy.
     */
    TextToSpeech tts;
    boolean useVoiceInput = false;
    /**
     * State machine for the voice dialogue; every call into it runs on the main thread.
     */
    EntryModeDialog fsm = new EntryModeDialog();
    /**
     * Loaded from settings in onCreate; speak does nothing while it is false.
     */
    boolean voiceEnabled = false;

    void InitTextToSpeech() {
        // Engine setup is asynchronous. onInit arrives once the engine is ready, and only then
        // does the dialogue reset and ask its opening question.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // German for German-language devices, English for all others.
                    if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
                        tts.setLanguage(Locale.GERMAN);
                    } else {
                        tts.setLanguage(Locale.ENGLISH);
                    }
                    fsm.reset();
                    handleAction(fsm.askWhatMode());
                }
            }
        });
    }

    public void OnDictateClicked(View view) {
        // Restarts the dialogue from the dictate button; the next step depends on the Result
        // fsm.start returns.
        handleAction(fsm.start());
    }

    void VoiceToTextForFsm(String prompt) {
        PackageManager pm = getPackageManager();
        // With no app able to recognize speech, no request is made and the dialogue takes no
        // further step.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0 )
        {
            return;
        }
        Intent speechintent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechintent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
        // One result suffices, since onActivityResult passes on only the first.
        speechintent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        // Recognition language is German whatever language InitTextToSpeech chose for speech
        // output.
        speechintent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE");
        speechintent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);

        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(speechintent, 1);
    }

    String getBarcodeOrManualPrompt() {
        return getString(R.string.gui_card_reader_barcode_or_manual_q);
    }

    String getVoicePrompt() {
        ArrayList<String> alt = new ArrayList<String>();
        int buttonMask = getIntent().getIntExtra("ButtonMask", 0);
        return getString(R.string.voice_card_reader_barcode_or_manual_q);
    }
    // decide what to do
    void handleAction(EntryModeDialog.Result res) {
        switch (res) {
            // After each prompt is queued, the utterance listener set in speak calls
            // fsm.waitForVoiceMode when speech ends, which drives the next step.
            case ASK_WHAT_MODE:
                // prompt
                speak(getVoicePrompt(), false);
                break;
            case ASK_TO_REPEAT: {
                int promptId = R.string.voice_not_recognized_please_repeat;
                // also respond by voice
                speakResource(promptId);
            }
            break;
            case SAY_SORRY: {
                int promptId = R.string.gui_sorry_too_stupid_manuel_selection;
                speakResource(promptId);
            }
            break;
            // The recognized mode maps to the same result codes as the buttons. A mode without a
            // code returns without finishing, and voice has no NFC path here.
            case PROCEED_PAYMENT:
                //音声入力完了
                switch (fsm.getMode()) {
                    case MagneticStripe:
                        setResult(1);
                        break;
                    case BarCode:
                        setResult(2);
                        break;
                    case Manual:
                        setResult(4);
                        break;
                    default:
                        return;
                }
                finish();
                break;
            case WAIT_FOR_ENTRY_METHOD_SPEECH_RECOGNITION:
                // Hands the listening step to the system recognizer; its reply comes back through
                // onActivityResult.
                VoiceToTextForFsm(getBarcodeOrManualPrompt());
                break;
            default:
                break;
        }
    }

    void speakResource(int promptId) {
        String prompt = getString(promptId);
        speak(prompt, false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void speak(String prompt, boolean force) {
        // Checked first, so with voice control off no listener is installed and nothing is queued,
        // and the dialogue stops after its first step.
        if (!voiceEnabled) return;
        if (tts != null && getApplicationInfo().targetSdkVersion >= 21)
        {
            // The listener is replaced on every call and reports each finished utterance.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    // The engine reports on its own thread; the dialog moves on on the main thread.
                    runOnUiThread(() -> handleAction(fsm.waitForVoiceMode()));
                }

                @Override
                public void onError(String utteranceId) {
                }
            });

            // force uses QUEUE_FLUSH, dropping whatever is still queued or playing; otherwise
            // QUEUE_ADD plays the prompt after earlier ones.
            if ( force ) {
                tts.speak(prompt, TextToSpeech.QUEUE_FLUSH, null, "");
                // with utterance id
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    tts.speak(prompt, TextToSpeech.QUEUE_FLUSH, null, "");
                else
                    tts.speak(prompt, TextToSpeech.QUEUE_FLUSH, null);
            }
            else {
                // with utterance id
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    tts.speak(prompt, TextToSpeech.QUEUE_ADD, null, "");
                else
                    tts.speak(prompt, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed recognition is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList<String> res = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the best match, the first entry, goes to fsm.
            if (res.size() > 0) {
                handleAction(fsm.handleVoiceMode(res.get(0)));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry_method_activity);
        // Preset to 0 with the original intent, so leaving by back or through an empty mask
        // reports no choice.
        setResult(0, getIntent());
        int availableButtons = getIntent().getIntExtra("ButtonMask", 0);
        if (availableButtons == 0) {
            finish();
            return;
        }
        useVoiceInput = getIntent().getBooleanExtra("UseVoiceInput", false);

        Button btnMagnetic = (Button) findViewById(R.id.ButtonMagnetic);
        // Bits: 1 magnetic, 2 barcode, 4 manual, 8 NFC. Example: mask 5 shows the magnetic and
        // manual buttons and removes the other two, and each button returns its own bit as the
        // result.
        if ((availableButtons & 1) != 0)
            btnMagnetic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(1);
                    finish();
                }
            });
        else
            btnMagnetic.setVisibility(View.GONE);
        Button btnBarcode = (Button) findViewById(R.id.ButtonBarcode);
        if ((availableButtons&2)!=0)
            btnBarcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(2);
                    finish();
                }
            });
        else
            btnBarcode.setVisibility(View.GONE);

        Button btnManual = (Button) findViewById(R.id.ButtonManual);
        if ((availableButtons&4)!=0)
            btnManual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(4);
                    finish();
                }
            });
        else
            btnManual.setVisibility(View.GONE);

        Button btnNfc = (Button) findViewById(R.id.ButtonNfc);
        if ((availableButtons&8)!=0)
            btnNfc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(8);
                    finish();
                }
            });
        else
            btnNfc.setVisibility(View.GONE);

        View dictateButton = findViewById(R.id.buttonDictate);
        if (useVoiceInput) {
            dictateButton.setVisibility(View.VISIBLE);
        } else {
            dictateButton.setVisibility(View.GONE);
        }

        InitTextToSpeech();
        // Read after the TTS engine starts up; speak checks it on every call.
        voiceEnabled = new SettingsStore(this).loadSettings().voiceControl;
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine, which stops any utterance still playing or queued.
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

}
