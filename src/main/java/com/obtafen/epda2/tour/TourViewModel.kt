/*
 * Records tours through the tour DAO and exposes the latest entry through LiveData. Start and
 * cancel each launch a coroutine in a main-thread scope tied to job. The database work switches to
 * the IO dispatcher, and the entry read back from the DAO is then set on the LiveData on the main
 * thread. onCleared cancels job, which stops any launch still running.
 */
package com.obtafen.epda2.tour

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.obtafen.ip30.core.GpsData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class TourViewModel(application: Application) : AndroidViewModel(application) {

    private var job : Job = Job()
    private var scope : CoroutineScope = CoroutineScope(Dispatchers.Main + job)

    private var tourLiveData : MutableLiveData<TourEntry> = MutableLiveData()
    private var repository : TourDao = TourDb.getInstance(application).tourDao()

    protected override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    /**
     * Falls back to a fresh TourEntry when the DAO has no current tour, so callers always get a
     * non-null entry.
     */
    private suspend fun getLastTourFromDb() : TourEntry {
        return withContext(Dispatchers.IO) {
            getRepository().getCurrent() ?: TourEntry()
        }
    }

    /**
     * Stamps the current tour with the end time, position and reason, saves it, and returns the
     * entry that getCurrent reads back. When there is no current tour, nothing is written and the
     * result is null.
     */
    public suspend fun _closeTour(gpsData : GpsData, reason : Int) : TourEntry? {
        return withContext(Dispatchers.IO) {
            val currentTour : TourEntry? = getRepository().getCurrent()
            if (currentTour != null) {
                currentTour.setEndTimeMs(System.currentTimeMillis());
                currentTour.setEndLastGpsPosition(gpsData)
                currentTour.setEndReason(reason)
                getRepository().update(currentTour)
                return@withContext getLastTourFromDb()
            }
            return@withContext null
        }
    }

    private suspend fun _startNewTour(gpsData : GpsData) : TourEntry {
        return withContext(Dispatchers.IO) {
            val newTour = TourEntry()
            newTour.setStartTimeMs(System.currentTimeMillis())
            newTour.setStartLastGpsPosition(gpsData)
            getRepository().insert(newTour)
            return@withContext getLastTourFromDb()
        }
    }

    fun cancelTour() {
        scope.launch {
            // Cancel passes an empty GpsData and reason 3. When no tour is open, the LiveData
            // keeps its previous value.
            val currentTour = _closeTour(GpsData(), 3)
            if (currentTour != null)
                getTour().setValue(currentTour)
        }
    }

    fun getRepository(): TourDao {
        return repository
    }

    public fun getTour() : MutableLiveData<TourEntry> {
        return tourLiveData
    }

    public fun startNewTour(gps: GpsData) {
        scope.launch {
            // setValue is allowed here because the scope uses Dispatchers.Main, and the suspend
            // call resumes there after the IO work.
            getTour().setValue(_startNewTour(gps))
        }
    }

}
