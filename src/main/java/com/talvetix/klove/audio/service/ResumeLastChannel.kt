/*
 * Plays the last saved channel if it is among the loaded stations, otherwise the current channel,
 * as an Android Auto request.
 */
package com.talvetix.klove.audio.service

import com.talvetix.klove.audio.utils.StorageHelper

internal suspend fun PlaybackService.resumeLastChannel() {
        val context = usableContext
        //TODO: Validate last channel exists on server
        val userData = StorageHelper.getUserData(context)
        val lastChannelId = userData.lastChannelId

        val lastChannel = lastChannelId?.let { channelId ->
            autoStations?.firstOrNull {
                it.channelId == channelId
            }?.also {
                // Setting channel first makes play() see the same channel, so no channel-changed
                // event or placeholder metadata is produced.
                channel = it
            }
        }

        play(channel = lastChannel ?: channel, isAndroidAuto = true)
    }
