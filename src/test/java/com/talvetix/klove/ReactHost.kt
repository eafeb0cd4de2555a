package com.talvetix.klove

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.talvetix.klove.asyncstorage.AsyncStorageService
import com.talvetix.klove.audio.module.AudioModule
import com.talvetix.klove.audio.service.PlaybackService
import com.talvetix.klove.stations.StationService
import com.talvetix.klove.stubs.AndroidKeyStoreStandIn
import com.talvetix.klove.stubs.ShadowReactContext
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An app start: no shared services yet, the device's keystore, and no events sent to JS. */
fun appStart() {
    AndroidKeyStoreStandIn.install()
    AsyncStorageService.shared = null
    StationService.shared = null
    ShadowReactContext.events.clear()
}

/**
 * The modules as React Native gets them from the app's package, by default at an app start; started
 * later, they share the services that are running.
 */
fun reactModules(atAppStart: Boolean = true): List<NativeModule> {
    if (atAppStart) appStart()
    return AppPackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
}

inline fun <reified T : NativeModule> List<NativeModule>.module(): T = filterIsInstance<T>().single()

fun idleMainLooper(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun ReadableArray.maps(): List<ReadableMap> = (0 until size()).map { getMap(it) }

fun emitted(name: String) = ShadowReactContext.events.filter { it.first == name }.map { it.second }

/** A JS promise, settled as JS sees it: the resolved value or the rejection's code. */
class JsPromise(private val onSettled: (JsPromise) -> Unit = {}) : PromiseImpl(null, null) {
    var settled = false
    var value: Any? = null
    var rejection: String? = null

    override fun resolve(value: Any?) {
        check(!settled) { "settled twice" }
        settled = true
        this.value = value
        onSettled(this)
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        check(!settled) { "settled twice" }
        settled = true
        rejection = code
        onSettled(this)
    }
}

/** Runs the main looper, the clock going on, until the condition holds, or fails after the given time. */
fun waitFor(millis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $millis ms" }
        idleMainLooper(10)
        Thread.sleep(5)
    }
}

fun JsPromise.await(): JsPromise = also { waitFor { settled } }

/**
 * Calls initializePlayer as JS does, the system binding PlaybackService (making it unless it runs),
 * and waits until the promise resolves, the module then having it.
 */
fun AudioModule.initializePlayerOnService(
    service: PlaybackService = Robolectric.buildService(PlaybackService::class.java).create().get(),
): PlaybackService {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.onBind(Intent()))
    check(JsPromise().also { initializePlayer(it) }.await().rejection == null)
    return service
}
