/*
 * Declares one suspending GET to LastPlayedMaster that sends the map as query parameters and
 * returns a LastPlayedSong list.
 */
package com.talvetix.klove.audio.api

import com.talvetix.klove.audio.models.LastPlayedSong
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface MusicPlayerApiService {
    @GET("LastPlayedMaster")
    suspend fun getLastPlayed(@QueryMap parameters: Map<String, String>): List<LastPlayedSong>
}
