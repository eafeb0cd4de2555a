/*
 * Queues retrieval of one asset type for a station, keyed by its channel ID, through the service.
 */
package com.talvetix.klove.stations

import com.talvetix.klove.audio.models.NetworkChannel

internal class StationServiceInitializeStations(
  private val service: StationService,
  private val station: NetworkChannel,
  private val assetType: StationService.AssetType
) {
  suspend operator fun invoke() {
    service.enqueueAssetRetrieval(station.channelId, assetType)
  }
}
