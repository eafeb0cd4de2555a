/*
 * Drives the station module against the local NetworkServer, which is restarted for each test. A
 * first run returns the bundled stations 3, 4 and 6, with their images copied under filesDir. A
 * background fetch then saves the API's list, which later module instances load even offline.
 * Image downloads that fail are logged and retried by refreshStations, which emits onChange once
 * JS listens. The content provider hands out only saved images.
 */
package com.talvetix.klove.stations

import android.content.Context
import com.facebook.react.bridge.ReadableArray
import com.talvetix.klove.JsPromise
import com.talvetix.klove.await
import com.talvetix.klove.emitted
import com.talvetix.klove.maps
import com.talvetix.klove.module
import com.talvetix.klove.reactModules
import com.talvetix.klove.stations.module.StationServiceModule
import com.talvetix.klove.stubs.NetworkServer
import com.talvetix.klove.waitFor
import java.io.File
import java.io.FileNotFoundException
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StationServiceModuleTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var network: NetworkServer
    /**
     * The channel order once the API's list is saved; it differs from the bundled 3, 4, 6, so each
     * check tells which list is in use.
     */
    private val apiOrder = listOf(4, 3, 7, 6)

    @Before
    fun startNetwork() {
        network = NetworkServer.start()
    }

    @After
    fun stopNetwork() {
        network.stop()
    }

    /**
     * Settles getStations through a JsPromise and reads the resolved array as a list of maps.
     */
    private fun StationServiceModule.stations() = (JsPromise().also { getStations(it) }.await().value as ReadableArray).maps()

    /**
     * Pulls channel ids out of the saved JSON with a regex, in file order; a missing file gives an
     * empty list, so polling can start before the first save.
     */
    private fun savedChannelIds(): List<Int> {
        val file = File(context.filesDir, "${context.packageName}/stations/station-list.json")
        return Regex("\"channelId\":(\\d+)").findAll(if (file.exists()) file.readText() else "")
            .map { it.groupValues[1].toInt() }.toList()
    }

    @Test
    fun firstRunGivesTheBundledStationsThenTheApiListIsMergedSavedAndReloaded() {
        val stations = reactModules().module<StationServiceModule>()

        val bundled = stations.stations()
        assertEquals(listOf(3, 4, 6), bundled.map { it.getInt("channelId") })
        // Each bundled image path must point at a real file under filesDir, not into the APK's
        // assets.
        for (path in bundled.flatMap { listOf(it.getString("imagePath"), it.getString("logoPath"), it.getString("headerImagePath")) }) {
            val file = File(android.net.Uri.parse(path).path!!)
            assertTrue(file.isFile && file.path.startsWith(context.filesDir.path))
        }

        // The fetch runs in the background, so poll until the saved file holds the API order.
        waitFor { savedChannelIds() == apiOrder }
        assertEquals(apiOrder, stations.stations().map { it.getInt("channelId") })
        assertEquals(emptyList<Any?>(), emitted("onChange"))

        // Once the server is down, a fresh module must still give the API order, so it reads the
        // saved list rather than the bundle.
        network.stop()
        assertEquals(apiOrder, reactModules().module<StationServiceModule>().stations().map { it.getInt("channelId") })
    }

    @Test
    fun refreshStationsFetchesTheImagesThatFailedAndTellsListeningJs() {
        // Kept so the working CDN can be put back for the last step.
        val cdn = System.getProperty("radio.imageCdnUrl")
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
        // every image request is refused.
        val refusedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("radio.imageCdnUrl", "http://127.0.0.1:$refusedPort/www/default-artwork")
        val stations = reactModules().module<StationServiceModule>()
        stations.stations()
        // A fixed count of logged image failures; while images are missing the list stays the
        // bundled one.
        waitFor { ShadowLog.getLogsForTag("StationService").count { "Cannot get and save" in it.msg } == 20 }
        assertEquals(listOf(3, 4, 6), stations.stations().map { it.getInt("channelId") })

        // A CDN that answers "not found" fails them too; its error pages are not saved as images.
        System.setProperty("radio.imageCdnUrl", "$cdn/missing")
        // Each poll calls refreshStations again, so another round of downloads fails against the
        // 404 CDN until the failure count reaches 40.
        waitFor {
            stations.refreshStations()
            ShadowLog.getLogsForTag("StationService").count { "Cannot get and save" in it.msg } >= 40
        }
        assertEquals(listOf(3, 4, 6), stations.stations().map { it.getInt("channelId") })

        System.setProperty("radio.imageCdnUrl", cdn)
        // With a listener registered, a successful refresh reaches JS as onChange.
        stations.addListener("onChange")
        // A failure is logged before it reaches the retry list on the main thread, so JS may have
        // to refresh again for the last ones.
        waitFor {
            stations.refreshStations()
            savedChannelIds() == apiOrder
        }
        // The last onChange payload must carry the channels in API order.
        assertEquals(apiOrder, (emitted("onChange").last() as ReadableArray).maps().map { it.getInt("channelId") })
    }

    @Test
    fun theContentProviderServesSavedImagesOnly() {
        // Offline, the bundled stations and their images are saved, so the provider has files to
        // serve.
        network.stop()
        reactModules().module<StationServiceModule>().stations()
        val bytes = context.contentResolver
            .openInputStream(StationAssetContentProvider.getURIForFilename("3-station-images.png"))!!
            .use { it.readBytes() }
        assertArrayEquals(context.assets.open("default-stations/assets/3-station-images.png").readBytes(), bytes)

        // Both a name that was never saved and one reaching outside the image folder through ".."
        // must give FileNotFoundException.
        for (name in listOf("missing.png", "../station-list.json")) {
            try {
                context.contentResolver.openInputStream(StationAssetContentProvider.getURIForFilename(name))
                // Reached only if opening succeeded; an AssertionError is not caught below.
                throw AssertionError("$name was served")
            } catch (expected: FileNotFoundException) {
            }
        }
    }
}
