/*
 * User values read from storage, where the ids default to "Unknown" and the rest to null.
 */
package com.talvetix.klove.audio.utils

data class UserData(
    var azureId: String = "Unknown",
    var tealiumId: String = "Unknown",
    var sessionId: String = "Unknown",
    var lastChannelId: Int? = null,
    var latOverride: Double? = null,
    var lonOverride: Double? = null,
)
