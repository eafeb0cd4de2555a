/*
 * Notifies a weakly held delegate of the new stations and returns true only when the reference has
 * already been cleared.
 */
package com.talvetix.klove.stations

import com.talvetix.klove.audio.models.NetworkChannel
import java.lang.ref.WeakReference

internal class StationServiceStationsNotifier(private val stations: Array<NetworkChannel>) :
  (WeakReference<StationServiceDelegate>) -> Boolean {
  override fun invoke(it: WeakReference<StationServiceDelegate>): Boolean {
    val ref = it.get()
    ref?.onStationsChanged(stations)
    return ref == null
  }
}
