/*
 * Plays radio streams with ExoPlayer as a media browser service. Stations are exposed to browser
 * clients such as Android Auto, and a local binder serves other clients. Player and focus state
 * are mirrored to a MediaSession and to React Native events. play() sets the channel and then, in
 * a main-thread coroutine, fetches a stream URL, requests audio focus, queues an HLS item and
 * publishes STATE_PLAYING. The player listener turns callbacks into JavaScript events, shows or
 * hides the notification, and starts recently played lookups through publishMetadata. Audio focus
 * changes pause playback, schedule a delayed stop, resume or restart. A posted notification
 * promotes the service to the foreground; a cancelled one stops it unless the stop is temporary.
 */
package com.talvetix.klove.audio.service

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.talvetix.klove.MainActivity
import com.talvetix.klove.R
import com.talvetix.klove.audio.api.StreamApi
import com.talvetix.klove.audio.models.NetworkChannel
import com.talvetix.klove.audio.models.State
import com.talvetix.klove.audio.models.UserLocation
import com.talvetix.klove.audio.utils.StorageHelper
import com.talvetix.klove.audio.utils.UserData
import com.talvetix.klove.stations.StationAssetContentProvider
import com.talvetix.klove.stations.StationService
import com.talvetix.klove.stations.StationServiceDelegate
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Youbora app names. play() picks the Android Auto name when isAndroidAuto is true; playUrl()
 * always reports the mobile name.
 */
const val NPAW_ANDROID_AUTO_APP_NAME = "Mobile (Android Auto)"
const val NPAW_MOBILE_APP_NAME = "Mobile (App)"

/**
 * Class helping to interact with the [PlaybackService].
 * Lets clients play, pause and stop a stream.
 */
class PlaybackService : MediaBrowserServiceCompat(), StationServiceDelegate {
    companion object {
        /**
         * onLoadChildren answers this id with a null result, but onGetRoot never hands it out
         * because it always returns EMF_MEDIA_ROOT_ID.
         */
        private const val EMF_EMPTY_MEDIA_ROOT_ID = "emf_empty_root"
        /**
         * The root whose children are the stations in autoStations.
         */
        private const val EMF_MEDIA_ROOT_ID = "emf_root"
        const val TAG = "PlaybackService"
        /**
         * Event names emitted to JavaScript by sendEvent. Their payloads are a player state value,
         * the stream URL, the recently played array and the new channel id.
         */
        const val EVENT_PLAYER_STATE = "onPlayerStateChanged"
        const val EVENT_STREAM_DATA = "onStreamData"
        const val EVENT_METADATA = "onMetadataReceived"
        const val EVENT_CHANNEL_CHANGED = "onChannelChanged"
        /**
         * Extras keys placed on every browsable station item built by createMediaItem.
         */
        const val STATION_ID = "com.talvetix.klove.STATION_ID"
        const val STATION_TITLE = "com.talvetix.klove.STATION_TITLE"
    }

    /**
     * Returned from onBind to every client that isn't a media browser.
     */
    private val binder: PlaybackBinder = PlaybackBinder()

    /**
     * Set by the station load in onCreate, by play() and by resumeLastChannel(). Reading it
     * earlier, which play() does first, throws UninitializedPropertyAccessException.
     */
    internal lateinit var channel: NetworkChannel
    private var sourceUrl: String? = null
    /**
     * Runs on the main dispatcher with a supervisor job. Launched work therefore runs on the main
     * thread, where the player is used, and one failed child doesn't cancel the others. The scope
     * is cancelled in onDestroy.
     */
    private val scope: CoroutineScope = MainScope()
    /**
     * Guards startForeground so it runs once until the notification is cancelled, which resets the
     * flag.
     */
    private var isForegroundService = false
    /**
     * While this is null, sendEvent does nothing and refreshNPAW creates no Youbora plugin.
     */
    var reactContext: ReactContext? = null
    internal val usableContext: Context
        get() = reactContext ?: baseContext
    /**
     * True only during a transient focus loss. In that state a pause keeps the media item for
     * resuming, and a cancelled notification doesn't stop the service.
     */
    private var isTemporaryStop: Boolean = false

    private lateinit var notificationManager: NotificationManager
    /**
     * The 30-second stop scheduled on a transient focus loss. It is cancelled when focus returns
     * or is requested again.
     */
    private var stopJob: Job? = null
    private var afChangeListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * Set only on API 26 and later; releaseAudioFocus acts only when this is non-null.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private lateinit var audioManager: AudioManager
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    internal lateinit var mediaSession: MediaSessionCompat
    /**
     * Created once by refreshNPAW, after a reactContext exists.
     */
    private var youboraPlugin: Plugin? = null
    private lateinit var appName: String

