package com.talvetix.klove.audio.module

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.talvetix.klove.audio.models.State
import com.talvetix.klove.audio.service.PlaybackService
import com.talvetix.klove.stations.StationService
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.exoplayer2.Player
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Manages the interaction between the React Native application and the PlaybackService.
 * Handles the setup and control of audio playback based on station IDs.
 */
class AudioModule(private var reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ServiceConnection {
    private lateinit var playbackService: PlaybackService
    /**
     * Every React method and both connection callbacks launch here on the main dispatcher, so
     * isServiceBound and playbackService are only read and written from one thread.
     */
    private val scope = MainScope()
    private var isServiceBound = false
    /** The initializePlayer call that resolves on the first connection, while the service binds. */
    private var initializePromise: Promise? = null
    private var player: Player? = null
    private val stationService = StationService.getSharedInstance(reactContext)

    companion object {
        const val TAG = "AudioModule"
    }

 /**
 * Initializes the audio player by starting and binding the PlaybackService.
 * @param promise The promise to resolve once the service is connected, or to reject if the player
 * has already been initialized or the service could not be started.
 */
@ReactMethod
fun initializePlayer(promise: Promise) = scope.launch {
    // This flag turns true only after onServiceConnected's launched block has run, not when
    // bindService returns; until then initializePromise is set.
    if (isServiceBound || initializePromise != null) {
        Log.d(TAG, "Player already initialized")
        promise.reject("player_already_initialized", "The player has already been initialized via setupPlayer.")
        return@launch
    }

    Log.d(TAG, "Initializing audio player")
    try {
        val intent = Intent(reactContext, PlaybackService::class.java)
        // Starting the service as well as binding it keeps it running on its own, apart from this
        // binding.
        reactContext.startService(intent)

        // Bind to the service
        reactContext.bindService(intent, this@AudioModule, Context.BIND_AUTO_CREATE)
        initializePromise = promise

    } catch (e: Exception) {
        Log.w(TAG, "Failed to start PlaybackService. Reason: ${e.message}")
        promise.reject("player_initialization_failed", "Failed to start PlaybackService. Reason: ${e.message}", e)
    }
}


    /**
     * Plays the audio stream corresponding to the specified station ID.
     * @param channelId The channel ID of the station to play.
     * @param promise The promise to resolve or reject based on the playback result.
     */
    @ReactMethod
    fun play(channelId: Int, promise: Promise) = scope.launch {
        // When this returns true the promise has already been rejected, so it must not be settled
        // again.
        if (verifyServiceBoundOrReject(promise)) return@launch

        val channels = stationService.getStations()

        // Find the channel with the matching id

    val channel = channels.firstOrNull { it.channelId == channelId }

            // An unknown channelId plays nothing, yet the promise is still resolved.
            if (channel != null) {
                playbackService.play(channel)
            }

        promise.resolve(null)
    }

    /**
     * Plays a URL from a React Native function call.
     * @param hookUri The URI of the hook to play.
     * @param isHook Whether the URI is a hook or a full song.
     * @param promise The promise to resolve or reject based on the playback result.
     */
    @ReactMethod
    fun playUrl(hookUri: String, songTitle: String, artistName:String, isHook: Boolean, promise: Promise) = scope.launch {
        if (verifyServiceBoundOrReject(promise)) return@launch

        playbackService.playUrl(hookUri, songTitle, artistName, isHook)
        promise.resolve(null)
    }

    /**
     * Stops the audio playback.
     * @param promise The promise to resolve or reject based on the operation result.
     */
    @ReactMethod
    fun stop(promise: Promise) = scope.launch {
        if (verifyServiceBoundOrReject(promise)) return@launch

        playbackService.stop()
        promise.resolve(null)
    }

    /**
     * Retrieves the current state of the audio player.
     * @param promise The promise to resolve with the current player state.
     */
    @ReactMethod
    fun getPlaybackState(promise: Promise) = scope.launch {
        if (verifyServiceBoundOrReject(promise)) return@launch

        val playbackState = playbackService.getPlaybackState()
        // Both idle and ended report Idle; any other value reports Stopped.
        val state = when (playbackState) {
            Player.STATE_IDLE -> State.Idle
            Player.STATE_BUFFERING -> State.Buffering
            Player.STATE_READY -> State.Ready
            Player.STATE_ENDED -> State.Idle
            else -> State.Stopped
        }

        promise.resolve(state.value)
    }

    /**
     * Retrieves the current volume level of the player.
     * @param promise The promise to resolve with the current volume level.
     */
    @ReactMethod
    fun getVolume(promise: Promise) = scope.launch {
        if (verifyServiceBoundOrReject(promise)) return@launch

        val volume = playbackService.getVolume()
        promise.resolve(volume)
    }

    /**
     * Verifies that the service is bound; rejects the promise if not.
     * @param promise The promise to reject if the service is not bound.
     * @return True if the service is not bound, false otherwise.
     */
    private fun verifyServiceBoundOrReject(promise: Promise): Boolean {
        // Returning true means "rejected, stop here", which reads inverted next to the name.
        if (!isServiceBound) {
            promise.reject("player_not_initialized", "The player is not initialized. Call initializePlayer first.")
            return true
        }
        return false
    }

    /**
     * Handles the service connection event.
     * @param name The component name of the service.
     * @param service The binder object returned by the service.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        scope.launch {
            // The service instance is captured only on the first connection; a later reconnect
            // keeps that instance and only restores the bound flag.
            if (!::playbackService.isInitialized) {
                val binder = service as PlaybackService.PlaybackBinder
                playbackService = binder.service

                playbackService.reactContext = reactContext
            }

            isServiceBound = true
            initializePromise?.resolve(null)
            initializePromise = null
        }
    }

    /**
     * Handles the service disconnection event.
     * @param name The component name of the service.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        scope.launch {
            // playbackService keeps its last instance here; only the flag blocks calls until the
            // service connects again.
            isServiceBound = false
        }
    }

    /**
     * Unbinds the service when React Native destroys this module, as on a reload, then ends the
     * scope. The service keeps running, since initializePlayer also started it.
     */
    override fun invalidate() {
        scope.launch {
            if (::playbackService.isInitialized || initializePromise != null) reactContext.unbindService(this@AudioModule)
        }.invokeOnCompletion { scope.cancel() }
    }

    /**
     * Gets the name of the module as seen from JavaScript.
     * @return The name of the module.
     */
    override fun getName(): String {
        // JavaScript looks the module up by this string, so renaming it breaks the callers there.
        return "AudioModule"
    }
}
