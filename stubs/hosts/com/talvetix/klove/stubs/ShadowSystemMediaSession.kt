// Stand-in for the system's media session service, which Robolectric lacks: a session's controllers
// (Android Auto, the lock screen, the notification) see the metadata that it publishes, and a
// controller's commands reach the session through its ISessionCallback, as the system delivers them.
package com.talvetix.klove.stubs

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.support.v4.media.session.MediaSessionCompat
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession

@Implements(MediaSession::class)
class ShadowSystemMediaSession : ShadowMediaSession() {
    companion object {
        const val CONTROLLER_PACKAGE = "com.google.android.projection.gearhead"
        private val sessions = WeakHashMap<MediaSession.Token, ShadowSystemMediaSession>()

        fun of(session: MediaSessionCompat): ShadowSystemMediaSession = Shadow.extract(session.mediaSession)
    }

    @RealObject
    private lateinit var session: MediaSession
    private var metadata: MediaMetadata? = null

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        this.metadata = metadata
        sessions[session.sessionToken] = this
    }

    /** Sends a controller's command, such as "onNext" or "onPlayFromMediaId" with its arguments. */
    fun command(name: String, vararg args: Any?) {
        val callback = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
        callback.javaClass.methods.single { it.name == name }.invoke(callback, CONTROLLER_PACKAGE, 0, 0, *args)
    }

    @Implements(MediaController::class)
    class Controller : ShadowMediaController() {
        @RealObject
        private lateinit var controller: MediaController

        @Implementation
        override fun getMetadata(): MediaMetadata? = sessions[controller.sessionToken]?.metadata
    }
}
