/*
 * Exposes the shared station service to React Native JavaScript as a native module. The module
 * registers itself as the service's delegate when it is constructed. JavaScript can fetch the
 * station list through a promise or trigger a refresh. Later list changes come back through the
 * delegate callback and are emitted as `onChange` events. Those events are sent only while the
 * listener count, kept by the event-emitter hooks, is above zero.
 */
package com.talvetix.klove.stations.module

import android.util.Log
import com.talvetix.klove.audio.models.NetworkChannel
import com.talvetix.klove.stations.StationService
import com.talvetix.klove.stations.StationServiceDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class StationServiceModule(private var reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), StationServiceDelegate {
    private val scope = MainScope()

    private val stationService: StationService

    init {
        Log.d(TAG, "Initializing Station Service Module")
        // MARK: Station Service
        stationService = StationService.getSharedInstance(reactContext)

        Log.d(TAG, "Adding Station Service Module as a delegate of `stationService`" )
        // Registering here means change callbacks can arrive before JavaScript subscribes; those
        // early updates are dropped by the listener-count check.
        stationService.addDelegate(this)
    }

    override fun getName(): String {
        return TAG
    }

    /* MARK: - Subscriptions */

    private var listenerCount = 0
    @ReactMethod
    fun addListener(eventName: String) {
        // Keep: Required for RN built in Event Emitter Calls.
        this.listenerCount += 1
    }

    /**
     * Subtracts the whole batch at once, so two addListener calls followed by removeListeners(2)
     * bring the count back to 0 and mute `onChange`.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
        // Keep: Required for RN built in Event Emitter Calls.
        this.listenerCount -= count
    }

    /* MARK: - React Methods */

    /**
     * Get the current stations
     *
     * Resolves the promise with an Array of serialized NetworkChannel objects
     * @returns The Job running the request
     */
    @ReactMethod
    fun getStations(promise: Promise): Job {
        // Runs on the main-thread scope and returns at once; the promise resolves only after the
        // service returns its stations.
        return scope.launch {
            Log.d(TAG, "calling `getStations`")
            val networkChannels: Array<NetworkChannel> = stationService.getStations()

            Log.d(TAG, "finished `getStations`")
            promise.resolve(serializeStations(networkChannels))
        }
    }

    /**
     * Refresh the stations from the provider
     */
    @ReactMethod
    fun refreshStations() {
        stationService.refreshStations()
    }

    // MARK: Serialization
    private fun serializeStations(stations: Array<NetworkChannel>): ReadableArray {
        // Optional fields are added only when non-null, so JavaScript sees them as missing keys
        // rather than nulls. The channel id, names, slug and all path fields are always written.
        val jsArray = Arguments.createArray()
        for (channel in stations) {
            val jsMap = Arguments.createMap()
            jsMap.putInt("channelId", channel.channelId)
            jsMap.putString("title", channel.title)
            jsMap.putString("streamName", channel.streamName)
            jsMap.putString("slug", channel.slug)
            channel.inactiveOn?.let { jsMap.putString("inactiveOn", it) }
            channel.imageName?.let { jsMap.putString("imageName", it) }
            channel.logoName?.let { jsMap.putString("logoName", it) }
            channel.headerImageName?.let { jsMap.putString("headerImageName", it) }
            channel.artistImageName?.let { jsMap.putString("artistImageName", it) }
            channel.darkArtistImageName?.let { jsMap.putString("darkArtistImageName", it) }
            jsMap.putString("imagePath", channel.imagePath)
            jsMap.putString("logoPath", channel.logoPath)
            jsMap.putString("headerImagePath", channel.headerImagePath)
            jsMap.putString("artistImagePath", channel.artistImagePath)
            jsMap.putString("darkArtistImagePath", channel.darkArtistImagePath)
            jsArray.pushMap(jsMap)
        }
        return jsArray
    }

    /**
     * Gets called when the station list changes.
     * Emits `onChange` only while JS listeners are registered.
     */
    override fun onStationsChanged(stations: Array<NetworkChannel>) {
        // A zero count means no JavaScript subscriber, so the list is not serialized or sent.
        if (listenerCount > 0) {
            Log.d(TAG, "firing `onChange` for the `Station Service`")
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("onChange", serializeStations(stations))
        }
    }

    companion object {
        /**
         * Also serves as the module name that JavaScript looks the module up by, since getName
         * returns it.
         */
        const val TAG = "StationServiceModule"
    }
}
