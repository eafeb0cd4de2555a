/*
 * Waits 30 seconds, then stops the player while keeping audio focus and publishes STATE_STOPPED.
 * Cancelling the calling job within that time prevents the stop.
 */
package com.talvetix.klove.audio.service

import android.support.v4.media.session.PlaybackStateCompat
import kotlinx.coroutines.delay

internal suspend fun PlaybackService.AudioFocusListener.stopAfterAudioFocusLoss(service: PlaybackService) {
        delay(30_000L)
        logDebug("Audio focus lost for > 30 seconds. Stopping stream.")
        service.stop( false)

        // Update the MediaSession state.
        service.updateSessionState(PlaybackStateCompat.STATE_STOPPED)
    }
