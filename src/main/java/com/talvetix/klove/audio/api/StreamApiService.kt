/*
 * Declares a suspending GET to stream_for that sends the map as query parameters and parses
 * StreamData.
 */
package com.talvetix.klove.audio.api

import com.talvetix.klove.audio.models.StreamData
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface StreamApiService {
    @GET("stream_for")
    suspend fun getStreamUrl(@QueryMap parameters: Map<String, String>): StreamData
}
