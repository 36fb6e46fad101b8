/*
 * Holds the destinations screen state. The list, loading flag and error message come straight from
 * DestinationRepository, while selection, search visibility and countdown progress live here as
 * LiveData. A RefreshCountdown runs only while the screen is neither visible nor resumed. tick,
 * when called from outside, turns the remaining time into a 0–100 progress value and shows the
 * search when time runs out. Selecting, searching and refreshing each call updateTimerState, which
 * starts the countdown. All setters use setValue, so calls must come from the main thread.
 */
package com.obtafen.epda2.destinations;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obtafen.epda2.database.DestinationEntry;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DestinationsViewModel extends ViewModel {

    public DestinationsViewModel(DestinationRepository destinationRepository) {
        this.repository = destinationRepository;
        this.countdown = new RefreshCountdown();
        this.timerRunning=new MutableLiveData<>(false);
        this.progress=new MutableLiveData<>(100);
        this.destinations = this.repository.getDestinations();
        this.ip30Error = this.repository.getIp30Error();
        this.loading = this.repository.getLoading();
        this.searchVisible = new MutableLiveData<>(false);
        this.selectedId = new MutableLiveData<>("");
        this.selectedName =new  MutableLiveData<>("");
        // The countdown starts as soon as the view model exists, before setVisible or setResumed
        // is ever called.
        this.countdown.restart();
        this.timerRunning.setValue(this.countdown.isRunning());
    }

    private final void syncTimer(boolean visibleOrResumed) {
        // Example: with both flags false and the countdown stopped, it restarts; with either flag
        // true while it runs, it stops; every other case leaves it as it is, and timerRunning is
        // updated each time.
        if (!visibleOrResumed && !this.countdown.isRunning()) {
            this.countdown.restart();
        } else if (visibleOrResumed && this.countdown.isRunning()) {
            this.countdown.stop();
        }

        this.timerRunning.setValue(this.countdown.isRunning());
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        this.syncTimer(this.resumed || this.visible);
    }

    public final LiveData<Integer> getProgress() {
        return this.progress;
    }

    public final MutableLiveData<String> getSelectedName() {
        return this.selectedName;
    }

    public final LiveData<List<DestinationEntry>> getDestinations() {
        return this.destinations;
    }

    public final LiveData<Boolean> getLoading() {
        return this.loading;
    }

    public final LiveData<String> getIp30Error() {
        return this.ip30Error;
    }

    public final LiveData<String> getSelectedId() {
        return this.selectedId;
    }

    public final LiveData<Boolean> getSearchVisible() {
        return this.searchVisible;
    }

    public final LiveData<Boolean> getTimerRunning() {
        return this.timerRunning;
    }

    public final void showSearch() {
        this.searchVisible.setValue(true);
    }

    public final void hideSearch() {
        this.searchVisible.setValue(false);
    }

    public final boolean shouldRefresh(String clientId) {
        // 3600000 ms is one hour, and a different client forces a fetch at once. Because the
        // repository starts with a last request time of 0, the first check returns true.
        return this.repository.getTimeSinceLastRequest() > 3600000 || this.repository.isDifferentClient(clientId);
    }

    public final void pauseTimer() {
        this.countdown.pause();
    }

    public final void resumeTimer() {
        this.countdown.resume();
    }

    public final void tick() {
        if (this.countdown.isRunning()) {
            // Example: 15000 remaining gives 15000/30000*100 = 50. The double division keeps the
            // fraction, and the int cast truncates, so 299 remaining gives 0.
            this.progress.setValue((int) ((double) this.countdown.remaining() / 30000L * 100));
            if (this.countdown.remaining() <= 0L) {
                this.countdown.stop();
                this.showSearch();
            }
        }

        this.timerRunning.setValue(this.countdown.isRunning());
    }

    public final void selectDestination(String id) {
        this.selectedId.setValue(id);
        if (this.destinations.getValue() != null) {

            List<DestinationEntry> entries = this.destinations.getValue();


                for(DestinationEntry entry : entries) {
                    // Only the first entry with a matching id sets the name. If none matches or
                    // the list has not loaded yet, the old name stays even though the id has
                    // changed.
                    if (Intrinsics.areEqual(entry.getId(), id)) {
                        this.selectedName.setValue(entry.getDescription());
                        break;
                    }
                }

        }

        this.updateTimerState();
    }

    public final void search(String text) {
        // Text equal to the current name, such as the description just set by selectDestination,
        // keeps the selection; any other text marks a free-text search with id "-1".
        if (!Intrinsics.areEqual(text, this.selectedName.getValue())) {
            this.selectedId.setValue("-1");
            this.selectedName.setValue(text);
        }

        this.updateTimerState();
    }

    public final void clearSearch() {
        this.selectedId.setValue("");
        this.selectedName.setValue("");
        // Unlike the other actions, this leaves the countdown alone; it empties the selection and
        // shows the search again.
        this.searchVisible.setValue(true);
    }

    public final void refresh(String clientId, String password) {
        this.repository.refresh(clientId, password);
        this.updateTimerState();
    }

    public final void updateTimerState() {
        this.countdown.start();
        this.timerRunning.setValue(this.countdown.isRunning());
    }

    public final void setResumed(boolean resumed) {
        this.resumed = resumed;
        this.syncTimer(this.resumed || this.visible);
    }

    private final DestinationRepository repository;

    private final LiveData<List<DestinationEntry>> destinations;


    private final LiveData<Boolean> loading;

    private final LiveData<String> ip30Error;

    private final MutableLiveData<Boolean> searchVisible;


    private final MutableLiveData<Boolean> timerRunning;

    private final MutableLiveData<Integer> progress;

    private final MutableLiveData<String> selectedId;

    private final MutableLiveData<String> selectedName;


    private final RefreshCountdown countdown;

    /**
     * syncTimer combines visible and resumed, and either one being true keeps the countdown
     * stopped.
     */
    private boolean visible;

    private boolean resumed;

}
