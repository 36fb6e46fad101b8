package com.obtafen.epda2.main

import com.obtafen.util.HttpsAsyncClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class ResponseCallback internal constructor(
    private val viewModel: EPdaFsmViewModel,
    private val request: Request,
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        // use closes the response, so the body is read into a string here, before the coroutine
        // runs.
        response.use {
            val result = HttpsAsyncClient.Result()
            if (response.isSuccessful) {
                result.code = response.code().toString()
                // A missing body becomes an empty string but still counts as received.
                result.body = response.body()?.string() ?: ""
                result.success = true
                result.bodyReceived = true
            } else {
                result.code = response.code().toString()
                // A non-2xx status keeps the code and status message; the body is never read.
                result.errorMessage = response.message()
            }
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    // Only the response to the current request is handled
                    if (request == viewModel.primaryCall) {
                        viewModel.handleSettingsResponse(result)
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        // Transport failure: no status code is set, only the exception text.
        val result = HttpsAsyncClient.Result()
        result.success = false
        result.errorMessage = e.toString()
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                if (request == viewModel.primaryCall) {
                    viewModel.handleSettingsResponse(result)
                }
            }
        }
    }
}
