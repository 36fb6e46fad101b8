/*
 * Runs DestinationsActivity against DestinationsServer, a server whose destinations map,
 * credentials and running state the tests set directly. Before each test the settings provider
 * gets the client ID and password the server expects, the destination cache is emptied and the
 * server is started; after each test the server is stopped. Tests wait for the adapter count to
 * reach the number served, then click rows or buttons and read the picker's result intent. One
 * test answers text-to-speech prompts with recogniser results, and one checks that cached rows
 * survive an unreachable or refusing server.
 */
package com.obtafen.epda2.destinations;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtafen.epda2.R;
import com.obtafen.epda2.database.DestinationDao;
import com.obtafen.epda2.database.DestinationDb;
import com.obtafen.epda2.database.DestinationEntry;
import com.obtafen.epda2.settings.SettingsContract;
import com.obtafen.phone.DestinationsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

import static com.obtafen.epda2.main.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The destination picker lists what the destinations web service sends, kept in Room, and returns the choice. */
@RunWith(RobolectricTestRunner.class)
public class DestinationsTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lets the tests clear or seed the destination cache directly before a picker starts.
     */
    final DestinationDao cache = DestinationDb.Companion.getInstance(app).destinationDao();

    @Before
    public void account() throws Exception {
        // The settings must carry the same ID and password that DestinationsServer is given below,
        // or the server refuses them, as the last test shows by switching the server to "anders".
        ContentValues settings = new ContentValues();
        settings.put("ManualSimSerialNumber", "8949020000123456789");
        settings.put("Password", "geheim");
        app.getContentResolver().update(SettingsContract.CONTENT_URI, settings, null, null);
        // Emptying the cache stops rows from an earlier test from adding to the adapter counts the
        // tests wait for.
        cache.clear();
        DestinationsServer.start();
        DestinationsServer.clientId = "8949020000123456789";
        DestinationsServer.password = "geheim";
        // The destinations map outlives each test, so it is cleared here and each test fills it
        // again.
        DestinationsServer.destinations.clear();
    }

    @After
    public void stop() {
        DestinationsServer.stop();
    }

    static RecyclerView list(Activity picker) {
        return picker.findViewById(R.id.recyclerViewDestinations);
    }

    static String text(Activity picker, int id) {
        return ((TextView) picker.findViewById(id)).getText().toString();
    }

    static Intent result(Activity picker) {
        // Every caller also checks that the picker closed with RESULT_OK, including the skip case.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void theServersDestinationsAreListedAndThePickedOneTypedTextOrNoneIsReturned() throws Exception {
        DestinationsServer.destinations.put("1", "Hauptbahnhof");
        DestinationsServer.destinations.put("2", "Flughafen");
        DestinationsServer.destinations.put("3", "Messe");
        DestinationsActivity picker = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        // The served entries arrive asynchronously, so the test waits until the adapter holds all
        // three before reading the view model.
        await(() -> list(picker).getAdapter().getItemCount() == 3);
        // The view model holds the entries in the order 3, 2, 1, so adapter position 1 below is
        // "Flughafen" with ID 2.
        assertEquals(List.of(new DestinationEntry("3", "Messe"), new DestinationEntry("2", "Flughafen"),
                new DestinationEntry("1", "Hauptbahnhof")), picker.destinationsViewModel.getDestinations().getValue());
        // Idling lets the RecyclerView lay out its rows, so a view holder exists for position 1.
        ShadowLooper.idleMainLooper();
        list(picker).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Clicking a row copies its text into the edit field, and sending then returns that row's
        // ID with the text.
        assertEquals("Flughafen", text(picker, R.id.EditDestinationText));
        picker.findViewById(R.id.ButtonSend).performClick();
        assertEquals("2", result(picker).getStringExtra(DestinationsActivity.DESTINATION_ID));
        assertEquals("Flughafen", result(picker).getStringExtra(DestinationsActivity.DESTINATION_TEXT));

        // typed text goes as destination -1
        DestinationsActivity typed = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        ((EditText) typed.findViewById(R.id.EditDestinationText)).setText("Bahnhof Zoo");
        typed.findViewById(R.id.ButtonSend).performClick();
        assertEquals("-1", result(typed).getStringExtra(DestinationsActivity.DESTINATION_ID));
        assertEquals("Bahnhof Zoo", result(typed).getStringExtra(DestinationsActivity.DESTINATION_TEXT));

        // Skip also finishes with RESULT_OK, but both extras are empty strings.
        DestinationsActivity skipped = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        skipped.findViewById(R.id.ButtonSkip).performClick();
        assertEquals("", result(skipped).getStringExtra(DestinationsActivity.DESTINATION_ID));
        assertEquals("", result(skipped).getStringExtra(DestinationsActivity.DESTINATION_TEXT));
    }

    @Test
    public void withVoiceControlTheSpokenDestinationConfirmedByYesIsPickedFromTheList() throws Exception {
        DestinationsServer.destinations.put("1", "Hauptbahnhof, Europaplatz 1");
        DestinationsServer.destinations.put("2", "Flughafen BER, Terminal 1");
        ContentValues voice = new ContentValues();
        voice.put("VoiceControl", 1);
        app.getContentResolver().update(SettingsContract.CONTENT_URI, voice, null, null);
        // With VoiceControl set, the picker prompts through text-to-speech only after the engine
        // reports init success, which the shadow must be told explicitly.
        DestinationsActivity picker = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        await(() -> list(picker).getAdapter().getItemCount() == 2);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // each prompt's end starts the recogniser (VoiceActivity); a no asks for the destination again
        for (String answer : List.of("Flughafen", "nein", "flughafen", "ja")) {
            ShadowLooper.idleMainLooper();
            // Each prompt starts the recogniser for a result; the answer comes back under the
            // RecognizedText extra as if that activity had returned.
            Intent recogniser = shadowOf(picker).getNextStartedActivityForResult().intent;
            shadowOf(picker).receiveResult(recogniser, Activity.RESULT_OK, new Intent().putExtra("RecognizedText", answer));
        }
        // The confirmation repeats the words as heard rather than the listed text, hence
        // "flughafen" in lower case in the fourth prompt.
        assertEquals(List.of("Wohin geht die Fahrt?", "Fahrziel Flughafen. Ist das richtig?", "Wohin geht die Fahrt?",
                "Fahrziel flughafen. Ist das richtig?"), shadowOf(tts).getSpokenTextList());
        assertEquals("2", result(picker).getStringExtra(DestinationsActivity.DESTINATION_ID));
        assertEquals("Flughafen BER, Terminal 1", result(picker).getStringExtra(DestinationsActivity.DESTINATION_TEXT));
    }

    /** The rows in destination.db, once the picker's request has ended. */
    int cached(DestinationsActivity picker) throws InterruptedException {
        // Waits until the view model's loading flag is false, so the count shows the state after
        // the request ended rather than during it.
        await(() -> !picker.destinationsViewModel.getLoading().getValue());
        // Counts through the database's SQLite helper, reading the destinations table directly
        // instead of going through the DAO.
        try (android.database.Cursor rows = DestinationDb.Companion.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT * FROM destinations")) {
            return rows.getCount();
        }
    }

    @Test
    public void withTheServiceUnreachableOrRefusingTheCachedListStaysAndItsErrorShows() throws Exception {
        // the list kept from an earlier run; the app starts anew with the web service away
        cache.insert(List.of(new DestinationEntry("1", "Hauptbahnhof")));
        // With the server stopped before the picker starts, the picker's first request fails with
        // an IOException.
        DestinationsServer.stop();
        DestinationsActivity picker = Robolectric.buildActivity(DestinationsActivity.class).setup().get();
        // The error view becomes visible with the exception's kind, while the one cached row still
        // fills the list.
        await(() -> picker.findViewById(R.id.textWebError).getVisibility() == View.VISIBLE);
        assertEquals("IOException when trying to obtain destinations", text(picker, R.id.textWebError));
        assertEquals(1, cached(picker));
        await(() -> list(picker).getAdapter().getItemCount() == 1);

        // a wrong password: the server's error text, and the list still held
        DestinationsServer.start();
        DestinationsServer.password = "anders";
        // refresh takes the client ID and password as arguments. The server now expects "anders",
        // so "geheim" is refused and the server's own message replaces the earlier error text.
        picker.destinationsViewModel.refresh("8949020000123456789", "geheim");
        await(() -> text(picker, R.id.textWebError).equals("ClientID oder Passwort falsch"));
        // A refused request leaves the cached row in place.
        assertEquals(1, cached(picker));
    }
}
