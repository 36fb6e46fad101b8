/*
 * Moves destination data between the local DAO and the remote service. Readers observe the DAO's
 * LiveData list, while refresh fetches on the executor and rewrites the stored rows. The loading
 * flag and the service's error message are exposed as LiveData. The time and client of the last
 * refresh feed DestinationsViewModel.shouldRefresh. refresh uses setValue, so it must be called on
 * the main thread, and the worker reports back only through postValue.
 */
package com.obtafen.epda2.destinations;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obtafen.epda2.database.DestinationEntry;

import java.util.List;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

public final class DestinationRepository {

    public DestinationRepository(DestinationLocalDataSource localDataSource, DestinationRemoteDataSource remoteDataSource, Executor executor) {
        this.localDataSource = localDataSource;
        this.remoteDataSource = remoteDataSource;
        this.executor = executor;
        this.ip30ErrorData = new MutableLiveData<>("");
        this.loadingData = new MutableLiveData<>(false);
        this.lastRequestTime = new MutableLiveData<>(0L);
        this.lastClientId = new MutableLiveData<>("");
    }

    /**
     * clientId must not be null; it is compared with the client passed to the most recent refresh.
     */
    public final boolean isDifferentClient(String clientId) {
        return !clientId.equals(lastClientId.getValue());
    }

    public final LiveData<List<DestinationEntry>> getDestinations() {
        return localDataSource.getDao().getDestinations();
    }

    public final LiveData<Boolean> getLoading() {
        return loadingData;
    }

    public final LiveData<String> getIp30Error() {
        return ip30ErrorData;
    }

    public final long getTimeSinceLastRequest() {
        long timeNow = System.currentTimeMillis();
        Long lastRequest = lastRequestTime.getValue();
        if (lastRequest == null) {
            lastRequest = 0L;
        }

        // The initial value is 0, so before any refresh the result is the whole epoch time in
        // milliseconds, far above the one-hour limit in shouldRefresh.
        return timeNow - lastRequest;
    }

    public final void refresh(final String clientId, final String password) {
        // Recorded before the fetch starts, so the elapsed time counts from when the request
        // began, not from when it finished or failed.
        lastRequestTime.setValue(System.currentTimeMillis());
        lastClientId.setValue(clientId);

        loadingData.setValue(true);
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                DestinationsResponse response = remoteDataSource.fetchDestinations(clientId, password);

                // A null response means the service returned no body; the stored rows and the
                // error message are then left untouched.
                if (response != null) {
                    // Error code 300 empties the table without inserting anything; otherwise rows
                    // are replaced only when the message is empty.
                    if (Intrinsics.areEqual(response.getErrorCode(), "300")) {
                        localDataSource.getDao().clear();
                    } else if (response.getIp30Error().isEmpty()) {
                        // an error (the server's, or none reached) keeps the destinations held
                        localDataSource.getDao().clear();
                        localDataSource.getDao().insert(response.getDestinations());
                    }

                    ip30ErrorData.postValue(response.getIp30Error());
                }

                // Runs after the fetch even when the response was null, so the loading indicator
                // clears.
                loadingData.postValue(false);
            }
        });
    }

    private final DestinationLocalDataSource localDataSource;
    private final DestinationRemoteDataSource remoteDataSource;
    private final Executor executor;
    private final MutableLiveData<String> ip30ErrorData;
    private final MutableLiveData<Boolean> loadingData;
    private final MutableLiveData<Long> lastRequestTime;
    private final MutableLiveData<String> lastClientId;
}
