/*
 * Drives the app's native modules through one scripted session, first as JS calls them and then as
 * Android Auto sends commands, and prints every promise result, every event sent to JS and the
 * media session's state. Every step waits through waitFor or idleMainLooper before the next one
 * starts, so the order of calls matters. Storage, timers and stations come first.
 * initializePlayerOnService must run before play and before the MediaControllerCompat is built.
 * The Auto commands reuse the service it returned, and the NetworkServer started first answers the
 * station, stream and song requests until it is stopped at the end.
 */
package com.talvetix.klove

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import androidx.media.BrowserResult
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.talvetix.klove.asyncstorage.module.AsyncStorageModule
import com.talvetix.klove.audio.module.AudioModule
import com.talvetix.klove.backgroundtimer.BackgroundTimerModule
import com.talvetix.klove.stations.module.StationServiceModule
import com.talvetix.klove.stubs.NetworkServer
import com.talvetix.klove.stubs.ShadowReactContext
import com.talvetix.klove.stubs.ShadowSystemMediaSession
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: Robolectric plays the Android system, and this example plays the two other hosts, React
 * Native's JS side and Android Auto, against the replacement server for the network, printing what
 * each would see. Run it with `mvn test -Dtest=RadioExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class RadioExample {
    /**
     * Keys are PlaybackStateCompat state codes: STATE_NONE, STATE_STOPPED, STATE_PAUSED,
     * STATE_PLAYING and STATE_ERROR. A state outside these, or no state at all, prints as "null"
     * in session().
     */
    private val stateNames = mapOf(0 to "none", 1 to "stopped", 2 to "paused", 3 to "playing", 7 to "error")

    /** Stations as their id and title, songs as their title and artist, anything else as it is. */
    private fun describe(value: Any?): Any? = if (value is ReadableArray && value.size() > 0) {
        // Only a non-empty array is mapped, so an empty array passes through unchanged. A map with
        // a "title" key counts as a station, and every other map counts as a song. For example,
        // {channelId: 3, title: "Live"} prints as "3:Live".
        value.maps().map {
            if (it.hasKey("title")) "${it.getInt("channelId")}:${it.getString("title")}" else "${it.getString("songTitle")} / ${it.getString("artistName")}"
        }
    } else value

    /** Calls a module's method as JS does and prints how its promise settles. */
    private fun js(call: String, method: (Promise) -> Unit) {
        // The callback prints at the moment the module settles the promise. await() then runs the
        // main looper until settled is true, so the next step never starts before this one
        // finishes. A promise that never settles fails waitFor's default 20 second limit.
        JsPromise { promise ->
            println("JS   $call -> " + (promise.rejection?.let { "rejected $it" } ?: "resolved ${describe(promise.value)}"))
        }.also(method).await()
    }

    @Test
    fun run() {
        val network = NetworkServer.start()
        println("App  ${RuntimeEnvironment.getApplication().javaClass.simpleName}, network at ${network.url}")
        val modules = reactModules()
        // This is set before any module call, so every event a module emits from here on is
        // printed. reactModules() has just cleared the earlier events.
        ShadowReactContext.listener = { name, body -> println("JS   event $name: ${describe(body)}") }
        val storage = modules.module<AsyncStorageModule>()
        val timers = modules.module<BackgroundTimerModule>()
        val stations = modules.module<StationServiceModule>()
        val audio = modules.module<AudioModule>()
        println("JS   modules: ${modules.map { it.name }}")

        js("setItem('greeting', 'hello')") { storage.setItem("greeting", "hello", it) }
        js("getItem('greeting')") { storage.getItem("greeting", it) }
        // A key that was never set resolves rather than rejects; AsyncStorageModuleTest expects
        // null for it.
        js("getItem('missing')") { storage.getItem("missing", it) }
        js("setSecureItem('accessToken', 'token-123')") { storage.setSecureItem("accessToken", "token-123", it) }
        js("getSecureItem('accessToken')") { storage.getSecureItem("accessToken", it) }

        println("JS   setTimeout(1, 500)")
        timers.setTimeout(1, 500)
        // This advances the main looper's clock by the timeout's 500 ms, so a timer posted to that
        // looper comes due before the stations step.
        idleMainLooper(500)

        // The listener is registered before getStations, and the wait below ends only once at
        // least one onChange event has been recorded.
        stations.addListener("onChange")
        js("getStations()") { stations.getStations(it) }
        waitFor { emitted("onChange").isNotEmpty() }
        println("JS   refreshStations()")
        stations.refreshStations()
        idleMainLooper(100)

        // Before initializePlayer, getVolume rejects with "player_not_initialized", which is what
        // PlaybackServiceTest asserts for every audio call.
        js("getVolume() before initializePlayer()") { audio.getVolume(it) }
        println("JS   initializePlayer()")
        // This builds PlaybackService, registers its binder for bindService and waits for
        // initializePlayer to resolve. Only after that does service.sessionToken exist for the
        // controller, and the !! throws if it doesn't.
        val service = audio.initializePlayerOnService()
        val controller = MediaControllerCompat(service, service.sessionToken!!)
        // The check needs STATE_PLAYING plus at least one onStreamData event. Events are cleared
        // before each play, so it only reflects the current channel.
        fun playing() = controller.playbackState?.state == 3 && emitted("onStreamData").isNotEmpty()
        // PlaybackServiceTest maps these channels to the radio-live and radio-country streams.
        for (channelId in listOf(3, 7)) {
            ShadowReactContext.events.clear()
            js("play($channelId)") { audio.play(channelId, it) }
            // This also waits for onMetadataReceived, so getPlaybackState runs only after song
            // data has arrived for the channel.
            waitFor { playing() && emitted("onMetadataReceived").isNotEmpty() }
            js("getPlaybackState()") { audio.getPlaybackState(it) }
        }
        js("getVolume()") { audio.getVolume(it) }
        ShadowReactContext.events.clear()
        js("playUrl('${network.url}/hooks/1.mp3', 'Hook', 'Singer', true)") {
            audio.playUrl("${network.url}/hooks/1.mp3", "Hook", "Singer", true, it)
        }
        // The wait accepts either "playing" or "stopped", so it ends with whichever of the two the
        // player reports first for the hook.
        waitFor { emitted("onPlayerStateChanged").any { it == "playing" || it == "stopped" } }
        js("stop()") { audio.stop(it) }

        // auto sends commands named after session callbacks, such as onNext or onPause, to the
        // service's media session, with any arguments that follow.
        val auto = ShadowSystemMediaSession.of(service.mediaSession)
        fun session() = "session ${stateNames[controller.playbackState?.state]}, " +
            "${controller.metadata?.description?.title} / ${controller.metadata?.description?.subtitle}"
        // The arguments are the controlling package, uid 0 and no root hints. The returned root's
        // id is what onLoadChildren lists children for.
        val root = service.onGetRoot(ShadowSystemMediaSession.CONTROLLER_PACKAGE, 0, null)
        println("Auto root: ${root.rootId}")
        // sent stays null until onLoadChildren sends a result. The !! relies on the earlier steps
        // having already loaded the stations, whereas PlaybackServiceTest polls for this instead.
        val items = BrowserResult<List<MediaBrowserCompat.MediaItem>>().also { service.onLoadChildren(root.rootId, it) }.sent!!
        items.forEach { println("Auto item ${it.mediaId} '${it.description.title}' playable=${it.isPlayable} icon=${it.description.iconUri}") }
        // Each pair is a command and its arguments. onPlayFromMediaId takes a media id and an
        // extras bundle (null here), and args.take(1) prints only the first argument.
        for ((command, args) in listOf("onNext" to emptyList(), "onPlayFromMediaId" to listOf("radio-live", null), "onPause" to emptyList<Any?>())) {
            ShadowReactContext.events.clear()
            auto.command(command, *args.toTypedArray())
            // onPause is done once the state reaches STATE_PAUSED. The other two commands are done
            // once playing() holds again.
            waitFor { if (command == "onPause") controller.playbackState?.state == 2 else playing() }
            println("Auto $command${args.take(1)} -> ${session()}")
        }
        network.stop()
    }
}
