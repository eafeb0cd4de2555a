/*
 * Logs, then queues retrieval of one asset type for a station ID through the service; the string
 * form serves only the log message.
 */
package com.talvetix.klove.stations

import android.util.Log

internal class StationServiceRefreshStations(
  private val assetTypeString: String,
  private val stationId: Int,
  private val service: StationService,
  private val assetType: StationService.AssetType
) {
  suspend operator fun invoke() {
    Log.d(
      StationService.TAG,
      "Refreshing station asset: `$assetTypeString` for stationId: `$stationId`"
    )
    service.enqueueAssetRetrieval(stationId, assetType)
  }
}
