/*
 * Gives React Native the app's four native modules, each built on the ReactApplicationContext it
 * passes in, and no view managers.
 */
package com.talvetix.klove

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.talvetix.klove.asyncstorage.module.AsyncStorageModule
import com.talvetix.klove.audio.module.AudioModule
import com.talvetix.klove.backgroundtimer.BackgroundTimerModule
import com.talvetix.klove.stations.module.StationServiceModule

/**
 * Hands the app's native modules to React Native.
 */
class AppPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Each call creates new module instances. The tests pick modules out by type with
        // module(), which requires exactly one instance of each class in this list.
        return listOf(
            AudioModule(reactContext),
            AsyncStorageModule(reactContext),
            BackgroundTimerModule(reactContext),
            StationServiceModule(reactContext)
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        // The app has no native UI components, so React Native gets an empty list of view
        // managers.
        return emptyList()
    }
}
