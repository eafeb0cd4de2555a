package com.talvetix.klove.stations

import android.net.Uri
import android.util.Log
import androidx.core.net.toFile
import com.talvetix.klove.audio.models.NetworkChannel
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.FileOutputStream
import okhttp3.Request

/**
 * Downloads a station asset and saves it to a local file.
 *
 * @param station Station this asset is for.
 * @param assetType Asset type being fetched.
 * @param service Station service used for the HTTP client and file URIs.
 * @param request OkHttp Request for data.
 * @param stationAssetURI Full URL for asset being fetched.
 *
 * @return String containing last path segment of the saved asset, or
 * null when the download or save failed.
 */
@Suppress("BlockingMethodInNonBlockingContext")
internal class StationServiceFetchAndSaveStationAsset(
  private val station: NetworkChannel,
  private val assetType: StationService.AssetType,
  private val service: StationService,
  private val request: Request,
  private val stationAssetURI: Uri
) {
  suspend operator fun invoke(): String? {
    Log.d(
      StationService.TAG,
      "`fetchAndSaveStationAsset.async` being called for station: `" +
        station.streamName +
        "` and asset `" +
        assetType +
        "`"
    )

    // Any failure, including an error status, a missing body or path segment, is logged and turned
    // into a null result instead of being thrown.
    return try {
      val response = FirebasePerfOkHttpClient.execute(service.client.newCall(request))
      if (!response.isSuccessful) {
        response.close()
        throw IllegalStateException("Response status was ${response.code}.")
      }
      if (response.body == null) {
        throw IllegalStateException("Response did not contain data.")
      }

      // Throws when the URI has no path segment; the catch below then returns null.
      val fileName = stationAssetURI.lastPathSegment!!
      // Keeps everything after the first dot, e.g. "logo.v2.png" gives "v2.png"; a name without a
      // dot is kept whole.
      val extension = fileName.substringAfter(".")

      // Save originally downloaded file in `.download` file...
      val tmpFileURI =
        service.getURIForFilename(
          "${station.channelId}-${service.assetTypeToString(assetType)}.${extension}.download"
        )

      // ...after the file is successfully saved, then rename to
      // originally requested name.
      val newFileURI =
        service.getURIForFilename(
          "${station.channelId}-${service.assetTypeToString(assetType)}.${extension}"
        )

      Log.d(
        StationService.TAG,
        "`fetchAndSaveStationAsset` writing to file for asset `" + assetType + "`"
      )

      // Bytes go to the ".download" file first, so a failed copy never leaves a partial file under
      // the final name.
      response.body!!.byteStream().use { input ->
        FileOutputStream(tmpFileURI.toFile()).use { output ->
          input.copyTo(output)
        }
      }
      val newFile = newFileURI.toFile()
      // Clears any earlier copy so the rename can take the final name.
      newFile.delete()
      tmpFileURI.toFile().renameTo(newFile)
      newFileURI.lastPathSegment
    } catch (e: Exception) {
      Log.d(
        StationService.TAG,
        "Cannot get and save station asset `" +
          assetType +
          "` for stream: `" +
          station.streamName +
          "`"
      )
      // The message is logged only when the exception has one.
      if (e.message != null) {
        Log.d(StationService.TAG, e.message!!)
      }
      null
    }
  }
}
