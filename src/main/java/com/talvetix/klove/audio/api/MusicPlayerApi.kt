/*
 * Builds one Retrofit client with Gson conversion and two-minute timeouts, and exposes a lazily
 * created MusicPlayerApiService from it.
 */
package com.talvetix.klove.audio.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * If the radio.musicPlayerApiUrl system property is set, it replaces the default base URL; it is
 * read once, when this file initializes.
 */
private val BASE_URL = System.getProperty("radio.musicPlayerApiUrl", "https://api.radio-network.example/music-player/v1/")

/**
 * callTimeout caps the whole call, so the connect, read and write limits never extend it past two
 * minutes.
 */
private val client: OkHttpClient = OkHttpClient.Builder()
    .callTimeout(2, TimeUnit.MINUTES)
    .connectTimeout(2, TimeUnit.MINUTES)
    .readTimeout(2, TimeUnit.MINUTES)
    .writeTimeout(2, TimeUnit.MINUTES)
    .build()

internal val retrofit = Retrofit.Builder()
    .addConverterFactory(GsonConverterFactory.create())
    .client(client)
    .baseUrl(BASE_URL)
    .build()

// Uses the module-internal Retrofit instance above, which StreamApi shares.
object MusicPlayerApi {
    val retrofitService: MusicPlayerApiService by lazy {
        retrofit.create(MusicPlayerApiService::class.java)
    }
}
