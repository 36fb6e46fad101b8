/*
 * Lets the user type or dictate a message and queue it. Dictation runs through VoiceActivity with
 * request code VOICE. Its recognised text comes back in onActivityResult, which fills the text
 * field. send() checks the text and queues it as a "Message" node in the send-messages store. It
 * then closes the screen.
 */
package com.obtafen.epda2;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.auth.rpc.Element.Node;

import com.obtafen.ip30.core.SendMessageStore;
import com.obtafen.ip30.core.VoiceActivity;

/**
 * A free message to dispatch, typed or dictated. It is queued in the send-messages provider like
 * a reply (without ReplyToMessageID), and the messenger service sends it. With the extra
 * "DirectVoiceToTower" the dictation starts at once and the recognised text is sent right away.
 */
public class SendMessageToTowerActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult uses to pick out the dictation result.
     */
    static final int VOICE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_message_to_tower_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbarSendMessageToTower));
        findViewById(R.id.buttonDictate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dictate();
            }
        });
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(((EditText) findViewById(R.id.editTextMessageText)).getText().toString());
            }
        });
        // The savedInstanceState check stops a recreated screen, for example after rotation, from
        // starting dictation a second time.
        if (savedInstanceState == null && getIntent().getBooleanExtra("DirectVoiceToTower", false))
            dictate();
    }

    void dictate() {
        Intent intent = new Intent(this, VoiceActivity.class);
        // The prompt goes to VoiceActivity under the standard recognizer prompt extra.
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.gui_message_to_tower_prompt));
        startActivityForResult(intent, VOICE);
    }

    /** An empty text is not queued; the screen stays open. */
    void send(String text) {
        // Whitespace-only text is refused too; accepted text is queued untrimmed.
        if (text.trim().length() == 0) {
            Toast.makeText(this, R.string.gui_message_is_empty, Toast.LENGTH_LONG).show();
            return;
        }
        Node message = new Node();
        message.name = "Message";
        message.addTextAttribute("Text", text, true);
        // Queued under the send-messages authority; the screen closes right after, without waiting
        // for delivery.
        new SendMessageStore(this, "com.obtafen.epda2.send_messages").insertRequest(message);
        Toast.makeText(this, R.string.gui_transmitting_data_ppp, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dictation or any other request leaves the text field unchanged.
        if (requestCode != VOICE || resultCode != RESULT_OK)
            return;
        // The text is shown even in direct mode; in normal mode the user can still edit it before
        // pressing send.
        String text = data.getStringExtra("RecognizedText");
        ((EditText) findViewById(R.id.editTextMessageText)).setText(text);
        // In direct mode the recognised text is sent at once. An empty result shows the
        // empty-message toast instead, and the screen stays open.
        if (getIntent().getBooleanExtra("DirectVoiceToTower", false))
            send(text);
    }
}
