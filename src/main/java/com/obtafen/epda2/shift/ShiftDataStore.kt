/*
 * Keeps one in-memory shift record holding the taximeter revenue, and on each update writes it as
 * JSON to the app-private file shift_data.json, replacing what the file held before.
 */
package com.obtafen.epda2.shift

import android.content.Context

import com.google.gson.Gson

class ShiftDataStore {

    data class Data constructor (
        var taximeterShiftRevenue : Int = 0
    ) {

    }

    private var shiftData : Data = Data()

    companion object {
        private fun toJson(data : Data) : String {
            return Gson().toJson(data)
        }
    }

    public fun updateShift(context : Context, revenue : Int) {
        shiftData.taximeterShiftRevenue = revenue
        saveToFile(context)
    }

    public fun saveToFile(context : Context) {
        val filename = "shift_data.json"
        val json = toJson(shiftData)
        context.openFileOutput(filename, Context.MODE_PRIVATE).use {
            it.write(json.toByteArray())
        }
    }
}
