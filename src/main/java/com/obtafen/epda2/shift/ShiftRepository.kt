/*
 * Sends shift actions to a remote client and publishes the results to observers through LiveData.
 * Each request method builds a ShiftManagement with an action code (start 1, check 2, reset 3, end
 * 4, stop 5), marks loading and hands off to submitRequest. submitRequest calls the remote source
 * in a background coroutine. It writes the response through the context's content resolver, then
 * posts it to message, shift, loading and error. resetState and clearShift instead set the values
 * at once on the calling thread, which setValue requires to be the main thread.
 */
package com.obtafen.epda2.shift

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.obtafen.ip30.core.ShiftManagement

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShiftRepository constructor(
        private val remoteDataSource: ShiftHttpClient,
        private val localDataSource: ShiftDataStore) {

    /**
     * Holds the text of the last response and is cleared to empty at the start of each request.
     */
    private val message : MutableLiveData<String> = MutableLiveData("")
    private val shift : MutableLiveData<ShiftManagement.Shift> = MutableLiveData(ShiftManagement.Shift())
    /**
     * True from the moment a request is issued until its response has been posted back.
     */
    private val loading : MutableLiveData<Boolean> = MutableLiveData(false)
    private val error : MutableLiveData<String> = MutableLiveData("")

    /** The application, whose ShiftCp holds each answer's shift and sync state; the component hands it on. */
    var context : Context? = null

    public fun startShift(
            shiftData : ShiftManagement.Shift,
            clientId : String,
            password : String) {
        val shiftManagement = ShiftManagement()
        shiftManagement.action = 1
        shiftManagement.shift = shiftData
        loading.setValue(true)
        submitRequest(shiftManagement, clientId, password)
    }

    public fun endShift(shiftData : ShiftManagement.Shift,
                        clientId : String,
                        password : String) {
        val shiftManagement = ShiftManagement()
        shiftManagement.action = 4
        shiftManagement.shift = shiftData
        loading.setValue(true)
        submitRequest(shiftManagement, clientId, password)
    }

    private fun submitRequest( shiftManagement: ShiftManagement,
                               clientId: String,
                               password: String) {
        // These are cleared with postValue. LiveData merges pending posts and delivers only the
        // latest, so observers may never see the empty text if the response arrives first.
        message.postValue("")
        error.postValue("")
        loading.setValue(true)
        GlobalScope.launch {
            withContext(Dispatchers.Default) {
                // Taken before the network call, so the stored time marks when the request was
                // sent. The success time in store is taken after the response arrives.
                val time = System.currentTimeMillis()
                val response = remoteDataSource.sendShiftRequest(shiftManagement, clientId, password)
                // ShiftCp first, so that an observer of the shift reads the same one through ShiftLoader
                store(response, time)
                // The response's errorText goes into both message and error, so the two always end
                // up equal after a request. A failed request leaves the shift as it was.
                message.postValue(response.errorText)
                if (response.errorText.isEmpty()) shift.postValue(response.shift)
                loading.postValue(false)
                error.postValue(response.errorText)
            }
        }
    }

    public fun stopShift(shiftData : ShiftManagement.Shift,
                         clientId : String,
                         password : String) {
        val shiftManagement = ShiftManagement()
        // action 5: the break is cancelled
        shiftManagement.action = 5
        shiftManagement.shift = shiftData
        loading.setValue(true)
        submitRequest(shiftManagement, clientId, password)

    }

    /**
     * Returns without writing anything when no context has been set. Every response updates the
     * response URI with the request time and its errorText. Only an empty errorText also stamps
     * the success time and copies the returned shift onto the current URI; the shift is turned
     * into a one-row cursor and then into ContentValues.
     */
    private fun store(response: ShiftHttpClient.ShiftResponse, time: Long) {
        val resolver = context?.contentResolver ?: return
        val syncState = ContentValues()
        syncState.put("time", time)
        syncState.put("error_text", response.errorText)
        if (response.errorText.isEmpty()) {
            syncState.put("last_successful_response_time", System.currentTimeMillis())
            val values = ContentValues()
            ShiftCursorMapper.shiftToCursor(response.shift).use {
                // Needed because cursorRowToContentValues reads the row at the cursor's current
                // position, and a new cursor starts before the first row.
                it.moveToFirst()
                DatabaseUtils.cursorRowToContentValues(it, values)
            }
            resolver.update(ShiftUris.currentUri(), values, null, null)
        }
        resolver.update(ShiftUris.responseUri(), syncState, null, null)
    }

    /**
     * Resets observers to an empty shift and writes a revenue of 0 to the local file. Nothing is
     * sent to the server.
     */
    public fun clearShift(context: Context) {
        resetState(ShiftManagement.Shift())
        localDataSource.updateShift(context, 0)
    }

    /**
     * Uses setValue, so observers see these values immediately, and it must be called on the main
     * thread.
     */
    public fun resetState(newShift : ShiftManagement.Shift) {
        message.setValue("")
        error.setValue("")
        loading.setValue(false);
        shift.setValue(newShift)
    }

    /**
     * Sends action 2 with no shift attached. The shift in the answer replaces the observed one
     * only when errorText is empty.
     */
    fun checkShift(clientId: String,
                   password: String) {
        val shiftManagement = ShiftManagement()
        shiftManagement.action = 2
        loading.setValue(true)
        submitRequest(shiftManagement, clientId, password)
    }

    /**
     * Only error is cleared, so message keeps the last response text.
     */
    fun clearError() {
        error.setValue("")
    }

    fun resetShift(clientId: String, password: String) {
        val shiftManagement = ShiftManagement()
        shiftManagement.action = 3
        submitRequest(shiftManagement, clientId, password)
    }

    /**
     * The getters return the mutable fields typed as read-only LiveData, so callers can observe
     * the values but not set them.
     */
    public fun getLoading() : LiveData<Boolean> {
        return this.loading
    }

    public fun getError() : LiveData<String> {
        return error
    }

    public fun getRemoteDataSource(): ShiftHttpClient {
        return remoteDataSource
    }

    public fun getShift() : LiveData<ShiftManagement.Shift> {
        return shift
    }

    public fun getMessage() : LiveData<String> {
        return message
    }

}
