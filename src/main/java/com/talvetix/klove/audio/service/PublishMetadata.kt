/*
 * Looks up the station's recently played songs, up to five, by automation id when one is known,
 * otherwise by title and artist. The first entry becomes the session metadata, with the current
 * channel's values as defaults. The whole list is sent to JavaScript; a single default entry is
 * sent instead when the lookup fails, returns nothing, or isn't made.
 */
package com.talvetix.klove.audio.service

import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import com.talvetix.klove.audio.api.MusicPlayerApi
import com.talvetix.klove.audio.models.LastPlayedSong
import com.facebook.react.bridge.Arguments

internal suspend fun PlaybackService.publishMetadata(
        currentTrackId: String?,
        currentTrackTitle: String?,
        currentTrackArtist: String?
    ) {
        val trackMetadataList = try {
            // The id takes priority. With no id and a missing title or artist, no request is made.
            when {
                currentTrackId != null -> MusicPlayerApi.retrofitService.getLastPlayed(
                    mapOf(
                        "automationId" to currentTrackId,
                        "sourceId" to channel.channelId.toString(),
                        "limit" to "5"
                    )
                )
                currentTrackTitle != null && currentTrackArtist != null -> {
                    MusicPlayerApi.retrofitService.getLastPlayed(
                        mapOf(
                            "songTitle" to currentTrackTitle,
                            "artistName" to currentTrackArtist,
                            "sourceId" to channel.channelId.toString(),
                            "limit" to "5"
                        )
                    )
                }
                else -> null
            }
        } catch (ex: Exception) {
            // Any failure is treated the same as an empty result.
            Log.w(PlaybackService.TAG, "Last played API failure. ${ex.message}")
            null
        }

        // Defaults apply field by field. The station asset URI is built only when needed, and
        // building it throws if the channel has no imageName.
        val artworkImageURI = trackMetadataList?.firstOrNull()?.albumImage ?: getContentURIForImageName(channel.imageName!!).toString()
        val trackTitle = (trackMetadataList?.firstOrNull()?.songTitle) ?: "You're listening to"
        val trackArtist = (trackMetadataList?.firstOrNull()?.artistName) ?: channel.title

        val mediaMetadataCompatBuilder = MediaMetadataCompat.Builder().apply {
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackTitle)
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackArtist)
            putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L)
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artworkImageURI)
            putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artworkImageURI)
        }

        mediaSession.setMetadata(mediaMetadataCompatBuilder.build())

        // Empty and null lists both send the default entry, which uses the channel's imagePath
        // rather than the asset URI set on the session.
        if (!trackMetadataList.isNullOrEmpty()) {
            val trackMetadataArray = trackMetadataList.map { it.toBundle() }
            sendEvent(PlaybackService.EVENT_METADATA, Arguments.fromList(trackMetadataArray))
        } else {
            val mapWithDefaults = Arguments.createArray()
            with(Arguments.createMap()) {
                val lastPlayed = LastPlayedSong(
                    songTitle = "You're listening to",
                    artistName = channel.title,
                    albumImage = channel.imagePath
                )
                putString("songTitle", lastPlayed.songTitle)
                putString("artistName", lastPlayed.artistName)
                putString("albumImage", lastPlayed.albumImage)

                mapWithDefaults.pushMap(this)
            }

            sendEvent(PlaybackService.EVENT_METADATA, mapWithDefaults)
        }
    }
