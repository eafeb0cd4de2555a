/*
 * Reads saved values from the shared async storage into a fresh UserData and writes the last
 * channel id back. getUserData fills in only the keys it finds, so any missing key keeps the
 * UserData default. saveChannelId stores the id as text, and getUserData parses that text back
 * into an Int.
 */
package com.talvetix.klove.audio.utils

import android.content.Context
import com.talvetix.klove.asyncstorage.AsyncStorageService
import com.talvetix.klove.audio.models.UserLocation
import com.google.gson.Gson

object StorageHelper {

    private const val TAG = "StorageHelper"

    suspend fun getUserData(ctx: Context): UserData {
        val storage = AsyncStorageService.getSharedInstance(ctx)
        val userData = UserData()

        val sessionId = storage.getItem("tealiumSessionId")
        sessionId?.let { userData.sessionId = it }

        val tealiumId = storage.getItem("tealiumVisitorId")
        tealiumId?.let { userData.tealiumId = it }

        val userInfo = storage.getItem("userInfo")
        userInfo?.let {
            // Only azureId is taken from the userInfo JSON, and Gson skips any other fields in it.
            val azureObj = Gson().fromJson(it, UserInfo::class.java)
            userData.azureId = azureObj.azureId
        }

        val channelId = storage.getItem("lastChannelId")
        channelId?.let {
            // A stored value that is not a whole number, such as "12a", leaves lastChannelId null.
            it.toIntOrNull()?.let { id -> userData.lastChannelId = id }
        }

        val override = storage.getItem("locationOverride")
        override?.let {
            val obj = Gson().fromJson(it, UserLocation::class.java)

            userData.latOverride = obj.latitude
            userData.lonOverride = obj.longitude
        }

        return userData
    }

    fun saveChannelId(ctx: Context, channelId: Int) {
        val storage = AsyncStorageService.getSharedInstance(ctx)
        storage.setItem("lastChannelId", channelId.toString())
    }

}
