/*
 * Builds a media notification for a player from a MediaSession token. A MediaControllerCompat on
 * that token supplies the title, artist, content intent and artwork URI to ExoPlayer's
 * PlayerNotificationManager through the inner adapter. Attaching a player shows the notification,
 * and detaching it with null removes it. The listener passed in receives the post and cancel
 * events.
 */
package com.talvetix.klove.audio.service

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.talvetix.klove.R

/**
 * Sets the splash image as the placeholder, the error drawable and the fallback for a null URI.
 * DATA caches the downloaded source bytes on disk rather than transformed results.
 */
private val glideOptions: RequestOptions = RequestOptions()
    .error(R.drawable.splashscreen_image)
    .fallback(R.drawable.splashscreen_image)
    .diskCacheStrategy(DiskCacheStrategy.DATA)
    .placeholder(R.drawable.splashscreen_image)

/**
 * A fixed id, so each update replaces the same notification; the listener receives it in
 * onNotificationPosted.
 */
private const val NOTIFICATION_ID = 0xb339
private const val NOTIFICATION_CHANNEL_ID = "com.talvetix.klove.audio.PLAYBACK"

/**
 * Shows the playback notification for a player, with the title, artist and artwork of the
 * session's current metadata.
 */
class NotificationManager(
    private val context: Context,
    sessionToken: MediaSessionCompat.Token,
    notificationListener: PlayerNotificationManager.NotificationListener
) {
    /**
     * Reads metadata and the session activity from the same session the notification is tied to,
     * so metadata set on that session is what the notification shows.
     */
    private val mediaController = MediaControllerCompat(context, sessionToken)
    private val notificationManager: PlayerNotificationManager =
        PlayerNotificationManager.Builder(context, NOTIFICATION_ID, NOTIFICATION_CHANNEL_ID)
            .setChannelNameResourceId(R.string.notification_channel_name)
            .setChannelDescriptionResourceId(R.string.notification_channel_description)
            .setMediaDescriptionAdapter(DescriptionAdapter())
            .setNotificationListener(notificationListener)
            .build()
            .apply { setMediaSessionToken(sessionToken) }

    fun showNotificationForPlayer(player: Player) {
        notificationManager.setPlayer(player)
    }

    fun hideNotification() {
        notificationManager.setPlayer(null)
    }

    private inner class DescriptionAdapter : PlayerNotificationManager.MediaDescriptionAdapter {
        /**
         * A getter, so each call reads the controller's current metadata; it is null before any
         * metadata is set.
         */
        private val metadata get() = mediaController.metadata

        /**
         * Falls back to an empty title when no metadata exists, because this method must return a
         * non-null value.
         */
        override fun getCurrentContentTitle(player: Player): CharSequence =
            metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE) ?: ""

        override fun getCurrentContentText(player: Player): CharSequence? =
            metadata?.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)

        /**
         * Tapping the notification fires the session activity intent, which the service sets to
         * open MainActivity.
         */
        override fun createCurrentContentIntent(player: Player): PendingIntent? =
            mediaController.sessionActivity

        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {
            // The artwork arrives later through the callback, which updates the notification.
            Glide.with(context).asBitmap()
                .load(metadata?.getString(MediaMetadataCompat.METADATA_KEY_ART_URI))
                .apply(glideOptions)
                .into(object : CustomTarget<Bitmap>() {
                    // Only a successfully decoded bitmap is forwarded. Failures reach target hooks
                    // that aren't overridden, so the icon stays empty.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        callback.onBitmap(resource)
                    }

                    // Nothing keeps the bitmap after the callback, so there is nothing to release
                    // here.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
            // Returning null shows no icon at first; the notification is rebuilt when the bitmap
            // callback fires.
            return null
        }
    }
}
