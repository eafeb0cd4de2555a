/*
 * Lazily creates the StreamApiService from the shared Retrofit client on first access.
 */
package com.talvetix.klove.audio.api

object StreamApi {
    val retrofitService: StreamApiService by lazy {
        retrofit.create(StreamApiService::class.java)
    }
}
