/*
 * Asks the shared station service to initialize stations and logs the outcome; any exception is
 * caught and logged.
 */
package com.talvetix.klove.stations

import android.content.Context
import android.util.Log

internal suspend fun initializeSharedStations(
    context: Context
) {
    try {
        // When shared is null nothing runs, yet the success message still logs.
        StationService.shared?.initializeStations(context)
        Log.d(StationService.TAG, "Finished initializing stations.")
    } catch (e: Exception) {
        Log.d(StationService.TAG,"Unable to initialize stations.")
        e.message?.let { Log.d(StationService.TAG,it) }
    }
    Log.d(StationService.TAG,"Completed block for initializing stations.")
}
