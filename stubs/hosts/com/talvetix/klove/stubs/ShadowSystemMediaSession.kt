// Stand-in for the system's media session service, which Robolectric lacks: a session's controllers
// (Android Auto, the lock screen, the notification) see the metadata that it publishes, and a
// controller's commands reach the session through its ISessionCallback, as the system delivers them,
// media buttons (a headset's, the lock screen's) among them: the callback's onMediaButton gets an
// ACTION_MEDIA_BUTTON intent with the key event, so the session's own media-button handling runs.
package com.talvetix.klove.stubs

import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import java.util.Collections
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
        private val sessions: MutableSet<ShadowSystemMediaSession> = Collections.newSetFromMap(WeakHashMap())

        private fun of(token: MediaSession.Token) = sessions.firstOrNull { it.session.sessionToken == token }

        fun of(session: MediaSessionCompat): ShadowSystemMediaSession = Shadow.extract(session.mediaSession)
    }

    @RealObject
    private lateinit var session: MediaSession
    private var metadata: MediaMetadata? = null

    init {
        sessions.add(this)
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        this.metadata = metadata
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
        override fun getMetadata(): MediaMetadata? = of(controller.sessionToken)?.metadata

        @Implementation
        protected fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
            val session = of(controller.sessionToken) ?: return false
            session.command("onMediaButton", Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent), 0, null)
            return true
        }
    }
}
