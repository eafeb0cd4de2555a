package com.talvetix.klove.stations

import com.talvetix.klove.audio.models.NetworkChannel

/**
 * Delegates are held only through WeakReference, so callers must keep them alive.
 */
interface StationServiceDelegate {
  /**
   * Gets called when the stations have changed.
   *
   * @param stations: Array of station metadata wrapped in a
   * `NetworkChannel` object.
   */
  fun onStationsChanged(stations: Array<NetworkChannel>)
}
