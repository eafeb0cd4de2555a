/*
 * Wraps the Stream that the response nests under its "d" key.
 */
package com.talvetix.klove.audio.models

import com.google.gson.annotations.SerializedName

data class StreamData(
    @SerializedName("d")
    val data: Stream
)
