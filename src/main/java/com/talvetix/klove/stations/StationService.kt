package com.talvetix.klove.stations

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.net.toFile
import com.talvetix.klove.R
import com.talvetix.klove.audio.models.NetworkChannel
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.LinkedList
import java.util.Queue
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class StationService(context: Context, private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default) {
    companion object {
        internal var shared: StationService? = null
        const val TAG = "StationService"

        fun getSharedInstance(context: Context): StationService {
            if (shared != null) return shared!!
            shared = StationService(context)

            // The launched work is not awaited, so the instance is returned before it finishes.
            // Callers that need stations should use getStations, which suspends until they are
            // set.
            MainScope().launch(Dispatchers.Default) {  initializeSharedStations(context) }

            return shared!!
        }
    }

    // Properties for managing stations which is nullable and `set` functionality to update the delegates.
    private var stations: Array<NetworkChannel>? = null
        set(value) {
            field = value

            //  When the stations are set we also need to update the delegates with a filtered out `onStationsChanged`
            //  values.
            if (value == null) return

            Log.d(TAG, "Updating the delegates with the `onStationsChanged` values.")

            // removeAll drops every delegate for which the filter, built from the new array,
            // returns true.
            delegates.removeAll(StationServiceStationsNotifier(value))

            // Each queued waiter is removed before it runs, so it is resumed exactly once. A null
            // assignment returns earlier and leaves the waiters queued. getStations queues under
            // the same lock, so no waiter is queued after the drain.
            synchronized(initialCallbacks) {
                while (initialCallbacks.count() > 0) {
                    initialCallbacks.remove().invoke(value)
                }
            }
        }

    /**
     * The brand id is 1 only when the app name resource matches that exact string, and 2
     * otherwise. It selects the network in stationsURI.
     */
    private val brandId: Int = if (context.getString(R.string.app_name) == "K-LOVE") 1 else 2
    internal val client = OkHttpClient()
    private var delegates: MutableList<WeakReference<StationServiceDelegate>> = mutableListOf()
    private var initialCallbacks: Queue<(Array<NetworkChannel>) -> Unit> = LinkedList()
    private var activeResourceSet = mutableSetOf<String>()
    private var retryResourceSet = mutableSetOf<String>()
    // Initialization fills it on a background thread while asset coroutines read it on the main one.
    private var incompleteStations = Collections.synchronizedMap(mutableMapOf<Int, NetworkChannel>())
    private val saveMutex = Mutex()

    // Computed properties to determine directory paths.
    private val filesDirectoryURI = Uri.withAppendedPath(
        Uri.fromFile(context.filesDir),
        context.packageName
    )
    /**
     * The getter rebuilds the URI on each access. brandId is fixed, so the value never changes.
     */
    private val stationsURI get() = Uri.parse("${System.getProperty("radio.stationsApiUrl", "https://api.musicnetwork.example/music-player/v1")}/networks/$brandId")
    /**
     * The layout is filesDir/<packageName>/stations, with assets and station-list.json inside it.
     */
    private val stationsDirectoryURI = Uri.withAppendedPath(filesDirectoryURI, "stations")
    internal val assetsDirectoryURI = Uri.withAppendedPath(stationsDirectoryURI, "assets")
    private val stationJSONFileURI = Uri.withAppendedPath(stationsDirectoryURI, "station-list.json")

    internal enum class AssetType {
        STATION_IMAGES,
        LOGO_IMAGES,
        ARTIST_IMAGES,
        DARK_ARTIST_IMAGES,
        HEADER_IMAGES
    }

    init {
        val assetsFilesDirectory = assetsDirectoryURI.toFile()

        // mkdirs also creates the stations directory, which must exist before station-list.json or
        // copied defaults are written.
        if (! assetsFilesDirectory.exists()) { assetsFilesDirectory.mkdirs() }
    }

    // Utility functions

    /**
     * Get the uri for a filename within the station service's assets directory.
     *
     * @param filename The filename to append to the assets directory.
     *
     * @return The full URI path.
     */
    internal fun getURIForFilename(filename: String): Uri {
        return Uri.withAppendedPath(assetsDirectoryURI, filename)
    }

    /**
     * Convert an `AssetType` enum to its corresponding asset type string.
     *
     * @param assetType The `AssetType` enum to convert.
     *
     * @return The string representation of the asset type.
     */
    internal fun assetTypeToString(assetType: AssetType): String {
        // This must stay the exact inverse of assetTypeFromString. refreshStations round-trips
        // keys through both and force-unwraps the result.
        return when (assetType) {
            AssetType.STATION_IMAGES -> "station-images"
            AssetType.LOGO_IMAGES -> "logo-images"
            AssetType.ARTIST_IMAGES -> "artist-images"
            AssetType.DARK_ARTIST_IMAGES -> "dark-artist-images"
            AssetType.HEADER_IMAGES -> "header-images"
        }
    }

    /**
     * Convert a string representation of an asset type to an `AssetType` enum.
     *
     * @param assetTypeString The string representation of the asset type.
     *
     * @return The resolved `AssetType` enum or null.
     */
    private fun assetTypeFromString(assetTypeString: String): AssetType? {
        return when (assetTypeString) {
            "header-images" -> AssetType.HEADER_IMAGES
            "station-images" -> AssetType.STATION_IMAGES
            "artist-images" -> AssetType.ARTIST_IMAGES
            "dark-artist-images" -> AssetType.DARK_ARTIST_IMAGES
            "logo-images" -> AssetType.LOGO_IMAGES
            else -> null
        }
    }

    /**
     * Returns the string representation of the channel identifier and the asset type combined in the format,
     * "<channelId>|<assetType>", which is used as an identifier and a key.
     */
    private fun getResourceKey(channelId: Int, assetType: AssetType): String {
        // For example, channel 12 with LOGO_IMAGES gives "12|logo-images".
        return "$channelId|${assetTypeToString(assetType)}"
    }

    /**
     * Returns the remote location URI of an asset
     *
     * @param streamName The stream name of the station.
     * @param assetType The desired asset type.
     * @param size The desired size of the asset.
     *
     * @return The URI path for the asset.
     */
    private fun getAssetURI(streamName: String, assetType: AssetType, size: ImageSize = ImageSize.LARGE): Uri {
        // Only STATION_IMAGES honours size. The other types always use a fixed size.
        val imageCdnUrl = System.getProperty("radio.imageCdnUrl", "https://cdn.musicnetwork.example/www/default-artwork")
        return when (assetType) {
            // Station icon images
            AssetType.STATION_IMAGES -> {
                val albumName = "album-${imageSizeToString(size)}"
                Uri.parse("$imageCdnUrl/$streamName/$albumName.png")
            }
            // Station logos
            AssetType.LOGO_IMAGES -> {
                val albumName = "logo-${imageSizeToString(ImageSize.MEDIUM)}"
                Uri.parse("$imageCdnUrl/$streamName/$albumName.png")
            }
            // Artist images
            AssetType.ARTIST_IMAGES -> {
                val albumName = "artist-${imageSizeToString(ImageSize.EXTRA_LARGE)}"
                Uri.parse("$imageCdnUrl/$streamName/$albumName.png")
            }
            // Dark artist images
            AssetType.DARK_ARTIST_IMAGES -> {
                val albumName = "artist-${imageSizeToString(ImageSize.EXTRA_LARGE)}-dark"
                Uri.parse("$imageCdnUrl/$streamName/$albumName.png")
            }
            // Background header images for the player.
            AssetType.HEADER_IMAGES -> {
                val headerName = "background-${imageSizeToString(ImageSize.SMALL)}"
                Uri.parse("$imageCdnUrl/$streamName/$headerName.png")
            }
        }
    }

    // Delegate Related Methods

    /**
     * Add a delegate to the list of delegates.
     *
     * @param delegate The `StationServiceDelegate` to add.
     *
     * @return Void
     */
    fun addDelegate(delegate: StationServiceDelegate) {
        // Delegates are held weakly, so this list does not keep them alive. Cleared references
        // remain until a filter removes them.
        delegates.add(WeakReference(delegate))
    }

    /**
     * Remove a delegate from the list of delegates.
     *
     * @param delegate The `StationServiceDelegate` to remove.
     *
     * @return Void
     */
    fun removeDelegate(delegate: StationServiceDelegate) {
        delegates.removeAll(StationServiceRemoveDelegateFilter(delegate))
    }

    // Initialization Methods

    /**
     * Invokes initialization methods to gather all of the stations to be used by the application. First, the stations
     * are loaded from the file system or from the default stations contained in the `assets` folder. Afterwards the
     * stations are fetched from the API and their assets are loaded asynchronously.
     *
     * @return Void
     */
    suspend fun initializeStations(context: Context) {
        try {
            Log.d(TAG, "Attempting to fetch the stations from the filesystem.")

            // runCatching turns a missing or unreadable file into null, which falls back to the
            // bundled assets.
            val stations = runCatching { this.getStationsFromFileSystem() }.getOrNull()

            if (stations != null) {
                // The priority is set to the stored order. Assigning here runs the setter.
                this.stations = stations.mapIndexed { currentIndex, channel ->
                    channel.priority = currentIndex
                    channel
                }.toTypedArray()
            } else {
                Log.d(TAG, "No stations from the filesystem. Loading from `assets` folder.")

                val defaultStations = runCatching { this.fetchAndCopyDefaultStationsFromAssets(context) }.getOrNull()

                if (defaultStations != null) {
                    Log.d(TAG, "Setting stations from `asset` folder.")

                    this.stations = defaultStations.mapIndexed { currentIndex, channel ->
                        channel.priority = currentIndex
                        channel
                    }.toTypedArray()
                } else {
                    Log.d(TAG, "Unable to get the stations from the `asset` folder.")
                }
            }
            
            Log.d(TAG, "Getting stations from the API")
            // API channels are not published directly. Each one waits in incompleteStations until
            // all five of its assets arrive. If this call throws, the catch below only logs it, so
            // stations keep the disk or asset values. If those also failed, stations stay null and
            // getStations callers keep waiting.
            val apiStations = getStationsFromAPI()

            // The priority is the index in the API order. It overrides the disk order and later
            // drives the sort when completed stations are merged.
            for (currentIndex in 0 until apiStations.count())  {
                val channel = apiStations[currentIndex]
                val channelId = channel.channelId
                channel.priority = currentIndex

                // A channelId that appears twice in the response keeps only the later channel.
                incompleteStations[channelId] = channel

                // Kick off the asset retrieval from the API for every asset type.
                for (assetType in AssetType.values()) {
                    // This starts one coroutine per channel and asset type, five per channel, on
                    // the main scope. None is awaited, so this method returns before any asset
                    // arrives.
                    MainScope().launch { StationServiceInitializeStations(
                        service = this@StationService,
                        station = channel,
                        assetType = assetType
                    )() }
                }
            }
        } catch (e: Exception) {
            e.message?.let { Log.d(TAG, it) }
        }
    }

    /**
     * Returns the stations, suspending until they have been set if they are not available yet.
     */
    suspend fun getStations(): Array<NetworkChannel> {
        // The return inside let exits the function at once when stations are set. Otherwise the
        // call suspends until the stations setter drains the queue.
        return stations?.let { return it } ?: kotlin.run {
            suspendCoroutine<Array<NetworkChannel>> {
                // The stations may have been set since the check above; then the drain is over.
                synchronized(initialCallbacks) {
                    stations?.let(it::resume) ?: initialCallbacks.offer(StationServiceGetStationsCallback(it))
                }
            }
        }
    }

    // Private Methods

    /**
     * Gets the stations from the API.
     *
     * @return An array of `NetworkChannel` objects.
     */
    private suspend fun getStationsFromAPI(): Array<NetworkChannel> {
        val getStationsRequest = Request.Builder().url(stationsURI.toString()).build()

        return withContext(Dispatchers.IO) {
            try {
                // execute blocks the thread, which is why this runs on the IO dispatcher. A null
                // body throws and is rethrown to the caller.
                val response = FirebasePerfOkHttpClient.execute(client.newCall(getStationsRequest))

                val responseStations = Gson().fromJson<Array<NetworkChannel>>(
                    response.body!!.string(),
                    Array<NetworkChannel>::class.java
                )

                return@withContext responseStations
            } catch (e: Exception) {
                Log.d(TAG, "Unable to retrieve the stations from the api.")
                e.message?.let { Log.d(TAG, it) }

                throw e
            }
        }
    }

    /**
     * Gets the stations from the file system, based on predetermined criteria.
     *
     * @return An array of `NetworkChannel` objects.
     */
    private suspend fun getStationsFromFileSystem(): Array<NetworkChannel> {
        return try {
            withContext(Dispatchers.IO) {
                // Paths are rebuilt from the stored names, so they always point into the current
                // assets directory.
                val jsonString = stationJSONFileURI.toFile().readText()
                val gson = Gson()

                gson.fromJson(
                    jsonString,
                    Array<NetworkChannel>::class.java
                ).mapIndexed { currentIndex, channel ->
                    if (channel .imageName != null) {
                        channel.imagePath = getURIForFilename(channel.imageName!!).toString()
                    }

                    if (channel.logoName != null) {
                        channel.logoPath = getURIForFilename(channel.logoName!!).toString()
                    }

                    if (channel.artistImageName != null) {
                        channel.artistImagePath = getURIForFilename(channel.artistImageName!!).toString()
                    }

                    if (channel.darkArtistImageName != null) {
                        channel.darkArtistImagePath = getURIForFilename(channel.darkArtistImageName!!).toString()
                    }

                    if (channel.headerImageName != null) {
                        channel.headerImagePath = getURIForFilename(channel.headerImageName!!).toString()
                    }

                    channel
                }.toTypedArray()
            }
        } catch (e: Exception) {
            Log.d(TAG, "Unable to load the stations from the filesystem.")
            e.message?.let { Log.d(TAG, it) }

            throw e
        }
    }

    /**
     * Retrieve and save the default stations from the `assets` directory.
     *
     * @return An array of `NetworkChannel` objects.
     */
    private suspend fun fetchAndCopyDefaultStationsFromAssets(context: Context): Array<NetworkChannel> {
        return try {
            // Defaults are copied into the stations directory and then read from there, so the
            // asset folder must hold a station-list.json.
            this.copyAssetResourceToFilesystem(context, "default-stations", stationsDirectoryURI)

            getStationsFromFileSystem()
        } catch (e: Exception) {
            Log.d(TAG, "Unable to fetch and copy default stations from assets directory.")
            e.message?.let { Log.d(TAG, it) }

            throw e
        }
    }

    /**
     * Copy all of the files inside an `asset` directory to the filesystem.
     *
     * @param context The application's Context.
     * @param path The folder path inside the `asset` directory.
     * @param destinationUri The Uri in which to save the files. This path should represent a directory and
     *                       not a full filepath.
     *
     * @throws Exception Any file operation or filesystem related Exceptions will be thrown.
     *
     * @return Void.
     */
    private suspend fun copyAssetResourceToFilesystem(context: Context, path: String, destinationUri: Uri) {
        try {
            // coroutineScope returns only after any coroutines started inside it finish, and a
            // child failure is rethrown here.
            coroutineScope {
                copyAssetResourceToFilesystem(path, destinationUri, context)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Unable to copy assets at path: `$path` to destionationUri: `${destinationUri.path}`")
            e.message?.let { Log.d(TAG, it) }

            throw e
        }
    }

    /**
     * Save the stations to the file system, inside the private directory which is reserved for the application.
     *
     * This method should be called inside of a coroutine to prevent an occupation of file operations from blocking the
     * main thread.
     *
     * @param stations The stations to save.
     *
     * @return Void
     */
    private suspend fun saveStationsToFileSystem(stations: Array<NetworkChannel>) {
        Log.d(TAG, "Saving the stations to the file system")
        try {
            // The whole list is serialized and writeText replaces the file, so each save
            // overwrites every station.
            val jsonString = Gson().toJson(stations)

            // Saves are written one at a time in the order they were made, so the newest list is
            // the one left on disk.
            saveMutex.withLock {
                withContext(Dispatchers.IO) {
                    val jsonFile = this@StationService.stationJSONFileURI.toFile()

                    jsonFile.writeText(jsonString)
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Unable to save the stations to the file system.")
            e.message?.let { Log.d(TAG, it) }

            throw e
        }
    }

    /**
     * Get the asset types which have not yet been fetched.
     *
     * @param channel The `NetworkChannel` being referenced which may be missing an asset.
     *
     * @return The missing asset types.
     */
    private fun getMissingAssets(channel: NetworkChannel): Set<AssetType> {
        val missingAssets = mutableSetOf<AssetType>()

        if (channel.imageName == null) missingAssets.add(AssetType.STATION_IMAGES)
        if (channel.logoName == null) missingAssets.add(AssetType.LOGO_IMAGES)
        if (channel.artistImageName == null) missingAssets.add(AssetType.ARTIST_IMAGES)
        if (channel.darkArtistImageName == null) missingAssets.add(AssetType.DARK_ARTIST_IMAGES)
        if (channel.headerImageName == null) missingAssets.add(AssetType.HEADER_IMAGES)

        return missingAssets
    }

    /**
     * Download and enqueue a station asset for file system saving.
     *
     * @param channelId The station to save.
     * @param assetType The asset to save.
     */
    internal suspend fun enqueueAssetRetrieval(channelId: Int, assetType: AssetType) {
        val resourceKey = getResourceKey(channelId, assetType)

        // Marking the key active keeps refreshStations from starting a second download of the same
        // asset.
        activeResourceSet.add(resourceKey)
        // Get the station from the incomplete stations list.
        val station = incompleteStations[channelId]!!

        // If the asset was not fetched, then remove it from the active list and add it to the retry list.
        val assetName = fetchAndSaveStationAsset(station, assetType) ?: run {
            // A null asset name moves the key from active to retry, so the next refreshStations
            // call downloads it again.
            activeResourceSet.remove(resourceKey)
            retryResourceSet.add(resourceKey)

            return
        }

        // The missing set is taken before this asset's name is stored, so one entry equal to this
        // type means this download was the last one the station lacked. For example, if only the
        // header name is null, the set is {HEADER_IMAGES}, and a finished header download
        // completes the station.
        val missingAssets = getMissingAssets(station)
        val assetPath = getURIForFilename(assetName).toString()

        when (assetType) {
            AssetType.STATION_IMAGES -> {
                station.imageName = assetName
                station.imagePath = assetPath
            }
            AssetType.LOGO_IMAGES -> {
                station.logoName = assetName
                station.logoPath = assetPath
            }
            AssetType.ARTIST_IMAGES -> {
                station.artistImageName = assetName
                station.artistImagePath = assetPath
            }
            AssetType.DARK_ARTIST_IMAGES -> {
                station.darkArtistImageName = assetName
                station.darkArtistImagePath = assetPath
            }
            AssetType.HEADER_IMAGES -> {
                station.headerImageName = assetName
                station.headerImagePath = assetPath
            }
        }

        if (missingAssets.count() == 1 && missingAssets.contains(assetType)) {
            // The station now has all of its assets, so it is no longer incomplete.
            incompleteStations.remove(channelId)

            // Add the station to the list of stations.
            val stations = (stations!!.filter { it.channelId != channelId } + station).sortedBy { it.priority }.toTypedArray()

            // The completed station replaces the entry with the same channelId and the list is
            // re-sorted by priority, so it keeps its API position. This relies on stations already
            // being set by the disk or asset load. Assigning runs the setter, which resumes any
            // waiters in getStations.
            this.stations = stations

            try {
                // A failed save is only logged. The in-memory list is already updated, so only the
                // next launch sees the older file.
                saveStationsToFileSystem(stations)
            } catch (e: Exception) {
                Log.d(TAG, "Unable to save the stations to the filesystem.")
                e.message?.let { Log.d(TAG, it) }
            }
        }

        activeResourceSet.remove(resourceKey)
    }

    /**
     * Retries all of the assets which have failed to load, skipping the assets which are currently being retrieved.
     */
    fun refreshStations() {
        Log.d(TAG, "Refreshing stations...")

        val assetRetrievalSet = mutableSetOf<String>()

        // This takes a snapshot of the failed keys minus those still downloading, then clears the
        // retry set. Keys that fail again are re-added by enqueueAssetRetrieval.
        assetRetrievalSet.addAll(this.retryResourceSet)
        assetRetrievalSet.removeAll(this.activeResourceSet)

        this.retryResourceSet.clear()

        for (resourceKey in assetRetrievalSet) {
            // This splits the key made by getResourceKey, so asset type strings must never contain
            // "|".
            val components = resourceKey.split("|")
            val channelIdString = components[0]
            val assetTypeRaw = components[1]
            // toInt and the force-unwrap would throw on a malformed key, but every key is built by
            // getResourceKey.
            val channelId = channelIdString.toInt()
            val assetType = assetTypeFromString(assetTypeRaw)!!

            MainScope().launch {
                StationServiceRefreshStations(
                    assetTypeString = assetTypeRaw,
                    stationId = channelId,
                    service = this@StationService,
                    assetType = assetType
                )()
            }
        }
    }

    // Utility Functions

    /**
     * Download the assets for a given station and asset type.
     *
     * @param station The station being referenced.
     * @param assetType The type of asset.
     *
     * @return The filename of the saved asset, or null.
     */
    private suspend fun fetchAndSaveStationAsset(station: NetworkChannel, assetType: AssetType): String? {
        Log.d(TAG, "`fetchAndSaveStationAsset` being called for station: `${station.streamName}` and asset `$assetType`")

        return try {
            // Fetch the data to be processed from the web.
            val assetPath = getAssetURI(station.streamName, assetType, ImageSize.LARGE)
            val getAssetURIRequest = Request.Builder().url(assetPath.toString()).build()

            // This always passes LARGE, which affects only station images.
            withContext(Dispatchers.IO) {
                StationServiceFetchAndSaveStationAsset(station, assetType, this@StationService, getAssetURIRequest, assetPath)()
            }
        } catch (e: Exception) {
            Log.d(TAG, "Could not fetch and save asset for asset type: `$assetType`.")
            e.message?.let { Log.d(TAG, it) }

            // A failure is turned into null, as StationServiceFetchAndSaveStationAsset does, so
            // enqueueAssetRetrieval puts the key on the retry list.
            null
        }
    }
}
