package com.obtafen.epda2.shift

import android.content.Context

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
     * Each field starts with a non-null value, so observers get a value before the first request.
     */
    private val message : MutableLiveData<String> = MutableLiveData("")
    private val shift : MutableLiveData<ShiftManagement.Shift> = MutableLiveData(ShiftManagement.Shift())
    private val loading : MutableLiveData<Boolean> = MutableLiveData(false)
    private val error : MutableLiveData<String> = MutableLiveData("")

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
        // Message and error are cleared first so observers never see text left from an earlier
        // request.
        message.postValue("")
        error.postValue("")
        loading.setValue(true)
        // The request runs in a coroutine, so submitRequest returns before any response; callers
        // read results through the LiveData getters.
        GlobalScope.launch {
            withContext(Dispatchers.Default) {
                val response = remoteDataSource.sendShiftRequest(shiftManagement, clientId, password)
                // The response's errorText goes into both message and error, so the two always end
                // up equal after a request.
                message.postValue(response.errorText)
                shift.postValue(response.shift)
                loading.postValue(false)
                error.postValue(response.errorText)
            }
        }
    }

    public fun stopShift(shiftData : ShiftManagement.Shift,
                         clientId : String,
                         password : String) {
        val shiftManagement = ShiftManagement()
        // This builds the same request as endShift: action 4 with the given shift.
        shiftManagement.action = 4
        shiftManagement.shift = shiftData
        loading.setValue(true)
        submitRequest(shiftManagement, clientId, password)

    }

    /**
     * Resets the observable state to an empty Shift and persists a revenue of 0.
     */
    public fun clearShift(context: Context) {
        resetState(ShiftManagement.Shift())
        localDataSource.updateShift(context, 0)
    }

    public fun resetState(newShift : ShiftManagement.Shift) {
        message.setValue("")
        error.setValue("")
        loading.setValue(false);
        shift.setValue(newShift)
    }

    /**
     * No shift data is attached here; only the action and the credentials are sent.
     */
    fun checkShift(clientId: String,
                   password: String) {
        val shiftManagement = ShiftManagement()
        shiftManagement.action = 2
        loading.setValue(true)
        submitRequest(shiftManagement, clientId, password)
    }

    fun clearError() {
        error.setValue("")
    }

    fun resetShift(clientId: String, password: String) {
        val shiftManagement = ShiftManagement()
        shiftManagement.action = 3
        submitRequest(shiftManagement, clientId, password)
    }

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
