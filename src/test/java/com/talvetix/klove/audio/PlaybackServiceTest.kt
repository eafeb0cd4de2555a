/*
 * Exercises PlaybackService through three routes: AudioModule's promises, a MediaControllerCompat
 * on its session, and commands sent as Android Auto. NetworkServer records which stream and song
 * requests were made. Before each test the server starts and appStart() resets shared state. The
 * lazy modules skip a second reset, so storage written earlier in a test reaches the service.
 * initializePlayer() loads stations, binds the service and waits for its four Auto stations, and
 * it must run before the controller is used. After each test, the service is destroyed if one was
 * made and the server stops.
 */
package com.talvetix.klove.audio

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.media.BrowserResult
import androidx.media.MediaBrowserServiceCompat
import com.facebook.react.bridge.ReadableArray
import com.talvetix.klove.JsPromise
import com.talvetix.klove.appStart
import com.talvetix.klove.asyncstorage.module.AsyncStorageModule
import com.talvetix.klove.audio.module.AudioModule
import com.talvetix.klove.audio.service.PlaybackService
import com.talvetix.klove.await
import com.talvetix.klove.emitted
import com.talvetix.klove.idleMainLooper
import com.talvetix.klove.initializePlayerOnService
import com.talvetix.klove.maps
import com.talvetix.klove.module
import com.talvetix.klove.reactModules
import com.talvetix.klove.stations.StationAssetContentProvider
import com.talvetix.klove.stations.module.StationServiceModule
import com.npaw.youbora.lib6.plugin.Options
import com.talvetix.klove.stubs.NetworkServer
import com.talvetix.klove.stubs.ShadowSystemMediaSession
import com.talvetix.klove.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var network: NetworkServer
    private val modules by lazy { reactModules(atAppStart = false) }
    private val audio: AudioModule by lazy { modules.module() }
    private val storage: AsyncStorageModule by lazy { modules.module() }
    private val stations: StationServiceModule by lazy { modules.module() }
    /**
     * service is set only by initializePlayer() or the Auto test. stop() checks isInitialized, so
     * a test that fails earlier still stops the server.
     */
    private lateinit var service: PlaybackService
    private lateinit var controller: MediaControllerCompat

    @Before
    fun start() {
        network = NetworkServer.start()
        appStart()
    }

    @After
    fun stop() {
        // The system destroys the service when the app goes, which releases its player.
        if (::service.isInitialized) service.onDestroy()
        network.stop()
    }

    /**
     * Initializes the player as JS does once it has the stations, with the system making and binding
     * the service.
     */
    private fun initializePlayer() {
        // Stations are fetched first, as JS does. The wait below requires the service's Auto
        // stations in the order 4, 3, 7, 6.
        JsPromise().also { this.stations.getStations(it) }.await()
        service = audio.initializePlayerOnService()
        waitFor { service.autoStations?.map { it.channelId } == listOf(4, 3, 7, 6) }
        controller = MediaControllerCompat(context, service.sessionToken!!)
    }

    private fun set(key: String, value: String) = JsPromise().also { storage.setItem(key, value, it) }.await()

    private fun streamRequests() = network.requests.filter { it.path.endsWith("stream_for") }

    private fun sessionState() = controller.playbackState?.state

    private fun metadata(key: String) = controller.metadata?.getString(key)

    /**
     * This holds when the last onStreamData event is the stream's live.m3u8 URL on the server and
     * the session is STATE_PLAYING. For example, playing("radio-live") holds after play(3).
     */
    private fun playing(streamName: String) =
        emitted("onStreamData").lastOrNull() == "${network.url}/streams/$streamName/live.m3u8" &&
            sessionState() == PlaybackStateCompat.STATE_PLAYING

    @Test
    fun everyCallRejectsBeforeInitializePlayerAndASecondInitializeRejects() {
        val calls = listOf<(JsPromise) -> Unit>(
            { audio.play(3, it) }, { audio.playUrl("u", "t", "a", true, it) }, { audio.stop(it) },
            { audio.getPlaybackState(it) }, { audio.getVolume(it) }
        )
        for (call in calls) {
            // Every audio call must reject with "player_not_initialized" until initializePlayer
            // resolves once.
            assertEquals("player_not_initialized", JsPromise().also(call).await().rejection)
        }
        initializePlayer()
        assertEquals("player_already_initialized", JsPromise().also { audio.initializePlayer(it) }.await().rejection)
    }

    @Test
    fun playAsksForTheStreamAndPlaysItThenPlayUrlStopAndState() {
        set("tealiumVisitorId", "visitor-1")
        set("tealiumSessionId", "session-1")
        initializePlayer()

        JsPromise().also { audio.play(7, it) }.await()
        waitFor { playing("radio-country") }
        // single() also asserts that exactly one stream_for request has been made so far.
        val query = streamRequests().single().query
        assertTrue(query, "network=radio-country" in query && "visitor_id=visitor-1" in query && "session_id=session-1" in query)
        // The state moves from buffering to ready, so it is polled rather than read once.
        waitFor { JsPromise().also { audio.getPlaybackState(it) }.await().value == "ready" }
        assertEquals(listOf("buffering", "ready", "playing"), emitted("onPlayerStateChanged").take(3))
        // youboraOptions is private, so it is read by reflection. For channel 7 the channel is
        // "Country", and the username comes from the Tealium visitor id.
        val analytics = PlaybackService::class.java.getDeclaredField("youboraOptions").apply { isAccessible = true }
            .get(service) as Options
        assertEquals(listOf("Country", "Mobile (App)", "TID:visitor-1"), listOf("contentChannel", "appName", "username").map { analytics.values[it] })

        // Playing channel 99 still resolves, and after one second of looper time no second stream
        // request has been made.
        assertEquals(null, JsPromise().also { audio.play(99, it) }.await().rejection)
        idleMainLooper(1000)
        assertEquals(1, streamRequests().size)

        // This counts the earlier state events, so the wait looks only at events after playUrl.
        val before = emitted("onPlayerStateChanged").size
        JsPromise().also { audio.playUrl("${network.url}/hooks/1.mp3", "Hook", "Singer", true, it) }.await()
        waitFor { "playing" in emitted("onPlayerStateChanged").drop(before) }
        assertEquals("Hook", metadata(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Singer", metadata(MediaMetadataCompat.METADATA_KEY_ARTIST))

        JsPromise().also { audio.stop(it) }.await()
        assertEquals("idle", JsPromise().also { audio.getPlaybackState(it) }.await().value)
        val volume = context.getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        // After stop, the state is "idle" and getVolume resolves the device's STREAM_MUSIC volume.
        assertEquals(volume, JsPromise().also { audio.getVolume(it) }.await().value)
    }

    private fun play(channelId: Int, streamName: String) {
        JsPromise().also { audio.play(channelId, it) }.await()
        waitFor { playing(streamName) }
    }

    private fun lastPlayedRequests() = network.requests.filter { it.path.endsWith("LastPlayedMaster") }

    @Test
    fun nowPlayingLooksUpTheStreamsSongOrSendsTheChannelDefaultsAndSkipsStreamBreaks() {
        initializePlayer()

        // Channel 3's song comes from a LastPlayedMaster lookup carrying the stream's
        // automationId. JS receives the whole three-song list, repeats included.
        play(3, "radio-live")
        waitFor { metadata(MediaMetadataCompat.METADATA_KEY_TITLE) == "Morning Light" }
        assertEquals("The Examples", metadata(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertTrue(lastPlayedRequests().single().query.contains("automationId=0b7e5a52-8f0d-4c1e-9d6a-3f2b1c4d5e60"))
        val songs = (emitted("onMetadataReceived").single() as ReadableArray).maps()
        assertEquals(listOf("Morning Light", "Evening Song", "Morning Light"), songs.map { it.getString("songTitle") })

        // Channel 4 gets a single default entry instead of songs: "You're listening to" with the
        // station's name and image. The session's artist is the station name as well.
        play(4, "radio-worship")
        waitFor { emitted("onMetadataReceived").size == 2 }
        val defaults = (emitted("onMetadataReceived").last() as ReadableArray).maps().single()
        assertEquals("You're listening to", defaults.getString("songTitle"))
        assertEquals("Worship", defaults.getString("artistName"))
        assertTrue(defaults.getString("albumImage")!!.endsWith("/4-station-images.png"))
        assertEquals("Worship", metadata(MediaMetadataCompat.METADATA_KEY_ARTIST))

        // Channel 6 logs a stream break and makes no new LastPlayedMaster request, so the count
        // stays at 2.
        play(6, "radio-classics")
        waitFor { ShadowLog.getLogsForTag(PlaybackService.TAG).any { it.msg == "Detected stream break." } }
        assertEquals(2, lastPlayedRequests().size)
    }

    @Test
    fun androidAutoStartsTheServiceBrowsesTheNetworksStationsAndDrivesTheSession() {
        // Android Auto makes and binds the service while the app isn't running: no JS, no getStations.
        service = Robolectric.buildService(PlaybackService::class.java, Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
            .create().bind().get()
        val root = service.onGetRoot(ShadowSystemMediaSession.CONTROLLER_PACKAGE, 0, null)
        // sent stays null until onLoadChildren sends a result.
        fun items() = BrowserResult<List<MediaBrowserCompat.MediaItem>>().also { service.onLoadChildren(root.rootId, it) }.sent
        waitFor { items()?.map { it.mediaId } == listOf("radio-worship", "radio-live", "radio-country", "radio-classics") }
        val items = items()!!
        assertTrue(items.all { it.isPlayable })
        assertEquals(StationAssetContentProvider.getURIForFilename("4-station-images.png"), items[0].description.iconUri)
        // The app is opened on the phone: JS binds the running service.
        audio.initializePlayerOnService(service)
        controller = MediaControllerCompat(context, service.sessionToken!!)

        val auto = ShadowSystemMediaSession.of(service.mediaSession)
        // Previous and next wrap around the station order 4, 3, 7, 6, so previous from 4 goes to
        // 6. onChannelChanged must record 4, 6, 4, 7, and the last channel is saved as "7".
        auto.command("onPrevious")
        waitFor { playing("radio-worship") }
        auto.command("onPrevious")
        waitFor { playing("radio-classics") }
        auto.command("onNext")
        waitFor { playing("radio-worship") }
        auto.command("onPlayFromMediaId", "radio-country", null)
        waitFor { playing("radio-country") }
        assertEquals(listOf(4, 6, 4, 7), emitted("onChannelChanged"))
        assertEquals("7", JsPromise().also { storage.getItem("lastChannelId", it) }.await().value)

        auto.command("onPause")
        waitFor { sessionState() == PlaybackStateCompat.STATE_PAUSED }
        set("lastChannelId", "3")
        // onPlay follows the stored lastChannelId, just changed to 3, and not the paused channel
        // 7.
        auto.command("onPlay")
        waitFor { playing("radio-live") }
        auto.command("onStop")
        waitFor { sessionState() == PlaybackStateCompat.STATE_STOPPED }
        set("lastChannelId", "6")
        // A search is followed by play of the stored lastChannelId 6, giving radio-classics.
        auto.command("onPlayFromSearch", "something else", null)
        waitFor { playing("radio-classics") }

        // With only channel 3 left, onNext ends with ERROR_CODE_NOT_SUPPORTED in the playback
        // state.
        service.onStationsChanged(arrayOf(service.autoStations!![1]))
        auto.command("onNext")
        waitFor { controller.playbackState?.errorCode == PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED }
    }

    @Test
    fun headsetKeysFromTheMediaButtonReceiverPauseResumeAndSkip() {
        initializePlayer()
        play(3, "radio-live")
        // Each press sends a media-button intent carrying a key-down event to onStartCommand, with
        // flags 0 and start id 1.
        fun press(keyCode: Int) = service.onStartCommand(
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), 0, 1
        )

        press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        waitFor { sessionState() == PlaybackStateCompat.STATE_PAUSED }
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        waitFor { playing("radio-live") }
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        waitFor { playing("radio-country") }
        // The three requests are play(3), the resume after the pause key and the skip to
        // radio-country. Regaining focus below makes no new request.
        assertEquals(3, streamRequests().size)
    }

    @Test
    fun aTransientFocusLossPausesThenStopsAfter30sUnlessFocusReturnsAndALossStops() {
        initializePlayer()
        play(3, "radio-live")
        // The focus listener comes from the request the service made when playback started.
        val audioManager = shadowOf(context.getSystemService(AudioManager::class.java))
        val focus = audioManager.lastAudioFocusRequest.listener

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // After 29 s of looper time, playback is still paused. Regaining focus resumes it, and 2
        // more seconds show that the pending stop no longer fires.
        idleMainLooper(29_000)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState())
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitFor { playing("radio-live") }
        idleMainLooper(2_000)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState())
        assertEquals(1, streamRequests().size)

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A full 30 s after a transient loss stops playback, and the player reports "idle".
        idleMainLooper(30_000)
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState())
        assertEquals("idle", JsPromise().also { audio.getPlaybackState(it) }.await().value)

        play(4, "radio-worship")
        // play(4) makes a new focus request, so its listener is read again. A permanent loss stops
        // playback at once, and idleMainLooper() with 0 ms runs only tasks already due.
        audioManager.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        idleMainLooper()
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState())
        assertEquals("idle", JsPromise().also { audio.getPlaybackState(it) }.await().value)
    }

    @Test
    fun theNotificationShowsWhatPlaysAndGoesWhenItStops() {
        initializePlayer()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        play(3, "radio-live")
        // The notification shows the session's song title and artist. single() asserts there is
        // exactly one, and stop removes it.
        waitFor { notifications.allNotifications.any { it.extras.getString("android.title") == "Morning Light" } }
        assertEquals("The Examples", notifications.allNotifications.single().extras.getString("android.text"))

        JsPromise().also { audio.stop(it) }.await()
        waitFor { notifications.allNotifications.isEmpty() }
    }
}
