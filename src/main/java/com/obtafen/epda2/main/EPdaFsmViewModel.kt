package com.obtafen.epda2.main

import androidx.lifecycle.MutableLiveData
import com.obtafen.util.HttpsAsyncClient.Result
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class EPdaFsmViewModel {
    /**
     * Every field starts empty or false, so observers never see null initially.
     */
    class UiState internal constructor() {
        private val message = MutableLiveData("")
        val messageData: MutableLiveData<String>
            get() = message
        private val lastResult = MutableLiveData("")
        val lastResultData: MutableLiveData<String>
            get() = lastResult
        private val errorText = MutableLiveData("")
        val errorTextData: MutableLiveData<String>
            get() = errorText
        private val busy = MutableLiveData(false)
        val busyData: MutableLiveData<Boolean>
            get() = busy
        private val statusText = MutableLiveData("")
        val statusTextData: MutableLiveData<String>
            get() = statusText
    }

    // Results are delivered on the main thread, and only while the request is still the current one.
    inner class HttpPostXmlCallback internal constructor(private val request: Request) :
        Callback {
        override fun onResponse(call: Call, response: Response) {
            // use closes the response on every path; the body is read here on the callback thread
            // before the hop to Main, because it cannot be read once closed.
            response.use { response ->
                val result: Result = Result()
                if (response.isSuccessful) {
                    result.statusCode = Integer.toString(response.code)
                    // A missing body is stored as an empty string, not null.
                    result.body = if (response.body != null) response.body!!.string() else ""
                    result.completed = true
                    result.reachable = true
                } else {
                    result.statusCode = Integer.toString(response.code)
                    result.errorMessage = response.message
                }
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        // The check runs on Main at delivery time, so a response for a request
                        // that httpClient no longer holds is dropped.
                        if (request == httpClient) {
                            onTransactionResponse(result)
                        }
                    }
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            val result: Result = Result()
            result.completed = false
            result.errorMessage = e.toString()
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    if (request == httpClient) {
                        onTransactionResponse(result)
                    }
                }
            }
        }
    }

    /**
     * Same result mapping as HttpPostXmlCallback, but it is gated on secondaryCall and delivered
     * to onHttpResult.
     */
    inner class TourFinishCheckCallback internal constructor(private val request: Request) :
        Callback {
        override fun onResponse(call: Call, response: Response) {
            response.use { response ->
                val result: Result = Result()
                if (response.isSuccessful) {
                    result.statusCode = Integer.toString(response.code)
                    result.body = if (response.body != null) response.body!!.string() else ""
                    result.completed = true
                    result.reachable = true
                } else {
                    result.statusCode = Integer.toString(response.code)
                    result.errorMessage = response.message
                }
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        if (request == secondaryCall) {
                            onHttpResult(result)
                        }
                    }
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            val result: Result = Result()
            result.completed = false
            // An unresolved host gets a fixed user-facing message; other failures carry the
            // exception text.
            result.errorMessage = if ((e is UnknownHostException)) "Keine Internetverbindung." else e.toString()
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    if (request == secondaryCall) {
                        onHttpResult(result)
                    }
                }
            }
        }
    }

    /**
     * Delivers on Main, and only if request is still primaryCall.
     */
    private fun handleVatUpdateFailure(request: Request, result: Result) {
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                if (request == primaryCall) {
                    handleSettingsResponse(result)
                }
            }
        }
    }
}
