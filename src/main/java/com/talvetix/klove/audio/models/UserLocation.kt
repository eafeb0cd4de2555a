package com.talvetix.klove.audio.models

import com.google.gson.annotations.SerializedName

/**
 * A location in degrees, as stored under "locationOverride" or read from the device.
 */
data class UserLocation(
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double
)
