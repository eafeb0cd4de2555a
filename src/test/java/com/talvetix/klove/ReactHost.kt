package com.talvetix.klove

import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.talvetix.klove.stubs.AndroidKeyStoreStandIn
import com.talvetix.klove.stubs.ShadowReactContext
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The modules as React Native gets them from the app's package, with the device's keystore. */
fun reactModules(): List<NativeModule> {
    AndroidKeyStoreStandIn.install()
    ShadowReactContext.events.clear()
    return AppPackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
}

inline fun <reified T : NativeModule> List<NativeModule>.module(): T = filterIsInstance<T>().single()

fun idleMainLooper(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun emitted(name: String) = ShadowReactContext.events.filter { it.first == name }.map { it.second }
