/*
 * Holds one stream entry; Gson maps the "__type" JSON key onto the type property.
 */
package com.talvetix.klove.audio.models

import com.google.gson.annotations.SerializedName

data class Stream(
    @SerializedName("__type")
    val type: String,
    @SerializedName("streamUrl")
    val streamUrl: String,
    @SerializedName("streamType")
    val streamType: String
)