    /**
     * Null until stations load. More than one entry enables the skip actions published by
     * updateSessionState.
     */
    internal var autoStations: List<NetworkChannel>? = null
    /**
     * The last state built by updateSessionState, first set by the STATE_NONE call in onCreate.
     * setAutoStations and updateSessionStateWithNonFatalError read it, so they must not run before
     * that call.
     */
    private lateinit var playbackState: PlaybackStateCompat
    private lateinit var stationService: StationService

    /**
     * StationService delegate callback. It converts the array, then republishes the session state
     * and the browser children.
     */
    override fun onStationsChanged(stations: Array<NetworkChannel>) {
        Log.d(TAG, "Updating `autoStations` with the new stations.")
        setAutoStations(stations.asList())
    }

    /**
     * Passed to the player with focus handling turned off, because the service requests and reacts
     * to audio focus itself.
     */
    private val playbackAudioAttributes = AudioAttributes
        .Builder()
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build()

    private val playerListener: Player.Listener = object : Player.Listener {
        // The id whose recently played data was last requested. It prevents repeat lookups for
        // frames of the same track and is cleared when the player is fully stopped.
        var lastAttemptedId: String? = null

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Map the player state to the app's state
            val state = when (playbackState) {
                Player.STATE_BUFFERING -> State.Buffering
                Player.STATE_ENDED -> State.Stopped
                Player.STATE_IDLE -> State.Idle
                Player.STATE_READY -> State.Ready
                else -> State.Stopped
            }

            // The notification is hidden on every state except buffering; onIsPlayingChanged shows
            // it again once playback actually starts.
            if (state != State.Buffering) {
                notificationManager.hideNotification()
            }

            Log.d(TAG, "PlayerState: $state")
            sendEvent(EVENT_PLAYER_STATE, state.value)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                Log.d(TAG, "PlayerState: Playing")
                // Rebinding the player makes the notification reappear after an earlier hide.
                notificationManager.showNotificationForPlayer(player)
                sendEvent(EVENT_PLAYER_STATE, State.Playing.value)
            } else {
                Log.d(TAG, "PlayerState: Paused")
                sendEvent(EVENT_PLAYER_STATE, State.Paused.value)

                // Outside a transient focus loss, any pause fully stops the player and clears the
                // item. The next play then fetches a fresh stream URL, and the same track's
                // metadata is fetched again.
                if (!isTemporaryStop) {
                    // Stop the player to ensure its resources are released.
                    player.stop()
                    player.clearMediaItems()
                    lastAttemptedId = null
                }
            }
        }

        // On BEHIND_LIVE_WINDOW the current channel is replayed. play() sees the same channel with
        // an inactive player, clears items and requests a new stream URL. Other errors only emit
        // Error.
        override fun onPlayerError(error: PlaybackException) {
            Log.w(TAG, "Player Error: ${error.errorCodeName} (${error.errorCode})")
            sendEvent(EVENT_PLAYER_STATE, State.Error.value)
            if (error.errorCode ==
                PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                Log.d(TAG, "Player is too far behind live, reinitializing stream position")
                play(this@PlaybackService.channel)
            }
        }

        // Extracts the track id, title and artist from ID3 frames, skips stream breaks, and
        // requests recently played data once per new id.
        override fun onMetadata(metadata: Metadata) {
            Log.d(TAG, "Raw Meta: $metadata")
            var title: String? = null
            var id: String? = null
            var artist: String? = null
            var receivedValidEvent = false

            // First get raw values sent by the stream request
            for (entryIndex in 0 until metadata.length()) {
                val entry = metadata[entryIndex]

                // TUID gives the id; TPE1, TP1 and TOPE give the artist; TIT2 and TT2 give the
                // title, which is skipped when empty.
                if (entry is TextInformationFrame) {
                    when (entry.id.uppercase()) {
                        "TUID" -> {
                            id = entry.value
                        }
                        "TPE1",
                        "TP1",
                        "TOPE" -> {
                            artist = entry.value
                        }
                        "TIT2",
                        "TT2" -> {
                            if (entry.value.isNotEmpty()) {
                                title = entry.value
                                receivedValidEvent = true
                            } else {
                                continue
                            }
                        }
                        else -> continue
                    }
                } else if (entry is UrlLinkFrame) {
                    when (entry.id.uppercase()) {
                        "WXXX" -> {
                            // A WXXX URL becomes the id only if no TUID frame came earlier in the
                            // list; a later TUID overwrites it.
                            if (id == null) id = entry.url
                        }
                        else -> continue
                    }
                } else {
                    continue
                }
                // Reached only for recognised frames, so an artist-only frame also counts. Unknown
                // frames and empty titles continue past this line.
                receivedValidEvent = true
            }

            if (!receivedValidEvent) return

            // If the id is a UUID then keep the stream going.
            // If not then assume it's a stream break.
            try {
                // A null id throws, and a non-UUID id such as a WXXX URL fails to parse, so both
                // are treated as a break.
                UUID.fromString(id)
            } catch (_: Exception) {
                Log.d(TAG, "Detected stream break.")
                return
            }

            // Null parts are interpolated as the text null; for example, a missing artist gives
            // Song-null.
            youboraOptions.setContentTitle("$title-$artist")
            youboraOptions.setContentId(id.toString())
            youboraOptions.setContentBitrate(player.audioFormat?.bitrate?.toLong())

            // The lookup runs in the service scope. lastAttemptedId is updated before the lookup
            // starts, so a failed lookup is not retried for the same id.
            if (lastAttemptedId != id) {
                lastAttemptedId = id
                Log.d(TAG, "Fetching data for id: $id - title: $title - artist: $artist")
                scope.launch {
                    publishMetadata(id, title, artist)
                }
            }
        }
    }

    /**
     * Created on first access, which is the showNotificationForPlayer call in onCreate. Audio
     * becoming noisy pauses playback, and the network wake mode keeps the CPU and Wi-Fi awake
     * while streaming.
     */
    private val player: ExoPlayer by lazy {
        ExoPlayer.Builder(this).build().apply {
            setAudioAttributes(playbackAudioAttributes, false)
            setHandleAudioBecomingNoisy(true)
            setWakeMode(C.WAKE_MODE_NETWORK)
            addListener(playerListener)
            setPlaybackSpeed(1f)
        }
    }

    /**
     * A single options object shared by play(), playUrl(), onMetadata and refreshNPAW; the plugin
     * is built from it.
     */
    private val youboraOptions: Options = Options()

    override fun onCreate() {
        Log.d(TAG, "onCreate")
        super.onCreate()

        appName = baseContext.getString(R.string.app_name)
        // The channel id used as the start channel once stations load, chosen by app name.
        val defaultChannelId = if (appName == "K-LOVE") 5 else 3

        // MainScope dispatches this body after onCreate returns. stationService and playbackState,
        // assigned further down, are therefore initialised when it runs.
        scope.launch {
            // Load the stations if the station service hasn't delivered them yet.
            if (autoStations == null) {
                onStationsChanged(stationService.getStations())
            }

            // If no station has the default id, channel stays unset until play() or
            // resumeLastChannel() sets it.
            autoStations?.let { stations ->
                stations.firstOrNull { it.channelId == defaultChannelId }?.let { channel = it }
            }
        }

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        var flag = PendingIntent.FLAG_UPDATE_CURRENT
        // The immutable flag is required from Android 12 and is available from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }

        // Create a new MediaSession.
        val activityIntent = Intent(this, MainActivity::class.java)
        val activityPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, flag)
        mediaSession = MediaSessionCompat(baseContext, TAG).apply {
            setSessionActivity(activityPendingIntent)
            // Media buttons, Android Auto and other controllers act through AudioServiceCallback.
            setCallback(AudioServiceCallback())
            isActive = true
        }
        // Publishing the token lets browser clients connect to this session.
        sessionToken = mediaSession.sessionToken

        // Update state
        updateSessionState(PlaybackStateCompat.STATE_NONE)
        stationService = StationService.getSharedInstance(this)
        stationService.addDelegate(this)
        // The notification reads its title and artwork from this session's metadata.
        notificationManager = NotificationManager(this, mediaSession.sessionToken, PlayerNotificationListener())
        youboraOptions.setAccountCode("YOUBORA_ACCOUNT_CODE")
        youboraOptions.setUserType("Unregistered")
        youboraOptions.setAutoDetectBackground(false)
        youboraOptions.setAppReleaseVersion("2000000309")
        // The first access to player, which builds it.
        notificationManager.showNotificationForPlayer(player)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        // Routes media button intents to the session callback. START_STICKY asks the system to
        // recreate the service if it is killed.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return Service.START_STICKY
    }

    /**
     * Media browser clients get the framework binder; every other intent, including null, gets
     * PlaybackBinder.
     */
    override fun onBind(intent: Intent?): IBinder {
        return when {
            SERVICE_INTERFACE == intent?.action -> super.onBind(intent)!!
            else -> binder
        }
    }

    /**
     * Swiping the task away stops the player directly. Unlike stop(), this keeps audio focus and
     * leaves the session active.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        // Stop playing
        player.stop()
        player.clearMediaItems()
    }

    /**
     * Every caller gets the station root, whatever its package or uid.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        Log.d(TAG, "onGetRoot called")
        return BrowserRoot(EMF_MEDIA_ROOT_ID, null)
    }

    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        Log.d(TAG, "OnLoadChildren: parentMediaId = $parentId")
        // The empty root gives null, unknown ids give an empty list, and the station root gives
        // one item per station.
        if (parentId == EMF_EMPTY_MEDIA_ROOT_ID) {
            result.sendResult(null)
            return
        }

        // Unknown parents have no children
        if (parentId != EMF_MEDIA_ROOT_ID) {
            result.sendResult(ArrayList())
            return
        }

        // Build the station items of the root
        if (autoStations != null) {
            Log.d(TAG, "Building root items")
            val mediaItems: MutableList<MediaBrowserCompat.MediaItem> = ArrayList()
            for (channel in autoStations as List<NetworkChannel>) {
                val mediaItem = createMediaItem(channel)
                mediaItem?.let {
                    mediaItems.add(it)
                }
            }
            result.sendResult(mediaItems)
        } else {
            Log.d(TAG, "Channels not loaded yet...")
            result.sendResult(ArrayList())
        }
    }

    /**
     * The media id is the stream name, which onPlayFromMediaId matches back. A null imageName
     * throws at the !!, and the catch returns null, dropping that station.
     */
    private fun createMediaItem(station: NetworkChannel): MediaBrowserCompat.MediaItem? {
        return try {
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(station.streamName)
                .setTitle(station.title)
                .setExtras(
                    Bundle().apply {
                        putString(STATION_TITLE, station.title)
                        putInt(STATION_ID, station.channelId)
                    },
                )
                .setIconUri(getContentURIForImageName(station.imageName!!))
                .build()

            MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Cancelling the scope first keeps coroutines from touching the session and player released
     * below.
     */
    override fun onDestroy() {
        // Cancel any running child coroutines
        scope.cancel()

        // Set state and release
        mediaSession.isActive = false
        mediaSession.release()

        player.apply {
            removeListener(playerListener)
            release()
        }

        super.onDestroy()
    }

    /**
     * Republishing the current state refreshes the action set, since skip actions depend on the
     * station count. Browsers are then told to reload the root.
     */
    private fun setAutoStations(value: List<NetworkChannel>?) {
        autoStations = value
        updateSessionState(playbackState.state)
        if (value != null) {
            Log.d(TAG, "Notifying children of updates to stations.")
            notifyChildrenChanged(EMF_MEDIA_ROOT_ID)
        }
    }

    private fun getAlbumArtUri(streamName: String?): String {
        val mask = baseContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val stationName = streamName ?: appName.lowercase()
        return when (mask) {
            Configuration.UI_MODE_NIGHT_YES -> "https://cdn.radio-artwork.example/www/default-artwork/$stationName/album-md-dark.png"
            else -> "https://cdn.radio-artwork.example/www/default-artwork/$stationName/album-md.png"
        }
    }

    /**
     * A stored latitude override wins, and it requires a longitude override too. Otherwise, with
     * coarse permission, the last known GPS fix is used when GPS is enabled, else the network fix.
     * Having no fix returns null without trying the other provider.
     */
    private fun getLocationIfPossible(userData: UserData): UserLocation? {
        userData.latOverride?.let {
            return UserLocation(it, userData.lonOverride!!)
        }

        if (baseContext?.let {
                ActivityCompat.checkSelfPermission(it, Manifest.permission.ACCESS_COARSE_LOCATION)
            } ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val locationManager = baseContext?.getSystemService(LOCATION_SERVICE) as LocationManager
            val isGpsEnabled: Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isNetworkEnabled: Boolean = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            return when {
                isGpsEnabled -> locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                isNetworkEnabled -> locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                else -> null
            }?.let {
                UserLocation(it.latitude, it.longitude)
            }
        }

        // Permission is not granted
        return null
    }

    /**
     * Does nothing until a React context is attached.
     */
    internal fun sendEvent(eventName: String, params: Any?) {
        reactContext
            ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(eventName, params)
    }

    /**
     * Plays the provided Channel
     * @param channel the channel to play
     */
    fun play(channel: NetworkChannel, isAndroidAuto: Boolean = false) {
        // Reads the current channel, so this throws if it was never set.
        val sameChannel = this.channel.channelId == channel.channelId
        val isPlayerActive = (player.isPlaying || player.isLoading)

        if (isPlayerActive && sameChannel) {
            Log.d(TAG, "Channel is the same and the player is already playing so not changing.")
            return
        }
        Log.d(TAG, "Processing stream: ${channel.title} - ${channel.streamName} - ${channel.channelId}")
        this.channel = channel
        youboraOptions.setContentChannel(channel.title)
        youboraOptions.setAppName(if (isAndroidAuto) NPAW_ANDROID_AUTO_APP_NAME else NPAW_MOBILE_APP_NAME)
        // An active player is stopped through stop(), which also releases focus. Otherwise
        // clearing items keeps addMediaItem below from appending to an old item.
        if (isPlayerActive) {
            Log.d(TAG, "Stopping player because it is either playing or loading.")
            stop()
        } else {
            player.clearMediaItems()
        }

        // Only a change of channel writes placeholder metadata. Android Auto changes also persist
        // the channel id and notify JavaScript.
        if (!sameChannel) {
            if (isAndroidAuto) {
                StorageHelper.saveChannelId(baseContext, channel.channelId)
                sendEvent(EVENT_CHANNEL_CHANGED, channel.channelId)
            }
            Log.d(TAG, "Updating metadata from channel because it is different than before.")
            val artUri = getContentURIForImageName(channel.imageName!!).toString()
            val metadata = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, channel.title)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "You're listening to")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUri)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artUri)
                .build()
            mediaSession.setMetadata(metadata)
        }
        // The stream URL request and playback start run asynchronously, so play() returns before
        // they happen.
        scope.launch {
            // Get user info used in request
            val userData = StorageHelper.getUserData(usableContext)
            // refreshNPAW starts its own coroutine, so this doesn't wait for the plugin to be set
            // up.
            refreshNPAW(userData)
            val location = getLocationIfPossible(userData)

            // Without a location, both coordinates are sent as the text null, from toString on a
            // null Double.
            val params = mapOf(
                "encoding" to "hls",
                "platform" to "android",
                "network" to channel.streamName,
                "visitor_id" to userData.tealiumId,
                "session_id" to userData.sessionId,
                "longitude" to location?.longitude.toString(),
                "latitude" to location?.latitude.toString(),
            )

            // fetches stream information
            try {
                // Any failure here is only logged; no error state or event is sent, and nothing
                // plays.
                val stream = StreamApi.retrofitService.getStreamUrl(params)
                sourceUrl = stream.data.streamUrl
                Log.d(TAG, "Got stream url: $sourceUrl")
                sendEvent(EVENT_STREAM_DATA, sourceUrl)
                // The returned flag isn't checked, so playback starts whether or not focus is
                // granted.
                requestAudioFocus()
                // An HLS item whose live configuration lets the player run at up to 1.04x to catch
                // up with the live edge.
                val mediaItem = MediaItem.Builder()
                    .setUri(sourceUrl)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .setLiveConfiguration(
                        MediaItem.LiveConfiguration.Builder()
                            .setMaxPlaybackSpeed(1.04f)
                            .build(),
                    )
                    .build()
                player.addMediaItem(mediaItem)
                player.prepare()
                player.play()
                // This publishes a playing session state with the playing action set.
                updateSessionState(PlaybackStateCompat.STATE_PLAYING)
            } catch (e: Exception) {
                Log.w(TAG, "Caught error while streaming. ${e.message}")
            }
        }
    }

    /**
     * Plays a URL directly without the stream API: hooks as MP3, anything else as HLS. It sets
     * metadata at once with the light default artwork, keeps the current channel, and doesn't
     * publish STATE_PLAYING.
     */
    fun playUrl(audioUrl: String, songTitle: String, artistName: String, isHook: Boolean) {
        Log.d(TAG, "Process hook file: $audioUrl")

        if (player.isPlaying || player.isLoading) {
            stop()
        } else {
            player.clearMediaItems()
        }

        youboraOptions.setContentTitle("$songTitle-$artistName")
        youboraOptions.setAppName(NPAW_MOBILE_APP_NAME)

        // Focus is requested synchronously here, before the item is queued in the coroutine.
        requestAudioFocus()
        val stationName = appName.lowercase()
        val albumArt = "https://cdn.radio-artwork.example/www/default-artwork/$stationName/album-md.png"
        val metadataBuilder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArt)
            .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, albumArt)

        mediaSession.setMetadata(metadataBuilder.build())

        scope.launch {
            // Get user info used in request
            val userData = StorageHelper.getUserData(usableContext)
            refreshNPAW(userData)

            val mediaItem = MediaItem.Builder()
                .setMimeType(if (isHook) "audio/mpeg" else MimeTypes.APPLICATION_M3U8)
                .setUri(audioUrl)
                .build()
            player.addMediaItem(mediaItem)
            player.prepare()
            player.play()
        }
    }

    /**
     * Returns the launched Job. The username starts as the TID value and is replaced by the B2C
     * value, with Registered type, unless azureId is Unknown or aad. The plugin is built once and
     * bound to the player, only when a React context exists.
     */
    private fun refreshNPAW(userData: UserData) = scope.launch {
        youboraOptions.setUserAnonymousId("TID:${userData.tealiumId}")
        youboraOptions.setUsername("TID:${userData.tealiumId}")

        if ((userData.azureId != "Unknown" && userData.azureId != "aad")) {
            youboraOptions.setUsername("B2C:${userData.azureId}")
            youboraOptions.setUserType("Registered")
        }

        youboraOptions.setContentCustomDimension1(appName)
        youboraOptions.setContentCustomDimension2(userData.azureId)
        youboraOptions.setContentCustomDimension3(userData.tealiumId)

        reactContext?.let { reactContext ->
            if (youboraPlugin == null) {
                youboraPlugin = Plugin(youboraOptions, reactContext)
                youboraPlugin?.setActivity(reactContext.currentActivity)
                val adapter = Exoplayer2Adapter(player)
                youboraPlugin?.setAdapter(adapter)
            }
        }
    }

    /**
     * Stops the current stream permanently.
     */
    fun stop(abandonAudioFocus: Boolean = true) {
        Log.d(TAG, "Stopping stream.")
        player.stop()
        player.clearMediaItems()
        if (abandonAudioFocus) {
            releaseAudioFocus()

            isTemporaryStop = false
            mediaSession.isActive = false
        }
    }

    fun getPlaybackState(): Int {
        // Returns ExoPlayer STATE_ constants, not PlaybackStateCompat values.
        return player.playbackState
    }

    fun getVolume(): Int {
        // The music stream volume index, from zero up to the device's maximum; it is not a
        // percentage.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    /**
     * Class used to actually control the player
     */
    private inner class AudioServiceCallback : MediaSessionCompat.Callback() {
        override fun onPrepare() {
            logDebug("onPrepare")
            super.onPrepare()
        }

        /**
         * Play without a target resumes the stored last channel and treats it as an Android Auto
         * request.
         */
        override fun onPlay() {
            logDebug("onPlay")
            scope.launch {
                resumeLastChannel()
            }
        }

        /**
         * The position of the current channel in autoStations, matched by channelId. It is null
         * when stations aren't loaded or the channel isn't listed.
         */
        private fun getCurrentChannelIndex(): Int? {
            return this@PlaybackService.autoStations?.let { stations ->
                val currentChannel = stations.firstOrNull { it.channelId == channel.channelId }

                currentChannel?.let {
                    stations.indexOf(it)
                }
            }
        }

        override fun onSkipToNext() {
            logDebug("onSkipToNext")

            autoStations?.let { stations ->
                getCurrentChannelIndex()?.let { index ->
                    if (stations.size > 1) {
                        when {
                            index + 1 >= stations.size -> play(stations[0], true)
                            else -> play(stations[index + 1], true)
                        }
                        return
                    }
                }
            }

            // This is a problem if `autoStations` is null or if the index is null
            updateSessionStateWithNonFatalError()
        }

        override fun onSkipToPrevious() {
            logDebug("onSkipToPrevious");

            autoStations?.let { stations ->
                getCurrentChannelIndex()?.let { index ->
                    if (stations.size > 1) {
                        when (index) {
                            // Index 0 wraps to the last station.
                            0 -> play(stations[stations.size - 1], true)
                            else -> play(stations[index - 1], true)
                        }
                        return
                    }
                }
            }

            // This is a problem if `autoStations` is null or if the index is null
            updateSessionStateWithNonFatalError()
        }

        /**
         * Matches the stream name that createMediaItem uses as the media id. An unknown id, or
         * stations not yet loaded, returns without playing or reporting an error.
         */
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            logDebug("onPlayFromMediaId: $mediaId")
            mediaId?.let {
                autoStations?.let { stations ->
                    stations.firstOrNull { it.streamName == mediaId }?.let { station ->
                        play(station, true)
                    }
                    return
                }
            }
        }

        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            logDebug("onPlayFromSearch: $query");
            // Lower-cased so keyword checks ignore case; a null query becomes empty and matches
            // nothing.
            val searchQuery = query?.lowercase(Locale.getDefault()) ?: ""
            val extras = extras ?: Bundle()

            // Checked in order, and the first match wins. On K-LOVE, christmas 80s picks the
            // Christmas id before the 80s one, and 1970s matches 70. Other apps map only live.
            val mediaId = when {
                (appName == "K-LOVE" && (searchQuery.contains("christmas") || searchQuery.contains("xmas"))) -> {
                    "k-love-christmas"
                }
                (appName == "K-LOVE" && searchQuery.contains("birthday")) -> {
                    "k-love-bb"
                }
                (appName == "K-LOVE" && (searchQuery.contains("70") || searchQuery.contains("seventies"))) -> {
                    "k-love-70s"
                }
                (appName == "K-LOVE" && (searchQuery.contains("80") || searchQuery.contains("eighties"))) -> {
                    "k-love-80s"
                }
                (appName == "K-LOVE" && (searchQuery.contains("90") || searchQuery.contains("nineties"))) -> {
                    "k-love-90s"
                }
                (appName == "K-LOVE" && (searchQuery.contains("2000") || searchQuery.contains("two-thousand"))) -> {
                    "k-love-2000s"
                }
                (appName == "K-LOVE" && (searchQuery.contains("2010") || searchQuery.contains("twenty-ten"))) -> {
                    "k-love-2010s"
                }
                (appName == "K-LOVE" && searchQuery.contains("live")) -> {
                    "k-love"
                }
                (appName != "K-LOVE" && searchQuery.contains("live")) -> {
                    "air1"
                }
                else -> {
                    null // Query logic doesn't apply to this app.
                }
            }

            // A mapped id plays through onPlayFromMediaId; otherwise the last channel resumes.
            mediaId?.let { id ->
                onPlayFromMediaId(id, extras)
            } ?: run {
                onPlay() // Fallback on bare interaction.
            }
        }

        override fun onPause() {
            logDebug("onPause")
            // A pause fully stops playback and releases focus, so a later play fetches the stream
            // again.
            pauseStream()
        }

        override fun onStop() {
            logDebug("onStop")
            stopStream()
        }

        private fun stopStream() {
            stop()
            updateSessionState(PlaybackStateCompat.STATE_STOPPED)
        }

        private fun pauseStream() {
            stop()
            updateSessionState(PlaybackStateCompat.STATE_PAUSED)
        }

        private fun logDebug(message: String) {
            Log.d(TAG, "[AudioServiceCallback] $message")
        }
    }

    /**
     * Class handling the audio focus changes reported by the system.
     */
    internal inner class AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
        fun logDebug(message: String) {
            Log.d(TAG, "[AudioFocusListener] $message")
        }

        /**
         * Transient loss and ducking both pause and schedule the delayed stop. Gaining focus
         * resumes or restarts playback, and permanent loss stops it.
         */
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    logDebug("Audio focus lost temporarily")
                    // Set before pausing so onIsPlayingChanged keeps the media item.
                    isTemporaryStop = true
                    player.pause()
                    stopJob = scope.launch {
                        stopAfterAudioFocusLoss(this@PlaybackService)
                    }
                    updateSessionState(PlaybackStateCompat.STATE_PAUSED);
                }
                AudioManager.AUDIOFOCUS_GAIN,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                    logDebug("Audio focus gained")
                    isTemporaryStop = false
                    // A pending stop means the item is still queued, so play resumes it. Once the
                    // stop has run, focus is released and play() requests it again for a fresh
                    // stream.
                    if (stopJob?.isActive == true) {
                        logDebug("Stop task hasn't executed, resuming stream")
                        stopJob?.cancel()
                        player.play()
                        updateSessionState(PlaybackStateCompat.STATE_PLAYING)
                    } else if (!player.isPlaying) {
                        logDebug("Starting a fresh stream")
                        releaseAudioFocus()
                        play(this@PlaybackService.channel)
                    }
                }
                // stop() releases focus and deactivates the session.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    logDebug("Audio focus lost permanently")
                    isTemporaryStop = false
                    stop();
                    updateSessionState(PlaybackStateCompat.STATE_STOPPED);
                }
                else -> logDebug("Unhandled state: $focusChange")
            }
        }
    }

    /**
     * Returns whether focus was granted, and false on any exception. Each call registers a new
     * AudioFocusListener.
     */
    private fun requestAudioFocus(): Boolean {
        Log.d(TAG, "Requesting audio focus")
        return try {
            // Cancel a pending stop task before requesting focus again.
            if (stopJob?.isActive == true) {
                stopJob?.cancel()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Using modern API for audio focus")
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .apply {
                        setAudioAttributes(
                            android.media.AudioAttributes
                                .Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build(),
                        )
                        // Without delayed gain, the request is either granted or refused
                        // immediately.
                        setAcceptsDelayedFocusGain(false)
                    }
                    .setOnAudioFocusChangeListener(AudioFocusListener())
                    .build()
                val res: Int = audioManager.requestAudioFocus(audioFocusRequest!!)
                res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            } else {
                Log.d(TAG, "Using deprecated API for audio focus")
                afChangeListener = AudioFocusListener()
                val audioFocusRequestResult = audioManager.requestAudioFocus(
                    afChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
                audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            }
        } catch (err: Exception) {
            Log.e(TAG, "Failed to get audio focus. Reason: ${err.message}")
            false
        }
    }

    /**
     * Does nothing when no API 26+ request was stored.
     */
    private fun releaseAudioFocus() {
        audioFocusRequest?.let {
            Log.d(TAG, "Releasing audio focus")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(it)
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(afChangeListener)
            }
        }
    }

    /**
     * Updates the playback state of the mediaSession with a non-fatal error.
     * i.e. Android Auto not being able to skip forward.
     */
    fun updateSessionStateWithNonFatalError() {
        // Copies the last published state and adds the error. The stored playbackState isn't
        // replaced, so the next updateSessionState clears the error.
        Log.d(TAG, "Update session state with non fatal error")
        with(
            PlaybackStateCompat.Builder(playbackState),
        ) {
            setErrorMessage(
                PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED,
                "The provided operation is not supported.",
            )
            mediaSession.setPlaybackState(build())
        }
    }

    fun updateSessionState(state: Int) {
        Log.d(TAG, "Update session state: $state");
        val stateBuilder = PlaybackStateCompat.Builder()
        // Skip actions are offered only with more than one station.
        val hasMultipleAndroidAutoStreams = autoStations?.let { it.size > 1 } ?: false
        val available = if (hasMultipleAndroidAutoStreams) {
            PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
        } else {
            PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
        }
        // Only PLAYING reports speed 1 and the STOP and PAUSE actions; the other listed states
        // offer PLAY at speed 0. Unlisted states such as BUFFERING publish a builder with no state
        // or actions set.
        when (state) {
            PlaybackStateCompat.STATE_PAUSED -> {
                with(stateBuilder) {
                    setActions(available)
                    setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
                }
            }
            PlaybackStateCompat.STATE_STOPPED -> {
                with(stateBuilder) {
                    setActions(available)
                    setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
                }
            }
            PlaybackStateCompat.STATE_PLAYING -> {
                with(stateBuilder) {
                    setActions(
                        if (hasMultipleAndroidAutoStreams) (
                            PlaybackStateCompat.ACTION_PLAY_PAUSE or
                                PlaybackStateCompat.ACTION_STOP or
                                PlaybackStateCompat.ACTION_PAUSE or
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                            ) else
                            (
                                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                                    PlaybackStateCompat.ACTION_STOP or
                                    PlaybackStateCompat.ACTION_PAUSE or
                                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                                    PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                                ),
                    )
                    setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                }
            }
            PlaybackStateCompat.STATE_NONE -> {
                with(stateBuilder) {
                    setActions(available)
                    setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
                }
            }
            PlaybackStateCompat.STATE_ERROR -> {
                with(stateBuilder) {
                    setActions(available)
                    setErrorMessage(
                        PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED,
                        "The provided operation is not supported.",
                    )
                    setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
                }
            }
            else -> {}
        }
        // Stored so that setAutoStations and the non-fatal error path can build on it.
        playbackState = stateBuilder.build()
        mediaSession.setPlaybackState(playbackState)
    }

    /**
     * Listener used by the notification manager to handle updates
     */
    private inner class PlayerNotificationListener : PlayerNotificationManager.NotificationListener {

        override fun onNotificationPosted(
            notificationId: Int,
            notification: Notification,
            ongoing: Boolean,
        ) {
            // Only an ongoing notification promotes the service, and only once until cancellation.
            // startForegroundService also marks the service as started.
            if (ongoing && !isForegroundService) {
                try {
                    ContextCompat.startForegroundService(
                        baseContext,
                        Intent(baseContext, this@PlaybackService.javaClass),
                    )

                    startForeground(notificationId, notification)
                    isForegroundService = true
                } catch (err: Exception) {
                    Log.w(TAG, "Failed to start notification ${err.message}")
                }
            }
        }

        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            // During a transient focus loss the service stays in the foreground. Otherwise it
            // leaves the foreground, removes the notification and stops itself.
            if (!isTemporaryStop) {
                stopForeground(true)
                isForegroundService = false
                stopSelf()
            }
        }
    }

    /**
     * Binder giving clients access to the [PlaybackService] and its public functions.
     */
    inner class PlaybackBinder : Binder() {
        /**
         * Gives bound clients the service instance, so they can call play, stop and the other
         * public methods.
         */
        val service: PlaybackService
            get() = this@PlaybackService
    }

    /**
     * Resolves a station image name to a content URI from the station asset provider.
     */
    internal fun getContentURIForImageName(imageName: String): Uri {
        return StationAssetContentProvider.getURIForFilename(imageName)
    }
}
