package com.talvetix.klove.stations

import android.content.Context
import android.util.Log

internal suspend fun initializeSharedStations(
    context: Context
) {
    try {
        // When shared is null nothing runs, yet the finished message is still logged.
        StationService.shared?.initializeStations(context)
        Log.d("StationService", "Finished initializing stations.")
    } catch (e: Exception) {
        Log.d("StationService","Unable to initialize stations.")
        e.message?.let { Log.d("StationService",it) }
    }
    Log.d("StationService","Completed block for initializing stations.")
}
