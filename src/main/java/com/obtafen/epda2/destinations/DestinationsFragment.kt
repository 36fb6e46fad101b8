/*
 * Shows a searchable, pull-to-refresh list of destinations and runs a spoken question-and-answer
 * flow for choosing one. The list, search text, loading and error state and an auto-send progress
 * bar come from a DestinationsViewModel taken from the hosting DestinationsActivity, while a
 * DestinationViewModel scoped to this fragment holds the voice state. Text-to-speech reads each
 * prompt the voice model publishes, a recognizer activity returns the spoken answer through
 * onActivityResult, and answers are fed back into the list's search and selection.
 * onActivityCreated assigns viewModel, which onPause, onResume and the timer tick rely on; between
 * onResume and onPause a once-per-second timer calls viewModel.tick on the main thread.
 */
package com.obtafen.epda2.destinations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStore
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obtafen.epda2.R
import com.obtafen.epda2.ViewIds
import com.obtafen.epda2.database.DestinationEntry
import com.obtafen.epda2.settings.SettingsStore
import com.obtafen.ip30.core.VoiceActivity
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class DestinationsFragment : Fragment() {
    /**
     * Bound to the main looper so the timer thread can hand each tick back to the UI thread.
     */
    val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Store and owner are this fragment, so the voice model lives only as long as the fragment; a
     * null factoryProducer leaves creation to the fragment's default factory, and nothing is built
     * until voiceViewModel is first read.
     */
    private val voiceViewModelLazy = createViewModelLazy(
        viewModelClass = DestinationViewModel::class,
        storeProducer = ViewModelStoreProvider(FragmentProvider(this)),
        factoryProducer = null,
    )

    lateinit var viewModel: DestinationsViewModel
    private var textToSpeech: TextToSpeech? = null
    private var utteranceListener: UtteranceProgressListener? = null
    /**
     * Recreated on every resume and dropped on pause, because a cancelled Timer cannot be
     * scheduled again.
     */
    private var pollTimer: Timer? = null

    val voiceViewModel: DestinationViewModel
        get() = voiceViewModelLazy.value

    private fun initTextToSpeech() {
        // The callback runs once the engine has finished starting; only on SUCCESS is a language
        // set and the voice flow started, so no prompt is asked for before speech is ready.
        textToSpeech = TextToSpeech(context) {
            if (it == TextToSpeech.SUCCESS) {
                val currentLanguage = Locale.getDefault().language
                // German is chosen only when the device language matches it; every other language
                // falls back to English.
                val selectedLocale: Locale = when (currentLanguage) {
                    Locale.GERMAN.language -> Locale.GERMAN
                    else -> Locale.ENGLISH
                }
                textToSpeech!!.language = selectedLocale
                handleUnsetState()
            }
        }

        // Progress events are forwarded as message codes to messageHandler, which is bound to the
        // main looper, so the view model is only touched from the main thread.
        utteranceListener = object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                messageHandler.sendEmptyMessage(1)
            }

            override fun onDone(utteranceId: String) {
                messageHandler.sendEmptyMessage(2)
            }

            override fun onError(utteranceId: String) {
                messageHandler.sendEmptyMessage(3)
            }
        }
    }

    // Utterance progress messages: 1 started, 2 done, 3 error
    private val messageHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            // Only the done code acts; start and error codes are received and dropped, so a failed
            // utterance does not advance the voice flow.
            if (message.what == 2) {
                voiceViewModel.onPromptSpoken()
            }
        }
    }

    private fun isDeviceBound(): Boolean {
        val settingsStore = SettingsStore(context)
        val userSettings = settingsStore.loadSettings()
        // The result depends only on the active SIM serial from the stored settings; the password
        // is not read here.
        return viewModel.shouldRefresh(userSettings.getActiveSimSerial())
    }

    private fun onDestinationSelected(destinationData: DestinationEntry) {
        viewModel.selectDestination(destinationData.id)
    }

    private fun speakText(text: String, clearQueue: Boolean) {
        textToSpeech?.let {
            // The listener is set again before every utterance, so progress callbacks reach
            // messageHandler whichever call speaks first.
            it.setOnUtteranceProgressListener(utteranceListener)
            // QUEUE_FLUSH drops anything still being spoken so a new prompt replaces the old one;
            // QUEUE_ADD plays after it.
            val queueMode = if (clearQueue) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            it.speak(text, queueMode, null, "")
        }
    }

    private fun connectWithStoredCredentials() {
        val settingsStore = SettingsStore(context)
        val userSettings = settingsStore.loadSettings()
        // Also used by pull-to-refresh, so each refresh reloads settings and picks up changed
        // credentials.
        viewModel.refresh(userSettings.getActiveSimSerial(), userSettings.password)
    }

    private fun launchVoiceRecognition(prompt: String) {
        val intent = Intent(activity, VoiceActivity::class.java)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(intent, 1)
    }

    private fun handleUnsetState() {
        // Acts only while the voice flow has not started, so restarting text-to-speech does not
        // interrupt a question already being asked.
        if (voiceViewModel.state.value == DestinationViewModel.DestinationState.UNSET) {
            val settingsStore = SettingsStore(context)
            val userSettings = settingsStore.loadSettings()

            if (userSettings.voiceControl) {
                voiceViewModel.askForDestination()
            } else {
                voiceViewModel.reset()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val destinationsListAdapter = DestinationsAdapter(DestinationClickListener {
            onDestinationSelected(it)
        })

        // RecyclerView setup
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerViewDestinations)!!
        recyclerView.adapter = destinationsListAdapter
        val container = requireActivity() as DestinationsActivity
        // Must be assigned before any observer below or isDeviceBound runs, since all of them use
        // it.
        viewModel = container.destinationsViewModel
        viewModel.destinations.observe(this, DestinationsListObserver(destinationsListAdapter))
        viewModel.ip30Error.observe(this) {
            val textWebError = requireView().findViewById<TextView>(ViewIds.textWebError)!!
            textWebError.text = it
            // An empty error string hides the banner, and any other value shows it.
            textWebError.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
        }
        viewModel.loading.observe(this) {
            val swipeRefreshLayout =
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!
            swipeRefreshLayout.isRefreshing = it
        }

        // Pull to refresh
        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!
        refreshLayout.setOnRefreshListener { connectWithStoredCredentials() }

        // The list is loaded on start only when the view model reports a refresh is needed for the
        // current SIM serial; otherwise it waits for a pull.
        if (isDeviceBound()) {
            connectWithStoredCredentials()
        }

        val skipButton = requireView().findViewById<Button>(ViewIds.ButtonSkip)!!
        skipButton.setOnClickListener { viewModel.clearSearch() }
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context, DividerItemDecoration.VERTICAL
            )
        )

        // Search
        val destinationEditText =
            requireView().findViewById<EditText>(ViewIds.EditDestinationText)!!
        destinationEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, including setText calls made by the observers below.
                viewModel.search(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        viewModel.selectedName.observe(this) { name ->
            val searchText = requireView().findViewById<EditText>(ViewIds.EditDestinationText)!!
            // Text is replaced only when it differs, so an equal name does not fire
            // afterTextChanged and start another search.
            if (searchText.text.toString() != name) {
                searchText.setText(name)
            }
        }
        val manualInputButton = requireView().findViewById<Button>(ViewIds.ButtonSend)!!
        manualInputButton.setOnClickListener { viewModel.showSearch() }

        // Voice control
        initTextToSpeech()
        val buttonListenForDestination =
            requireView().findViewById<Button>(ViewIds.ButtonDictate)!!
        buttonListenForDestination.setOnClickListener {
            voiceViewModel.askForDestination()
            // Called after askForDestination so the timer state is recomputed from the new voice
            // state.
            viewModel.updateTimerState()
        }
        voiceViewModel.promptResId.observe(this) { voicePromptResourceId ->
            if (DestinationViewModel.isNonNegative(voicePromptResourceId)) {
                // The destination name is passed as a format argument for prompts that contain a
                // placeholder.
                val promptText = getString(voicePromptResourceId, voiceViewModel.destinationName)
                speakText(promptText, true)
            }
            // A negative id means no prompt, so the list view model is told whether a prompt is
            // active.
            viewModel.setVisible(DestinationViewModel.isNonNegative(voicePromptResourceId))
        }
        voiceViewModel.hintResId.observe(this) { hintResId ->
            if (DestinationViewModel.isNonNegative(hintResId)) {
                val hintString = getString(hintResId)
                launchVoiceRecognition(hintString)
            }
            // The recognizer is launched only for a non-negative hint id, and the list view model
            // is told whether voice input is under way.
            viewModel.setResumed(DestinationViewModel.isNonNegative(hintResId))
        }
        voiceViewModel.confirmationVisible.observe(this) { isVisible ->
            if (isVisible) {
                viewModel.search(voiceViewModel.destinationName)
                // Cleared right after the search so the confirmation is handled once.
                voiceViewModel.hideConfirmation()
            }
        }
        voiceViewModel.successful.observe(this) { isSuccessful ->
            if (isSuccessful) {
                // The confirmed destination is picked from the list where a row holds it; other text goes as typed.
                viewModel.destinations.value?.firstOrNull { it.description.contains(voiceViewModel.destinationName, true) }
                    ?.let { viewModel.selectDestination(it.id) }
                // Runs whether or not a row matched, so the search screen returns in both cases.
                viewModel.showSearch()
            }
        }
        voiceViewModel.state.observe(this) {
            viewModel.updateTimerState()
        }
        viewModel.timerRunning.observe(this) {
            val progressBar = requireView().findViewById<ProgressBar>(ViewIds.progressBarAutoSend)!!
            // INVISIBLE keeps the bar's space in the layout, so the list does not shift when the
            // timer starts or stops.
            progressBar.visibility = if (it) View.VISIBLE else View.INVISIBLE
        }

        viewModel.progress.observe(this) {
            val progressBar = requireView().findViewById<ProgressBar>(ViewIds.progressBarAutoSend)!!
            progressBar.progress = it
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> when (resultCode) {
                Activity.RESULT_OK -> if (data != null) {
                    // With RESULT_OK but no extra, a fixed literal is passed on as if it had been
                    // recognized; a null data Intent is ignored.
                    val recognizedText: String = data.getStringExtra("RecognizedText") ?: "MISSING TEXT"
                    voiceViewModel.onSpeechResult(recognizedText)
                }
                // 1 equals RESULT_FIRST_USER and cancels voice input; 0 equals RESULT_CANCELED, so
                // backing out of the recognizer switches to manual input. Other codes are ignored.
                1 -> voiceViewModel.cancelVoiceInput()
                0 -> voiceViewModel.enterManualInput()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as DestinationsActivity).appComponent.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.destinations_fragment, container, false)

    override fun onDestroy() {
        // Releases the speech engine; the queue is gone afterwards, so nothing can be spoken again
        // from this instance.
        textToSpeech?.shutdown()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        pollTimer?.cancel()
        pollTimer = null
        // The timer is stopped before the view model is paused, so no tick arrives after
        // pauseTimer.
        viewModel.pauseTimer()
    }

    override fun onResume() {
        super.onResume()
        viewModel.resumeTimer()
        // A daemon thread, so it never keeps the process alive; it starts at once and repeats
        // every 1000 ms.
        pollTimer = Timer("CheckDestinationVoiceFsm", true).apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's own thread, so tick is posted to the main
                    // thread.
                    uiHandler.post {
                        viewModel.tick()
                    }
                }
            }, 0, 1000)
        }
    }

    private class FragmentProvider(
        private val fragment: Fragment,
    ) : () -> Fragment {
        override fun invoke(): Fragment = fragment
    }

    private class ViewModelStoreProvider(
        private val ownerProducer: () -> Fragment,
    ) : () -> ViewModelStore {
        /**
         * Asks the producer on each call, so the store always belongs to the wrapped fragment.
         */
        override fun invoke(): ViewModelStore = ownerProducer().viewModelStore
    }

    private class DestinationsListObserver(
        private val adapter: DestinationsAdapter,
    ) : Observer<List<DestinationEntry>> {
        override fun onChanged(destinations: List<DestinationEntry>) {
            // Each new list from LiveData replaces the adapter's contents as a whole.
            adapter.submitList(destinations)
        }
    }
}
